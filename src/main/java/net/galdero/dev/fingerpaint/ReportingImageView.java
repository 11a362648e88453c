/*
 * An ImageView that reports each size change to the Context that created it. That Context must
 * implement ReportReceiver, so its host can size the drawing layer to this view's space.
 */
package net.galdero.dev.fingerpaint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ReportingImageView extends ImageView {
	
	ReportReceiver host;

	public ReportingImageView(Context context) {
		this(context, null);
	}

	public ReportingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fails at construction rather than at the first size change.
		if (!(context instanceof ReportReceiver)) {
			throw new IllegalArgumentException("ERROR: shoudl implement ReportReceiver interface");
		}
		host = (ReportReceiver) context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (host != null) host.consumeReportFromImageView(w, h);
	}


}
