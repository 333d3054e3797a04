package com.zalvito.memegram.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap inside its square, moved by dragging and zoomed by pinching. The image is drawn at
 * (imageX, imageY) scaled by imageScale, all in view pixels; EditMemeFragment renders from the scale and
 * from getImageX/getImageY, the image's place as shown when the view is turned.
 */
public class ZoomableImageView extends View implements BlockingScrollView.ScrollBlockHandler {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private float imageScale = 1;
    private float imageX;
    private float imageY;

    // Last touch point (a single finger) or the last middle point and distance of two fingers
    private float lastX;
    private float lastY;
    private float lastDistance;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the bitmap so that it covers the square, centered.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public int getContainerWidth() {
        return getWidth() > 0 ? getWidth() : getLayoutParams().width;
    }

    public float getImageScale() {
        return imageScale;
    }

    public float getImageX() {
        return shownImageBounds().left;
    }

    public float getImageY() {
        return shownImageBounds().top;
    }

    /**
     * The image's place in the square as the user sees it. EditMemeFragment turns this view by the
     * EXIF angle and renders the picture turned, then placed at (getImageX, getImageY) unturned.
     */
    private RectF shownImageBounds() {
        RectF bounds = new RectF(imageX, imageY, imageX, imageY);
        if (bitmap != null) {
            bounds.right += bitmap.getWidth() * imageScale;
            bounds.bottom += bitmap.getHeight() * imageScale;
        }
        getMatrix().mapRect(bounds);
        return bounds;
    }

    private void fitImage() {
        int size = getContainerWidth();
        if (bitmap != null && size > 0) {
            imageScale = Math.max((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
            imageX = (size - bitmap.getWidth() * imageScale) / 2;
            imageY = (size - bitmap.getHeight() * imageScale) / 2;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            matrix.setScale(imageScale, imageScale);
            matrix.postTranslate(imageX, imageY);
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        boolean pinch = event.getPointerCount() > 1;
        float x = pinch ? (event.getX(0) + event.getX(1)) / 2 : event.getX();
        float y = pinch ? (event.getY(0) + event.getY(1)) / 2 : event.getY();
        float distance = pinch ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pinch && lastDistance > 0 && distance > 0) {
                    // Zooms about the fingers' middle point
                    float zoom = distance / lastDistance;
                    imageScale *= zoom;
                    imageX = lastX - (lastX - imageX) * zoom;
                    imageY = lastY - (lastY - imageY) * zoom;
                }
                imageX += x - lastX;
                imageY += y - lastY;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left is the one that was not lifted
                int index = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(index);
                y = event.getY(index);
                distance = 0;
                break;
        }
        lastX = x;
        lastY = y;
        lastDistance = distance;
        return true;
    }

    /**
     * Touches that start inside this view move the image, so the scroller leaves them to it. The
     * square is placed from its parent: this view's own screen location is the corner of its rotated
     * bounds (EditMemeFragment rotates it by the EXIF angle), while the square covers the same place.
     */
    @Override
    public boolean isScrollBlocked(MotionEvent event) {
        int[] location = new int[2];
        ((View) getParent()).getLocationOnScreen(location);
        float x = event.getRawX() - location[0] - getLeft();
        float y = event.getRawY() - location[1] - getTop();
        return bitmap != null && x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }
}
