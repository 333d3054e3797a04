package com.pelderix.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.pelderix.android.graphics.Size;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.service.RequestSource;

/**
 * Shows a centered progress spinner in place of the image until a bitmap is set.
 * <p>
 * setImageSource loads the source's image through {@link ImageRequestService} for this view's
 * bounds. The service calls back on its worker thread; results are posted to the main thread and
 * dropped there if the view has been bound to another source meanwhile.
 */
public class LoaderImageView extends FrameLayout implements ImageRequestService.ImageRequestListener {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	final ImageView imageView;
	final ProgressBar progressBar;

	/** The bound source; volatile as the request service reads it on its worker thread. */
	private volatile RequestSource source;

	/** True after the bound source failed to load, so binding it again retries. */
	private boolean failed;

	private boolean directCacheAnyScale = false;

	public LoaderImageView(Context context) {
		super(context);
		imageView = new ImageView(context);
		progressBar = new ProgressBar(context);
		init(null);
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
		int scaleTypeValue = attrs == null ? ScaleType.CENTER_INSIDE.ordinal() : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "scaleType",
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

	public void setScaleType(ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}

	/**
	 * @param directCacheAnyScale true to show a memory cached bitmap of the source at any scale
	 *            instead of loading one for this view's bounds
	 */
	public void setDirectCacheAnyScale(boolean directCacheAnyScale) {
		this.directCacheAnyScale = directCacheAnyScale;
	}

	/**
	 * Shows the image at the url; the url is its own cache key.
	 */
	public void setImageUrl(String url) {
		setImageSource(url == null ? null : new UrlSource(url));
	}

	/**
	 * Shows the source's image: at once if it is in the memory cache, otherwise the spinner until
	 * it is loaded. Binding the source already shown or loading does nothing; null, or a source
	 * without url, shows no image.
	 */
	public void setImageSource(RequestSource source) {
		ImageRequestService service = ImageRequestService.getInstance(getContext());
		RequestSource old = this.source;
		if (old != null) {
			if (source != null && !failed && old.getKey().equals(source.getKey())) {
				return;
			}
			service.cancelRequest(old, this);
		}
		this.source = source;
		failed = false;
		if (source == null || source.getUrl() == null) {
			showNoImage();
			return;
		}
		Bitmap bitmap;
		if (directCacheAnyScale) {
			bitmap = service.getImage(source, -1, true);
		} else {
			Size bounds = getImageViewBounds();
			bitmap = service.getImage(source, bounds.width, bounds.height, true);
		}
		setImageBitmap(bitmap);
		if (bitmap == null) {
			service.request(source, this);
		}
	}

	private void showNoImage() {
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean isRequestAccepted(RequestSource source) {
		RequestSource current = this.source;
		return current != null && current.getKey().equals(source.getKey());
	}

	@Override
	public void onRequestSuccess(final RequestSource source, final Bitmap bitmap) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isRequestAccepted(source)) {
					setImageBitmap(bitmap);
				}
			}
		});
	}

	@Override
	public void onRequestError(final RequestSource source, Exception e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isRequestAccepted(source)) {
					failed = true;
					showNoImage();
				}
			}
		});
	}

	/**
	 * The laid out size; before layout the size from the layout params, and the display size for
	 * a side they do not fix.
	 */
	@Override
	public Size getImageViewBounds() {
		int width = getWidth();
		int height = getHeight();
		ViewGroup.LayoutParams params = getLayoutParams();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (width <= 0) {
			width = params != null && params.width > 0 ? params.width : metrics.widthPixels;
		}
		if (height <= 0) {
			height = params != null && params.height > 0 ? params.height : metrics.heightPixels;
		}
		return new Size(width, height);
	}

	/**
	 * A source for a plain url, keyed "Url:" plus the url.
	 */
	private static class UrlSource implements RequestSource {
		private final String url;

		private UrlSource(String url) {
			this.url = url;
		}

		@Override
		public String getKey() {
			return "Url:" + url;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}
}
