package com.zalvito.memegram.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

/**
 * Shows a centered progress spinner in place of the image until a bitmap is set.
 */
public class LoaderImageView extends FrameLayout {

	final ImageView imageView;
	final ProgressBar progressBar;

	public LoaderImageView(Context context) {
		super(context);
		imageView = new ImageView(context);
		progressBar = new ProgressBar(context);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inner image view receives the same XML attributes as this frame.
		imageView = new ImageView(context, attrs);
		progressBar = new ProgressBar(context);
		init(attrs);
	}

	public LoaderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imageView = new ImageView(context, attrs);
		progressBar = new ProgressBar(context);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams progressLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.gravity = Gravity.CENTER;
		addView(progressBar, progressLayoutParams);
		// The android:scaleType value is used as an index into ScaleType.values(), so it relies on
		// the XML value order matching the enum order; CENTER_INSIDE applies when the attribute is
		// absent.
		int scaleTypeValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "scaleType",
				ScaleType.CENTER_INSIDE.ordinal());
		imageView.setScaleType(ScaleType.values()[scaleTypeValue]);

	}

	public void setImageBitmap(Bitmap bm) {
		// A null bitmap puts the view back into its loading state.
		if (bm == null) {
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		imageView.setImageBitmap(bm);
	}

	public ImageView getImageView() {
		return imageView;
	}
}
