/*
 * Lets the user pick one of sixteen fixed colours. The dialog sizes its window to a size-by-size
 * square and fills it with a single view. That view draws the palette as a 4x4 grid and maps a
 * finger lift to a grid cell, and so to a palette entry. The chosen colour goes to the listener
 * given at construction, and then the dialog dismisses itself.
 */
package net.galdero.dev.fingerpaint;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * A square dialog of the given size with a 4x4 grid of colour swatches; the initial colour is
 * outlined. A tap reports the swatch's colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Stored row by row: index i sits at column i % 4 and row i / 4, which is the mapping both
	 * onDraw and onTouchEvent use.
	 */
	private static final int[] COLORS = {
			Color.BLACK, 0xFF616161, 0xFFBDBDBD, Color.WHITE,
			Color.RED, 0xFFFF9800, Color.YELLOW, 0xFF795548,
			0xFF4CAF50, 0xFF1B5E20, Color.CYAN, Color.BLUE,
			0xFF0D47A1, 0xFF9C27B0, Color.MAGENTA, 0xFFF48FB1};

	private final OnColorChangedListener listener;
	private final int initialColor;
	private final int size;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, int size) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
		this.size = size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new SwatchView(getContext()));
		// Width and height both get size, so with equal sides every cell is square.
		getWindow().setLayout(size, size);
	}

	private class SwatchView extends View {
		private final Paint paint = new Paint();

		SwatchView(Context context) {
			super(context);
			setBackgroundColor(Color.GRAY);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The gap is a twelfth of a cell's width and insets every swatch. For example, a 480
			// px wide view gives 120 px cells and a 10 px gap, so each swatch is 100 px wide.
			float w = getWidth() / 4f, h = getHeight() / 4f, gap = w / 12;
			for (int i = 0; i < COLORS.length; i++) {
				float left = (i % 4) * w, top = (i / 4) * h;
				// A colour that matches the initial one first gets a white rectangle inset by only
				// gap / 3. The swatch drawn over it then leaves a white border two thirds of a gap
				// wide. If the initial colour is not in the palette, nothing is outlined.
				if (COLORS[i] == initialColor) {
					paint.setColor(Color.WHITE);
					canvas.drawRect(left + gap / 3, top + gap / 3, left + w - gap / 3, top + h - gap / 3, paint);
				}
				paint.setColor(COLORS[i]);
				canvas.drawRect(left + gap, top + gap, left + w - gap, top + h - gap, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Scales x to a column and clamps it to 0..3, because a lift just outside the view
				// can give a negative value or one at the full width. For example, x = 300 on a
				// 480 px view gives column 2.
				int col = Math.min(3, Math.max(0, (int) (event.getX() * 4 / getWidth())));
				int row = Math.min(3, Math.max(0, (int) (event.getY() * 4 / getHeight())));
				listener.colorChanged(COLORS[row * 4 + col]);
				dismiss();
			}
			// Claims every event, including ACTION_DOWN, so that the gesture's ACTION_UP is
			// delivered to this view.
			return true;
		}
	}
}
