/*
 * Lets the user position a picture in a square frame, add top and bottom captions and a title,
 * then render the result to JPEG and upload it. onActivityCreated starts a loader that decodes the
 * image path from the arguments to about 2048 pixels; when it arrives, the zoomable view takes the
 * bitmap and the upload button is enabled. Upload copies the captions into the final TextViews,
 * then a scheduled task renders an 800x800 image through saveMemeToFile. Without a blank id, the
 * uncaptioned image is first uploaded as a blank and the returned id feeds the meme upload;
 * otherwise the meme upload starts directly. Loader ids route every result through onLoadFinished,
 * and both cached JPEGs are deleted in onDestroy.
 */
package com.zalvito.memegram.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Blank;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.BlockEventsTouchListener;
import com.zalvito.memegram.widget.BlockingScrollView;
import com.zalvito.memegram.widget.ZoomableImageView;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.ImageHelper;
import com.pelderix.android.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class EditMemeFragment extends BaseWebFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult> {

    /**
     * Distinct loader ids; onCreateLoader builds a loader for each one and onLoadFinished branches
     * on them.
     */
    private static final int LOADER_LOAD_IMAGE = 101;
    private static final int LOADER_UPLOAD_BLANK = 202;
    private static final int LOADER_UPLOAD_MEME = 303;

    /**
     * Side in pixels of the square output bitmap, and the target width that the on-screen
     * container is scaled to.
     */
    private static final int MAX_IMAGE_SIZE = 800;

    /**
     * One of 0, 90, 180 or 270 degrees, read from EXIF; applied both to the on-screen view and to
     * the render matrix, because the decoded bitmap itself is never rotated.
     */
    private int sourceImageRotation = 0;
    private String sourceImageFilePath;
    /**
     * Replaced by the server's id once a blank upload succeeds.
     */
    private String blankId;
    /**
     * Fixed once in onCreate: true when the blankId argument is null or empty, which adds the
     * blank upload step before the meme upload.
     */
    private boolean createBlankImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blankId = getArguments().getString("blankId");
        createBlankImage = blankId == null || blankId.length() == 0;
        sourceImageFilePath = getArguments().getString("imagePath");
        // Falls back to 0 when the EXIF data can't be read.
        sourceImageRotation = getImageRotation(sourceImageFilePath);

        // Empties the shared image request cache each time the fragment is created.
        ImageRequestService.getInstance(App.getAppContext())
                .getImageCache()
                .clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.edit_meme, container, false);

        // The preloader consumes touches, so the controls beneath it can't be used while it is
        // visible.
        rootView.findViewById(R.id.edit_meme_preloader).setOnTouchListener(new BlockEventsTouchListener());

        // The profile shortcut is only shown for a Facebook login; otherwise it is removed from
        // the layout.
        if (PropertiesService.isFacebookLogin()) {
            rootView.findViewById(R.id.edit_meme_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NavigationActivity) getActivity()).activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_RESET_USER_PROFILE);
                }
            });
        } else {
            rootView.findViewById(R.id.edit_meme_profile).setVisibility(View.GONE);
        }

        BlockingScrollView scroller = (BlockingScrollView) rootView.findViewById(R.id.edit_meme_scroller);
        // The cast requires the image view to implement ScrollBlockHandler; the scroller consults
        // it when deciding whether to scroll.
        scroller.setBlockHandler((BlockingScrollView.ScrollBlockHandler) rootView.findViewById(R.id.edit_meme_image));

        // Square side is the screen width minus the content offset on both sides; for example 1080
        // px with a 16 px offset gives 1048 px for both width and height.
        int size = getResources().getDisplayMetrics().widthPixels -
                getResources().getDimensionPixelSize(R.dimen.base_content_offset) * 2;
        ZoomableImageView imageView = (ZoomableImageView) rootView.findViewById(R.id.edit_meme_image);
        imageView.getLayoutParams().width = size;
        imageView.getLayoutParams().height = size;
        // Rotates the view only; saveMemeToFile repeats the same rotation in its matrix so the
        // saved image matches what is shown.
        imageView.setRotation(sourceImageRotation);
        imageView.requestLayout();

        rootView.findViewById(R.id.edit_meme_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMeme();
            }
        });

        //region Edit text settings
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean status = false;

                // Since && binds tighter than ||, the key event is only checked when the action is
                // neither Next nor Done, and only an Enter key-down counts.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Moves focus to the view found below the current one; returning true marks
                    // the action as consumed.
                    View next = v.focusSearch(View.FOCUS_DOWN);
                    next.requestFocus();

                    status = true;
                }

                return status;
            }
        };

        EditText editText = (EditText) rootView.findViewById(R.id.edit_meme_top_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Single-line mode keeps Enter from inserting a newline and shows the Next action, while
        // setHorizontallyScrolling(false) with four max lines lets long text wrap visibly.
        editText.setSingleLine(true);
        editText.setMaxLines(4);
        editText.setHorizontallyScrolling(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setOnEditorActionListener(editorListener);

        editText = (EditText) rootView.findViewById(R.id.edit_meme_bottom_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setMaxLines(4);
        editText.setHorizontallyScrolling(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setOnEditorActionListener(editorListener);

        editText = (EditText) rootView.findViewById(R.id.edit_meme_title);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean status = false;

                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Done, Send or Enter on the title hides the keyboard and then triggers the
                    // upload.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    View view = getView().findViewById(R.id.edit_meme_upload);
                    // Before the image has loaded the button is not enabled, so the action only
                    // hides the keyboard.
                    if (view.isEnabled()) {
                        view.performClick();
                    }

                    status = true;
                }

                return status;
            }
        });

        //endregion Edit text settings

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks ImageLoaderTask for a decode within 2048x2048; strictSize makes the sample size
        // round up rather than leave a side larger than the bound.
        Bundle args = new Bundle(4);

        args.putString("path", sourceImageFilePath);
        args.putInt("width", 2048);
        args.putInt("height", 2048);
        args.putBoolean("strictSize", true);

        // restartLoader drops any earlier loader with this id, so the image is decoded again
        // whenever the activity is created.
        getLoaderManager().restartLoader(LOADER_LOAD_IMAGE, args, this);
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when the external
     * directory is null or can't be created; true selects the blank file and false the captioned
     * one. Both names are fixed, so each save overwrites the previous files.
     */
    private File getImageFile(boolean original) {
        File file = getActivity().getExternalCacheDir();

        if (file == null || !file.exists() && !file.mkdirs()) {
            file = getActivity().getCacheDir();

            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return new File(file, original ? "edit_meme_blank.jpg" : "edit_meme.jpg");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // deleteQuietly ignores files that were never written.
        FileUtils.deleteQuietly(getImageFile(true));
        FileUtils.deleteQuietly(getImageFile(false));
    }

    private void uploadMeme() {
        // Stays visible, blocking input, until a failure handler or the final meme upload hides
        // it.
        getView().findViewById(R.id.edit_meme_preloader).setVisibility(View.VISIBLE);

        EditText topLabel = (EditText) getView().findViewById(R.id.edit_meme_top_text);
        // Focus is cleared and the text copied into the final TextViews, which are what
        // drawEditText renders, not the edit fields.
        topLabel.clearFocus();
        TextView topLabelFinal = (TextView) getView().findViewById(R.id.edit_meme_top_text_final);
        topLabelFinal.setText(topLabel.getText().toString());

        EditText bottomLabel = (EditText) getView().findViewById(R.id.edit_meme_bottom_text);
        bottomLabel.clearFocus();
        TextView bottomLabelFinal = (TextView) getView().findViewById(R.id.edit_meme_bottom_text_final);
        bottomLabelFinal.setText(bottomLabel.getText().toString());

        // Rendering and the start of the upload chain run inside the Runnable given to
        // scheduleTask, after the final TextViews have received their text.
        scheduleTask(new Runnable() {
            @Override
            public void run() {
                if (saveMemeToFile()) {
                    // The blank upload's completion in onLoadFinished builds the meme upload
                    // arguments, so both paths end in LOADER_UPLOAD_MEME.
                    if (createBlankImage) {
                        Bundle args = new Bundle(1);
                        args.putString("filePath", getImageFile(true).getPath());

                        getLoaderManager().restartLoader(LOADER_UPLOAD_BLANK, args, EditMemeFragment.this);
                    } else {
                        Bundle args = new Bundle(5);
                        args.putString(MemeUploadLoader.BLANK_ID_KEY, blankId);
                        args.putString(MemeUploadLoader.TOP_TEXT_KEY, ((EditText) getView().findViewById(R.id.edit_meme_top_text)).getText().toString());
                        args.putString(MemeUploadLoader.BOTTOM_TEXT_KEY, ((EditText) getView().findViewById(R.id.edit_meme_bottom_text)).getText().toString());
                        args.putString(MemeUploadLoader.TITLE_KEY, ((EditText) getView().findViewById(R.id.edit_meme_title)).getText().toString());
                        args.putString(MemeUploadLoader.FILE_PATH_KEY, getImageFile(false).getPath());

                        getLoaderManager().restartLoader(LOADER_UPLOAD_MEME, args, EditMemeFragment.this);
                    }
                } else {
                    // On a write failure the error dialog is shown and the preloader hidden so the
                    // user can try again.
                    AlertDialogFragment
                            .createErrorDialog("Failed to create image")
                            .show(getFragmentManager(), "error");

                    getView().findViewById(R.id.edit_meme_preloader).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Redraws the visible frame at 800 px: the bitmap goes through scale, EXIF rotation and the
     * view's offset, then the captions are painted on top. Returns false when a file can't be
     * written.
     */
    private boolean saveMemeToFile() {
        ZoomableImageView imageView = (ZoomableImageView) getView().findViewById(R.id.edit_meme_image);
        // Image has to be scaled by difference of current size, and desired size
        float transformationScale = ((float) MAX_IMAGE_SIZE /
                (float) imageView.getContainerWidth());
        // For example, a 1000 px container gives a transformation scale of 0.8; with an image
        // scale of 0.5 the bitmap is drawn at 0.4.
        float scale = transformationScale * imageView.getImageScale();
        float dx = 0;
        float dy = 0;

        // Rotating about the origin moves the image into negative coordinates, so it is shifted
        // back by its scaled extent. At 90 degrees a point (x, y) goes to (-y, x), so x spans [-h,
        // 0] and dx is scale*h; for example, 600 px high at 0.4 gives dx = 240. At 270 degrees y
        // spans [-w, 0], so dy is scale*w.
        switch (sourceImageRotation) {
            case 90: {
                dx = scale * imageView.getImageBitmap().getHeight();
                break;
            }
            case 180: {
                dx = scale * imageView.getImageBitmap().getWidth();
                dy = scale * imageView.getImageBitmap().getHeight();
                break;
            }
            case 270: {
                dy = scale * imageView.getImageBitmap().getWidth();
                break;
            }
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // preRotate places the rotation before the scale, so each point is rotated, then scaled,
        // then translated.
        matrix.preRotate(sourceImageRotation);
        // The view's image offset is in view pixels, so it is converted with the same
        // 800/containerWidth factor before the rotation shift is added.
        matrix.postTranslate(transformationScale * imageView.getImageX() + dx, transformationScale * imageView.getImageY() + dy);

        Bitmap result = Bitmap.createBitmap(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(imageView.getImageBitmap(), matrix, new Paint());

        TextView topLabelFinal = (TextView) getView().findViewById(R.id.edit_meme_top_text_final);
        TextView bottomLabelFinal = (TextView) getView().findViewById(R.id.edit_meme_bottom_text_final);
        OutputStream blankFileStream = null;
        OutputStream memeFileStream = null;

        try {
            // The blank is compressed before the captions are drawn onto the same bitmap; writing
            // it after drawEditText would put the captions into the blank.
            if (createBlankImage) {
                blankFileStream = new FileOutputStream(getImageFile(true));
                result.compress(Bitmap.CompressFormat.JPEG, 90, blankFileStream);
                blankFileStream.flush();
            }

            // Captions are drawn with the container-to-output factor only, because their positions
            // and sizes are in view pixels.
            drawEditText(topLabelFinal, canvas, transformationScale);
            drawEditText(bottomLabelFinal, canvas, transformationScale);

            memeFileStream = new FileOutputStream(getImageFile(false));
            result.compress(Bitmap.CompressFormat.JPEG, 90, memeFileStream);
            memeFileStream.flush();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // closeQuietly tolerates a null stream, such as the blank stream when no blank is
            // written or a stream that was never opened.
            IOUtils.closeQuietly(blankFileStream);
            IOUtils.closeQuietly(memeFileStream);
        }
    }

    /**
     * Paints a laid-out TextView onto the output canvas. Its left and top are multiplied by the
     * zoom, then the canvas is scaled so its view-pixel snapshot lands at the same relative spot;
     * for example left 20, top 30 at zoom 0.8 draws at (16, 24) at 80 percent size. Empty text is
     * skipped.
     */
    private void drawEditText(TextView view, Canvas canvas, float zoom) {
        if (view.getText().length() > 0) {
            float dx = view.getLeft() * zoom;
            float dy = view.getTop() * zoom;
            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(zoom, zoom);
            view.setDrawingCacheEnabled(true);
            // Destroying the cache before rebuilding forces a fresh snapshot that includes the
            // text just set in uploadMeme.
            view.destroyDrawingCache();
            view.buildDrawingCache();
            canvas.drawBitmap(view.getDrawingCache(), 0, 0, view.getPaint());
            canvas.restore();
        }
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        WebServiceTaskLoader loader;
        switch (loaderId) {
            case LOADER_LOAD_IMAGE: {
                loader = new ImageLoaderTask(getActivity(), args);
                break;
            }
            case LOADER_UPLOAD_BLANK: {
                loader = new BlankUploadLoader(getActivity(), args);
                break;
            }
            case LOADER_UPLOAD_MEME: {
                loader = new MemeUploadLoader(getActivity(), args);
                break;
            }
            default: {
                throw new IllegalArgumentException("Wrong loader id - " + loaderId);
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
        // Results that arrive after the fragment is detached, being removed or without a view are
        // dropped.
        if (!isDetached() && !isRemoving() && getView() != null) {

            if (result.isSuccess()) {
                switch (loader.getId()) {
                    case LOADER_LOAD_IMAGE: {
                        getView().findViewById(R.id.edit_meme_preloader).setVisibility(View.GONE);
                        ((ZoomableImageView) getView().findViewById(R.id.edit_meme_image)).setImageBitmap((Bitmap) result.getData());
                        getView().findViewById(R.id.edit_meme_upload).setEnabled(true);

                        // The scale hint is shown, then faded out over 2000 ms; onAnimationEnd
                        // sets it to GONE so it stays hidden after the fade.
                        final View scaleHintView = getView().findViewById(R.id.edit_meme_scale);
                        scaleHintView.setVisibility(View.VISIBLE);

                        scheduleTask(new Runnable() {
                            @Override
                            public void run() {
                                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                                animation.setDuration(2000);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        scaleHintView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                scaleHintView.startAnimation(animation);
                            }
                        });

                        break;
                    }
                    case LOADER_UPLOAD_BLANK: {
                        Blank blank = (Blank) result.getData();

                        Bundle args = new Bundle(5);
                        // The assignment stores the server's blank id in the field as well as in
                        // the arguments.
                        args.putString(MemeUploadLoader.BLANK_ID_KEY, blankId = blank.id);
                        args.putString(MemeUploadLoader.TOP_TEXT_KEY, ((EditText) getView().findViewById(R.id.edit_meme_top_text)).getText().toString());
                        args.putString(MemeUploadLoader.BOTTOM_TEXT_KEY, ((EditText) getView().findViewById(R.id.edit_meme_bottom_text)).getText().toString());
                        args.putString(MemeUploadLoader.TITLE_KEY, ((EditText) getView().findViewById(R.id.edit_meme_title)).getText().toString());
                        // Reuses the captioned JPEG that saveMemeToFile has already written.
                        args.putString(MemeUploadLoader.FILE_PATH_KEY, getImageFile(false).getPath());

                        getLoaderManager().restartLoader(LOADER_UPLOAD_MEME, args, this);

                        break;
                    }
                    case LOADER_UPLOAD_MEME: {
                        Toast.makeText(getActivity(), "Meme successfully uploaded", Toast.LENGTH_LONG).show();

                        getView().findViewById(R.id.edit_meme_preloader).setVisibility(View.GONE);

                        // Other tabs are told about the new meme and the fragment pops itself, but
                        // only if the activity is still valid when the task runs.
                        scheduleTask(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityValid()) {
                                    NavigationActivity activity = (NavigationActivity) getActivity();
                                    activity.sendActionToTab(NavigationActivity.FEED_TAB_ID, DynamicAction.ACTION_FEED_UPDATED);
                                    activity.sendActionToTab(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_PROFILE_UPDATED);

                                    getFragmentManager().popBackStack();
                                }
                            }
                        });
                        break;
                    }
                }
            } else {
                // Only a failed image load closes the fragment, as there is nothing to edit; after
                // a failed upload the preloader is hidden and the form stays.
                final boolean shouldCloseFragment = loader.getId() == LOADER_LOAD_IMAGE;

                handleLoaderError(loader, result, new OnCloseDialogListener() {
                    @Override
                    public void onCloseDialog(DialogFragment dialog) {
                        // Checked again because the dialog can be closed after the fragment's
                        // state has changed.
                        if (isFragmentValid()) {
                            if (shouldCloseFragment) {
                                getFragmentManager().popBackStack();
                            } else {
                                getView().findViewById(R.id.edit_meme_preloader).setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader) {} // ignore

    /**
     * Maps the EXIF orientation tag to degrees. A missing tag, an unreadable file or a mirrored
     * orientation value all give 0.
     */
    private int getImageRotation(final String imagePath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            Logger.error("ProductHelper", "Failed to get orientation for image: " + imagePath);
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Uploads the uncaptioned image from "filePath"; the returned Blank's id feeds the meme
     * upload.
     */
    private static class BlankUploadLoader extends WebServiceTaskLoader<Blank> {

        public BlankUploadLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected Blank onRequest(Bundle args) throws WebServiceException {
            return WebService.getInstance().uploadBlank(args.getString("filePath"));
        }
    }

    private static class MemeUploadLoader extends WebServiceTaskLoader<Meme> {

        /**
         * Keys shared by both places that build meme upload arguments and by onRequest.
         */
        public static final String BLANK_ID_KEY = "blankId";
        public static final String TOP_TEXT_KEY = "topText";
        public static final String BOTTOM_TEXT_KEY = "bottomText";
        public static final String TITLE_KEY = "title";
        public static final String FILE_PATH_KEY = "filePath";

        public MemeUploadLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected Meme onRequest(Bundle args) throws WebServiceException {
            // The service call takes arguments in the order file, top text, bottom text, blank id,
            // title.
            return WebService.getInstance().uploadMeme(
                    args.getString(FILE_PATH_KEY),
                    args.getString(TOP_TEXT_KEY),
                    args.getString(BOTTOM_TEXT_KEY),
                    args.getString(BLANK_ID_KEY),
                    args.getString(TITLE_KEY));
        }
    }

    /**
     * Decodes a local image file, bounded by "width" and "height" when they are given. No network
     * request is made despite the base class.
     */
    private static class ImageLoaderTask extends WebServiceTaskLoader<Bitmap> {

        public ImageLoaderTask(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected Bitmap onRequest(Bundle args) throws WebServiceException {
            Bitmap bitmap;
            String path = args.getString("path");

            if (args.containsKey("width")) {
                int width = args.getInt("width");
                int height = args.getInt("height");

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                int scale = ImageHelper.calculateInSampleSize(options, width, height);

                // The decoder rounds the sample size down to a power of two. With strictSize, the
                // next power of two is taken if either side would still exceed the requested
                // bounds at the rounded size. For example, 5000x3000 at scale 2 gives 2500 > 2048,
                // so scale becomes 4; 6000x4000 at scale 3 decodes at 2, 3000 > 2048, so scale
                // becomes 4.
                int decodedScale = Integer.highestOneBit(scale);
                if (args.getBoolean("strictSize", false) &&
                        (width < options.outWidth / decodedScale ||
                                height < options.outHeight / decodedScale)) {
                    scale = decodedScale * 2;
                }

                bitmap = ImageHelper.decodeScaledBitmapFromFile(path, scale);
            } else {
                // Without a "width" key the file is decoded at full size; this fragment always
                // supplies one.
                bitmap = BitmapFactory.decodeFile(path);
            }

            return bitmap;
        }
    }

}
