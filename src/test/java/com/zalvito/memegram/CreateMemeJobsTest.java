/*
 * Drives the create tab from a real login to an upload, checking what the app shows, what it sent
 * and the images the server received. Each test logs in through the base class, then answers the
 * gallery or camera request itself with a file it wrote, or taps a feed or meme-tab recreate
 * button. It reads the results back from the editor fragment's arguments, from the server's
 * recorded paths and forms, and from the decoded uploaded bitmaps. The private helpers find
 * fragments and list items by tag and title rather than by fixed index, so the checks still hold
 * after recreation, paging or reordering. writeImage fills each file solid red, which the pixel
 * checks rely on.
 */
package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.fragment.EditMemeFragment;
import com.zalvito.memegram.service.WebService;
import com.zalvito.memegram.widget.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Creating a meme from a picked or captured image, and remaking one from its blank. The editor
 * renders the meme on a Canvas, which draws only in Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateMemeJobsTest extends AppTestBase {

    /**
     * Owner id for the seeded memes; FeedJobsTest names the same id as the account that
     * loginWithFacebook logs in with, so these memes are the user's own.
     */
    private static final String ME = "100000000000001";

    @Test
    public void sourceScreenTakesGalleryAndCameraResults() throws Exception {
        NavigationActivity nav = loginWithFacebook();
        clickTab(nav, "Create");

        // The gallery answers with a file that is gone: the image can't be used
        File picked = new File(nav.getCacheDir(), "picked.png");
        // The file object exists but nothing has been written to it yet, so the first pick must be
        // refused with a toast and no editor; the same path is then written and picked again.
        IntentForResult asked = pickFromGallery(nav, picked);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("This image cannot be used.", ShadowToast.getTextOfLatestToast());
        assertNull(editor(nav));
        // ... then with a real one, which opens the editor
        pickFromGallery(nav, writeImage(picked, 300, 200));
        // The editor receives the file path in its arguments, not the content URI the result
        // carried.
        assertEquals(picked.getPath(), editor(nav).getArguments().getString("imagePath"));
        // Back closes the editor so the source screen's capture button is shown again; click
        // asserts the view is shown.
        back(nav);

        // The camera writes its photo to the file it was handed, also when the device turns meanwhile
        click(nav.findViewById(R.id.meme_source_capture));
        // The test writes the photo itself to the EXTRA_OUTPUT path, as a camera app would, so the
        // app can only find it through the file it handed out.
        asked = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(output.getPath()), 200, 300);
        // The activity is rebuilt before the result arrives, so the pending request and output
        // path must survive recreation; the result is delivered to the new activity.
        NavigationActivity turned = recreate(nav);
        shadowOf(turned).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        // Lets the result handling commit the editor fragment before its arguments are read.
        idle();
        assertEquals(output.getPath(), editor(turned).getArguments().getString("imagePath"));
        // The editor stays through a turn and a visit to another tab, and back returns to the source screen
        turned = recreate(turned);
        assertEquals(output.getPath(), editor(turned).getArguments().getString("imagePath"));
        clickTab(turned, "Feed");
        clickTab(turned, "Create");
        assertEquals(output.getPath(), editor(turned).getArguments().getString("imagePath"));
        // editor returns null once the child fragment manager shows something other than the
        // editor, which is how the source screen is detected.
        back(turned);
        assertNull(editor(turned));
        nav = turned;

        // The popular-source button switches tabs instead of opening an editor.
        click(nav.findViewById(R.id.meme_source_popular));
        assertEquals("trendingTab", currentTab(nav));
    }

    @Test
    public void editorMovesZoomsAndUploadsBlankThenMeme() throws Exception {
        NavigationActivity nav = loginWithFacebook();
        clickTab(nav, "Create");
        // A photo wider than 2048 px, taken with the camera turned (EXIF: rotate 90)
        File photo = writeImage(new File(nav.getCacheDir(), "photo.jpg"), 3000, 1200);
        // Only the EXIF orientation tag changes; the pixels stay 3000x1200, so any rotation must
        // come from reading this tag.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        pickFromGallery(nav, photo);

        View upload = nav.findViewById(R.id.edit_meme_upload);
        waitFor("image loaded", upload::isEnabled);
        ZoomableImageView image = (ZoomableImageView) nav.findViewById(R.id.edit_meme_image);
        // The 3000 px width is expected halved to 1500, which is below the 2048 px limit.
        assertEquals(1500, image.getImageBitmap().getWidth());
        // The turn appears as a rotation of the view itself, while the bitmap keeps its landscape
        // 1500-wide shape.
        assertEquals(90f, image.getRotation(), 0);

        // One finger drags the picture, two fingers pinch it larger, through the scroller
        int[] at = new int[2];
        ((View) image.getParent()).getLocationInWindow(at);
        // Window coordinates of the image centre: the parent's window location plus the image's
        // offset inside it plus half its size.
        float x = at[0] + image.getLeft() + image.getWidth() / 2f, y = at[1] + image.getTop() + image.getHeight() / 2f;
        // Snapshot before the gestures, so each assertion checks only the change the gesture made.
        float imageX = image.getImageX(), imageY = image.getImageY(), scale = image.getImageScale();
        // One finger moves 30 px right and 30 px down, which must move the image by exactly that
        // amount.
        touch(nav, MotionEvent.ACTION_DOWN, x, y);
        touch(nav, MotionEvent.ACTION_MOVE, x + 30, y + 30);
        touch(nav, MotionEvent.ACTION_UP, x + 30, y + 30);
        // as seen on the screen, though the view is turned
        assertEquals(imageX + 30, image.getImageX(), 0.01);
        assertEquals(imageY + 30, image.getImageY(), 0.01);
        // Puts pointer index 1 into the action bits: 1 shifted by ACTION_POINTER_INDEX_SHIFT (8)
        // gives 0x100, so POINTER_DOWN becomes 0x105 and refers to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start 20 px apart (x-10 to x+10) and end 80 px apart (x-40 to x+40), a
        // spread of 80/20 = 4, hence the expected scale*4.
        touch(nav, MotionEvent.ACTION_DOWN, x - 10, y);
        touch(nav, MotionEvent.ACTION_POINTER_DOWN | second, x - 10, y, x + 10, y);
        touch(nav, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
        touch(nav, MotionEvent.ACTION_POINTER_UP | second, x - 40, y, x + 40, y);
        touch(nav, MotionEvent.ACTION_UP, x - 40, y);
        assertEquals(scale * 4, image.getImageScale(), 0.01);

        ((EditText) nav.findViewById(R.id.edit_meme_top_text)).setText("TOP LINE");
        ((EditText) nav.findViewById(R.id.edit_meme_bottom_text)).setText("BOTTOM LINE");
        ((EditText) nav.findViewById(R.id.edit_meme_title)).setText("My first meme");
        click(upload);
        // The source screen's upload button being back means the editor was replaced after
        // success.
        waitFor("back on the source screen", () -> nav.findViewById(R.id.meme_source_upload) != null);
        assertEquals("Meme successfully uploaded", ShadowToast.getTextOfLatestToast());
        List<String> paths = server.paths();
        // Only the last two recorded paths are compared, so login and feed requests made earlier
        // don't matter; the blank must be sent before the meme.
        assertEquals(Arrays.asList("meme/addBlank", "meme/addMeme"), paths.subList(paths.size() - 2, paths.size()));
        // requests() is indexed in step with paths(), so the last entry is the addMeme form.
        Map<String, String> sent = server.requests().get(paths.size() - 1);
        assertEquals("TOP LINE", sent.get("label_top"));
        assertEquals("BOTTOM LINE", sent.get("label_bottom"));
        assertEquals("My first meme", sent.get("title"));

        // The feed and the profile were told and show it
        clickTab(nav, "Feed");
        waitFor("meme in feed", () -> withText(nav.getWindow().getDecorView(), "My first meme") != null);
        Meme meme = meme(nav, R.id.feed_list, "My first meme");
        // The meme must refer to the blank uploaded just before it, by the blank_h the app sent.
        assertEquals(sent.get("blank_h"), meme.blank.id);
        // 800x800, the turned photo covering the square as shown, the labels on the meme only
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(meme.imageUrl).openStream());
        assertEquals(800, uploaded.getWidth());
        assertEquals(800, uploaded.getHeight());
        // Pixels 60 and 740 on the middle row are both red, so the turned red photo covers the
        // square's left and right sides.
        assertTrue(red(uploaded.getPixel(60, 400)) && red(uploaded.getPixel(740, 400)));
        // whitePixels counts pixels whose green channel is above 200; the red fill has none, so
        // hits in rows 0–139 and 660–799 can only be label text.
        assertTrue(whitePixels(uploaded, 0, 140) > 0 && whitePixels(uploaded, 660, 800) > 0);
        // The blank is checked across 800 rows for no such pixels, so labels are drawn only on the
        // meme.
        assertEquals(0, whitePixels(BitmapFactory.decodeStream(new URL(meme.blank.url).openStream()), 0, 800));
        clickTab(nav, "Create");
        click(nav.findViewById(R.id.meme_source_profile));
        waitFor("profile memes", () -> nav.findViewById(R.id.profile_memes_count) != null
                && text(nav.getWindow().getDecorView(), R.id.profile_memes_count).equals("1"));
    }

    @Test
    public void refusedUploadShowsServerMessageAndEditorStaysUsable() throws Exception {
        // Guests are refused uploads by the server, which drives the error path.
        NavigationActivity nav = loginAsGuest();
        clickTab(nav, "Create");
        pickFromGallery(nav, writeImage(new File(nav.getCacheDir(), "guest.png"), 200, 200));
        View upload = nav.findViewById(R.id.edit_meme_upload);
        waitFor("image loaded", upload::isEnabled);

        click(upload);
        // shown by the editor, in the create tab's own fragment manager
        waitFor("dialog retry", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(visibleTexts(dialog).contains("Log in with Facebook to do this"));
        click(withText(dialog, "Close"));
        // After Close, the preloader must be hidden and the upload button enabled again, so the
        // user can retry.
        assertEquals(View.GONE, nav.findViewById(R.id.edit_meme_preloader).getVisibility());
        assertTrue(editor(nav) != null && upload.isEnabled());
    }

    @Test
    public void remakeFromFeedRowAndMemeTabSendsOnlyTheMeme() throws Exception {
        // The first meme's blank is removed on the server, so recreating from it must fail with a
        // message.
        server.dropBlank(server.seedMeme(ME, "Lost blank", "a", "b"));
        server.seedMeme(ME, "Remake me", "a", "b");
        NavigationActivity nav = loginWithFacebook();
        waitFor("feed", () -> withText(nav.getWindow().getDecorView(), "Remake me") != null);

        click(recreateButton(nav, "Lost blank"));
        DialogFragment missing = dialog(nav, "message");
        assertTrue(visibleTexts(missing.getDialog().getWindow().getDecorView()).contains("Missing data"));
        // Dismissed so that the later dialog lookups and clicks on the feed aren't blocked by it.
        missing.dismiss();

        String blank = meme(nav, R.id.feed_list, "Remake me").blank.id;
        // Confirms the server serves the second meme's blank before the UI relies on it.
        assertEquals(blank, WebService.getInstance().viewBlank(blank).id);
        click(recreateButton(nav, "Remake me"));
        waitFor("editor on the blank", () -> editor(nav) != null && nav.findViewById(R.id.edit_meme_upload).isEnabled());
        assertEquals("createTab", currentTab(nav));
        assertEquals(blank, editor(nav).getArguments().getString("blankId"));
        // Recorded requests from this index on belong to the remake upload only.
        int sentBefore = server.paths().size();
        ((EditText) nav.findViewById(R.id.edit_meme_top_text)).setText("AGAIN");
        click(nav.findViewById(R.id.edit_meme_upload));
        waitFor("uploaded", () -> nav.findViewById(R.id.meme_source_upload) != null);
        // Remaking from an existing blank must send only addMeme, with no new addBlank.
        assertEquals(Collections.singletonList("meme/addMeme"), server.paths().subList(sentBefore, server.paths().size()));
        assertEquals(blank, server.requests().get(sentBefore).get("blank_h"));

        // The meme tab's recreate button does the same
        clickTab(nav, "Trending");
        AbsListView grid = list(nav, R.id.trending_list);
        waitFor("trending", () -> position(grid, "Remake me") >= 0);
        int at = position(grid, "Remake me");
        // performItemClick needs the child view: the child index is the adapter position minus the
        // first visible position (position 3 with first visible 0 gives child 3).
        grid.performItemClick(grid.getChildAt(at - grid.getFirstVisiblePosition()), at, at);
        waitFor("meme tab", () -> "memeTab".equals(currentTab(nav)) && nav.findViewById(R.id.meme_details_title) != null
                && text(nav.getWindow().getDecorView(), R.id.meme_details_title).equals("Remake me"));
        click(nav.findViewById(R.id.meme_details_recreate));
        waitFor("editor on the blank", () -> editor(nav) != null && nav.findViewById(R.id.edit_meme_upload).isEnabled());
        assertEquals("createTab", currentTab(nav));
        assertEquals(blank, editor(nav).getArguments().getString("blankId"));
    }

    /**
     * Returns null when the create tab fragment doesn't exist yet or its content slot holds
     * something other than the editor.
     */
    private static EditMemeFragment editor(NavigationActivity nav) {
        Fragment tab = fragment(nav, "createTab");
        Fragment shown = tab == null ? null : tab.getChildFragmentManager().findFragmentById(R.id.create_meme_content);
        return shown instanceof EditMemeFragment ? (EditMemeFragment) shown : null;
    }

    private static AbsListView list(NavigationActivity nav, int id) {
        View view = nav.findViewById(id);
        // Unwraps the pull-to-refresh container to its inner list; null when the view isn't
        // present, which position turns into -1.
        return view == null ? null : (AbsListView) ((PullToRefreshBase<?>) view).getRefreshableView();
    }

    /** The position of the meme of that title in the list, or -1. */
    private static int position(AbsListView list, String title) {
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // Items that aren't Meme instances are skipped, and the first title match wins.
            if (list.getItemAtPosition(i) instanceof Meme && title.equals(((Meme) list.getItemAtPosition(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    private static Meme meme(NavigationActivity nav, int listId, String title) {
        return (Meme) list(nav, listId).getItemAtPosition(position(list(nav, listId), title));
    }

    /** The recreate button of the feed row of that title, scrolled to as a user would. */
    private View recreateButton(NavigationActivity nav, String title) {
        // Scrolls the row into view so that its views exist; the button is then found in the
        // parent of the title's text view, so both must share that parent.
        list(nav, R.id.feed_list).setSelection(position(list(nav, R.id.feed_list), title));
        idle();
        return ((View) withText(nav.getWindow().getDecorView(), title).getParent()).findViewById(R.id.feed_item_recreate);
    }

    /** Taps the upload button and answers the gallery's request with the file. */
    private IntentForResult pickFromGallery(NavigationActivity nav, File file) {
        click(nav.findViewById(R.id.meme_source_upload));
        IntentForResult asked = shadowOf(nav).getNextStartedActivityForResult();
        // receiveResult matches the result to the request by its intent, so the app's own
        // onActivityResult sees the chosen file URI.
        shadowOf(nav).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return asked;
    }

    /** A touch of one or two fingers at the window points (x, y, x, y), through the window as a user's. */
    private void touch(NavigationActivity nav, int action, float... points) {
        // Two floats per finger: four values make two pointers, with pointer ids 0 and 1.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // No meta or button state, a precision of 1, device 0, no edge flags and a touchscreen
        // source, as a plain finger touch.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Sent through the decor view so that parents such as the scroller can intercept, as they
        // would with a real touch.
        nav.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is returned to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    private static boolean red(int color) {
        // Tolerant thresholds, because a JPEG at quality 90 doesn't keep pure 255/0/0 values.
        return Color.red(color) > 200 && Color.green(color) < 60;
    }

    private static int whitePixels(Bitmap bitmap, int fromY, int toY) {
        // Rows fromY inclusive to toY exclusive: an 800-wide band of 140 rows needs 112000 ints.
        int[] pixels = new int[bitmap.getWidth() * (toY - fromY)];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, fromY, bitmap.getWidth(), toY - fromY);
        return (int) Arrays.stream(pixels).filter(color -> Color.green(color) > 200).count();
    }

    private static File writeImage(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG for ".png" names and JPEG at quality 90 for anything else, so a ".jpg" file can
            // carry EXIF.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
