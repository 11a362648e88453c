/*
 * Lets the user paint strokes over a background image and, on saving, merges them into that image.
 * onCreate loads the background from Application (or an error drawable) and sets up the paint.
 * Each size report from the hosting image view goes to consumeReportFromImageView. That method
 * fits the image's aspect ratio into the reported size, creates the transparent stroke layer, and
 * adds a MyView overlay of that size. MyView turns touches into smoothed paths committed to that
 * layer, and menu items switch colour, eraser and brush width. Application holds the background,
 * the stroke layer across recreation, and the last colour and width.
 */
package net.galdero.dev.fingerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.galdero.dev.raystoryboard.Application;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.utils.MessagesUtils;

public class FingerPaintActivity extends AppCompatActivity
		implements
		ColorPickerDialog.OnColorChangedListener, ReportReceiver
{
	/**
	 * Fallback colour and width used when saved state lacks the "color" or "brush_width" keys.
	 */
	public static final int DEFAULT_COLOR = Color.RED;
	public static final int DEFAULT_BRUSH_WIDTH = 50;

	private ImageView originalBitmap;
	private MyView mv;
	private Paint mBitmapPaint;
	private Paint mPaint;
	private Bitmap backImage;
	/**
	 * Transparent layer holding committed strokes, kept apart from backImage so erasing removes
	 * only strokes; it is sized to the fitted view area, not to the image.
	 */
	private Bitmap drawnBitmap;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	private FrameLayout fl;
    /**
     * Pencil colour remembered while the eraser is active, so the pencil item can restore it.
     */
    private int savedColor = DEFAULT_COLOR;
	/**
	 * Time of the last back press; it starts at 0, so the first press only shows a warning.
	 */
	private long backPressed_timestamp;
	/**
	 * Overlay view drawing drawnBitmap plus the stroke in progress; it has no bitmap of its own.
	 */
	public class MyView extends ImageView
	{

	    /**
	     * Minimum movement in pixels along either axis before a new curve segment is added.
	     */
	    private static final float TOUCH_TOLERANCE = 4;

	    private float mX, mY;
	    private Path mPath;

	    /**
	     * Draws into drawnBitmap; it is only set in onSizeChanged, so strokes can be committed
	     * only after the view has been laid out.
	     */
	    private Canvas mCanvas;
	    public MyView(Context c) {
	        super(c);

	        mPath = new Path();
	    }
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	        // drawnBitmap must exist before layout, which consumeReportFromImageView ensures by
	        // creating it before adding this view. A restored bitmap of another size is rescaled,
	        // and the old one is recycled only when a distinct bitmap came back.
	        if (drawnBitmap == null) throw new IllegalStateException ("ERROR: null drawnbitmap" );
	        if ((drawnBitmap.getWidth() != w) || (drawnBitmap.getHeight() != h)) {
	        	Bitmap b = Bitmap.createScaledBitmap(drawnBitmap, w, h, true );
	            if (b!= drawnBitmap) {
	            	drawnBitmap.recycle();
	            }
	            drawnBitmap = b;
	        }
	        // Rebuilt on every size change because a Canvas stays bound to the bitmap it was
	        // created with.
	        mCanvas = new Canvas(drawnBitmap);
	    }

	    @Override
		protected void onDraw(Canvas canvas) {
	        canvas.drawBitmap(drawnBitmap, 0, 0, mBitmapPaint);

	        canvas.drawPath(mPath, mPaint);
	    }

	    private void touch_start(float x, float y) {
	        mPath.reset();
	        mPath.moveTo(x, y);
	        mX = x;
	        mY = y;
	    }
	    private void touch_move(float x, float y) {
	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        // From (10,10), a move to (12,13) is ignored, while a move to (15,10) has dx=5 and
	        // adds a segment.
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            // The previous point is the control point and the midpoint is the end point, which
	            // gives smooth curves; the path trails at that midpoint until touch_up.
	            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	            mX = x;
	            mY = y;
	        }
	    }
	    private void touch_up() {
	        // Finishes the path at the last accepted point, not at the up event's own coordinates.
	        mPath.lineTo(mX, mY);
	        // commit the path to our offscreen
	        mCanvas.drawPath(mPath, mPaint);
	        // kill this so we don't double draw
	        mPath.reset();
	    }

	    @Override
		public boolean onTouchEvent(MotionEvent event) {
	        float x = event.getX();
	        float y = event.getY();

	        // Other actions, such as cancel, are ignored; returning true for DOWN is what keeps
	        // MOVE and UP events coming.
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                touch_start(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                touch_move(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	                touch_up();
	                invalidate();
	                break;
	        }
	        return true;
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fallback drawable is stored back so that later reads of Application see the same
		// background.
		backImage = Application.getBitmapForFingerPaint();
		if (backImage == null) {
			backImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.ray_error_image);
			Application.setBitmapForFingerPaint(backImage);
		}
		setContentView(R.layout.finger_paint_layout);
		fl = findViewById(R.id.container_framelayout);
		originalBitmap = findViewById(R.id.original_bitmap);
		originalBitmap.setImageBitmap(backImage);
		
		// register the toolbar to be the action bar for this activity
		Toolbar t = findViewById(R.id.finger_toolbar);
		setSupportActionBar(t);

		showPencilMode();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(DEFAULT_COLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		// On recreation, colour and width come from the bundle and the strokes from what onStop
		// stored; on a fresh start, the last used colour and width come from Application.
		if (savedInstanceState != null)
		{
			mPaint.setColor(savedInstanceState.getInt("color", DEFAULT_COLOR));
			mPaint.setStrokeWidth(savedInstanceState.getFloat("brush_width",DEFAULT_BRUSH_WIDTH));
			drawnBitmap = Application.getDrawnBitmapForFingerPaint();
		} else
		{
			mPaint.setColor(Application.getFingerPaintColor());
			mPaint.setStrokeWidth(Application.getFingerPaintWidth());
		}
		savedColor = mPaint.getColor();

		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6,
				3.5f);

		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Lets a recreated activity get the same drawing back; a finished one keeps nothing.
		Application.setDrawnBitmapForFingerPaint(isFinishing() ? null : drawnBitmap);
		// Kept so the next opening of the painter starts with the same colour and width.
		Application.setFingerPaintColor(mPaint.getColor());
		Application.setFingerPaintWidth(mPaint.getStrokeWidth());
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit: a press at t followed by one at t+1500 exits, while one
		// at t+2500 only warns again.
		if (backPressed_timestamp + 2000 > System.currentTimeMillis()){
			// exit
			cleanResources();
			setResult(RESULT_CANCELED);
			// A null background means no edited image is handed back.
			Application.setBitmapForFingerPaint(null);
			super.onBackPressed();
		} else {
			MessagesUtils.messageToUser("Press again to exit without saving");
			backPressed_timestamp = System.currentTimeMillis();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys must match the ones read back in onCreate.
		outState.putInt("color", mPaint.getColor());
		outState.putFloat("brush_width", mPaint.getStrokeWidth());
	}

	@Override
	public void colorChanged(int color)
	{
		mPaint.setColor(color);
		savedColor = color;
	}
		@Override
	public void consumeReportFromImageView(int width, int height) {
		// Fits the image into the reported size. A 1000x500 image (ratio 2.0) in an 800x800 view
		// becomes 800x400, and a 500x1000 image (ratio 0.5) becomes 400x800.
		double imageRatio = ((double) backImage.getWidth())
                /backImage.getHeight();
        double viewRatio = ((double)width/height);
        if (imageRatio > viewRatio){
                height = (int) (width / imageRatio);
        } else {
                width = (int) (height * imageRatio);
        }
		
		// Only created when nothing was restored; a restored layer of a different size is rescaled
		// in MyView.onSizeChanged.
		if (drawnBitmap == null) drawnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Created lazily so that drawnBitmap already exists when the view's first onSizeChanged
		// runs.
		if (mv == null)
		{
			mv = new MyView(this);
			fl.addView(mv);
		}

		// Only a change in height triggers new layout params; the width is set along with it.
		if (mv.getLayoutParams().height != height)
		{
			mv.getLayoutParams().height = height;
			mv.getLayoutParams().width = width;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mv
					.getLayoutParams();
			// The cast holds because mv was added to a FrameLayout; centring places it over the
			// middle of the container.
			layoutParams.gravity = Gravity.CENTER;
			mv.setLayoutParams(layoutParams);
			mv.requestLayout();
		}
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.paint_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each menu choice first returns to opaque normal painting, so the eraser ends when any
		// item is picked; erase_menu applies CLEAR again.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);

		switch (item.getItemId()) {
		case R.id.color_menu:
			DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Float height = (float) metrics.heightPixels;
            Float width = (float) metrics.widthPixels;
            // The dialog takes 80% of the shorter screen side, so a 1080x1920 screen gives 864.
            int dialogSize = (int)(Math.min(height, width) * 0.8f);

            new ColorPickerDialog(this,this, mPaint.getColor(), dialogSize).show();
            showPencilMode();
            return true;
		case R.id.erase_menu:
            // savedColor always holds the pencil's colour, which the pencil item sets again.
            savedColor = mPaint.getColor();
			// CLEAR turns stroked pixels of drawnBitmap transparent, showing the background
			// beneath without touching backImage.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            getSupportActionBar().setTitle("Eraser");
			return true;
		case R.id.brush_size_menu:
			showBrushSizeControl();
            return true;
            case R.id.pencil_menu:
                mPaint.setColor(savedColor);
                showPencilMode();
                return true;
		case R.id.save_and_exit_menu:
			saveAndExit();
			return true;

		}		
		return super.onOptionsItemSelected(item);
	}

    private void showPencilMode(){
        getSupportActionBar().setTitle("Pencil");
    }

	private void showBrushSizeControl(){
		LayoutInflater layoutInflater
				= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.brush, (ViewGroup) findViewById(R.id.root));
		AlertDialog.Builder brushDialog = new AlertDialog.Builder(this).setView(popupView);
		brushDialog.setTitle("Choose the brush size");
		brushDialog.create().show();

		final SeekBar brush_seek = popupView.findViewById(R.id.brushSizeSeekBar);

		// Progress maps directly to stroke width in pixels, and the label shows width+1, so
		// progress 49 reads "Selected size: 50".
		brush_seek.setProgress((int) mPaint.getStrokeWidth());

		final TextView txt = popupView.findViewById(R.id.sizeValueTextView);
		txt.setText("Selected size: " + ((int) mPaint.getStrokeWidth() + 1));

        showPencilMode();
		// The listener is attached after setProgress, so the initial value does not fire
		// onProgressChanged.
		brush_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mPaint.setStrokeWidth( progress );
				txt.setText("Selected size: " + ((int) mPaint.getStrokeWidth() + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void saveAndExit()
	{
		cleanResources();
		// Canvas needs a mutable bitmap, and a decoded resource may be immutable, so a mutable
		// ARGB_8888 copy is made.
		if (!backImage.isMutable()) {
			backImage = backImage.copy( Bitmap.Config.ARGB_8888 , true);
		}
		Canvas c = new Canvas(backImage);
		// Scales the view-sized stroke layer up to the background's full resolution; its
		// transparent pixels leave the background showing.
		Bitmap b = Bitmap.createScaledBitmap( drawnBitmap,
				backImage.getWidth(),
				backImage.getHeight(), true);
		// Cleared so that onStop stores no drawing for a finished activity.
		drawnBitmap = null;
		c.drawBitmap( b, 0, 0, mBitmapPaint );
		setResult(RESULT_OK);
		Application.setBitmapForFingerPaint(backImage);
		finish();
		
	}

	private void ExitWithoutSaving()
	{
		cleanResources();
		setResult(RESULT_CANCELED);
		Application.setBitmapForFingerPaint(null);
		finish();
	}
	
	/**
	 * Drops the stroke layer that Application kept for recreation.
	 */
	private void cleanResources(){
		Application.setDrawnBitmapForFingerPaint(null);
	}
}
