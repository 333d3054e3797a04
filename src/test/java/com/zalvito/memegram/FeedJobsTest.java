/*
 * Exercises the feed tab and each action on its rows: paging and refresh, like, remove, download,
 * share, and opening profiles and comments. Each test seeds memes on the server, logs in through
 * the base class, and works on rows fetched by row(), which scrolls to a position and waits for
 * the list to lay it out. Outcomes are checked on screen and in what the app sent, through count
 * and last over the server's recorded paths and forms. A friend's memes show only after following,
 * so tests seeded with them pass through followFromEmptyFeed first.
 */
package com.zalvito.memegram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.view.LoaderImageView;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Meme;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The feed tab and what its rows offer, run from the launcher activity against the server replacement. */
public class FeedJobsTest extends AppTestBase {

    /** The Facebook stand-in's account, and a friend of it. */
    private static final String FB_ID = "100000000000001";
    private static final String FRIEND_ID = "100000000000002";

    @Test
    public void feedLoadsRefreshesAndPages() {
        server.seedMeme(FRIEND_ID, "friend's", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();
        View feed = fragment(nav, "feedTab").getView();
        // Until the friend is followed, the feed shows its empty content; following brings in the
        // friend's one meme.
        followFromEmptyFeed(nav);
        ListView list = list(nav);
        waitFor("friend's meme", () -> list.getCount() == 1 && list.getChildCount() == 1);
        assertEquals("friend's", text(list.getChildAt(0), R.id.feed_item_title));

        // Eleven own memes plus the friend's make 12 in all, which the pages below split 10 + 2.
        for (int i = 1; i <= 11; i++) {
            server.seedMeme(FB_ID, "meme " + i, "top", "bottom");
        }
        click(feed.findViewById(R.id.feed_refresh));
        // A page holds 10 memes, so the refresh shows exactly 10 of the 12.
        waitFor("first page", () -> list.getCount() == 10);
        View row = list.getChildAt(0);
        assertEquals("Me", text(row, R.id.feed_item_nickname));
        assertEquals("moments ago", text(row, R.id.feed_item_time));
        // The newest meme comes first in the list.
        assertEquals("meme 11", text(row, R.id.feed_item_title));
        // With no likes or comments, these lines are hidden.
        assertFalse(row.findViewById(R.id.feed_item_liked_users).isShown());
        assertFalse(row.findViewById(R.id.feed_item_comments).isShown());
        LoaderImageView image = row.findViewById(R.id.feed_item_meme_image);
        waitFor("meme image", () -> bitmap(image) != null);
        // the server's 64 px image, in its colour
        Bitmap bitmap = bitmap(image);
        // The bitmap keeps the server's 64 px width and colour, so the image is shown as received,
        // not re-encoded.
        assertEquals(64, bitmap.getWidth());
        assertEquals(0xff3b5998, bitmap.getPixel(10, 10));

        // a pull down from the top reloads page 1
        int walls = count("site/wall");
        PullToRefreshListView pull = feed.findViewById(R.id.feed_list);
        long t = SystemClock.uptimeMillis();
        // A drag from y=10 down to y=400 over 150 ms, starting at the list's top, which the pull
        // view takes as a pull to refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        // Both the extra request and the hidden preloader are needed, so the refresh is known to
        // have finished.
        waitFor("pull refresh", () -> count("site/wall") == walls + 1 && !feed.findViewById(R.id.feed_preloader).isShown());
        assertEquals("1", last("site/wall").get("page"));

        // scrolling near the end loads page 2, the last one
        list.setSelection(9);
        waitFor("second page", () -> list.getCount() == 12);
        assertEquals("2", last("site/wall").get("page"));
        list.setSelection(11);
        idle();
        // Reaching row 11 on the last page triggers no further request: still only the pull's
        // request and page 2's.
        assertEquals(walls + 2, count("site/wall"));
    }

    @Test
    public void likeAndUnlike() {
        String hash = server.seedMeme(FB_ID, "mine", "top", "bottom");
        // As a guest, liking must prompt for a Facebook login and send nothing.
        NavigationActivity guest = loginAsGuest();
        click(row(guest, 0).findViewById(R.id.feed_item_like));
        AlertDialog login = (AlertDialog) dialog(guest, "retry").getDialog();
        assertTrue(visibleTexts(login.getWindow().getDecorView()).contains(
                "You need to log in with Facebook to do this. Log in now?"));
        click(login.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.paths().contains("meme/addLike"));

        NavigationActivity nav = loginWithFacebook();
        click(row(nav, 0).findViewById(R.id.feed_item_like));
        // Waits for the button text to flip, because the like request runs off the main thread.
        waitFor("liked", () -> text(row(nav, 0), R.id.feed_item_like).equals("Unlike"));
        assertEquals(hash, last("meme/addLike").get("meme_h"));
        assertTrue(row(nav, 0).findViewById(R.id.feed_item_like).isSelected());
        // The liked-users line names the current user as "Me".
        assertEquals("Me", text(row(nav, 0), R.id.feed_item_liked_users));

        click(row(nav, 0).findViewById(R.id.feed_item_like));
        waitFor("unliked", () -> text(row(nav, 0), R.id.feed_item_like).equals("Like"));
        assertEquals(hash, last("meme/deleteLike").get("meme_h"));
        // Unliking the only like hides the liked-users line again.
        assertFalse(row(nav, 0).findViewById(R.id.feed_item_liked_users).isShown());
    }

    @Test
    public void removeOwnMemeAfterConfirm() {
        String friends = server.seedMeme(FRIEND_ID, "friend's", "top", "bottom");
        NavigationActivity shown = loginWithFacebook();
        followFromEmptyFeed(shown);
        String mine = server.seedMeme(FB_ID, "mine", "top", "bottom");
        click(fragment(shown, "feedTab").getView().findViewById(R.id.feed_refresh));
        waitFor("two memes", () -> list(shown).getCount() == 2);
        // Row 1 is the friend's meme, whose remove button is hidden; only the user's own (newest,
        // row 0) offers removal.
        assertFalse(row(shown, 1).findViewById(R.id.feed_item_remove).isShown());
        // A confirmation that a turn of the device rebuilt has nothing to run, so it is closed
        click(row(shown, 0).findViewById(R.id.feed_item_remove));
        NavigationActivity nav = recreate(shown);
        assertNull(fragment(nav, "confirm"));
        waitFor("two memes again", () -> list(nav).getCount() == 2);
        // the profile and trending tabs have loaded once
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        waitFor("profile", () -> server.paths().contains("site/user"));
        clickTab(nav, "Trending");
        waitFor("trending", () -> server.paths().contains("site/explore"));
        clickTab(nav, "Feed");
        // Baseline of profile requests before the removal.
        int users = count("site/user");

        click(row(nav, 0).findViewById(R.id.feed_item_remove));
        AlertDialog confirm = (AlertDialog) dialog(nav, "confirm").getDialog();
        assertTrue(visibleTexts(confirm.getWindow().getDecorView()).contains("Do you really want to remove this meme?"));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("removed", () -> list(nav).getCount() == 1 && server.paths().contains("meme/deleteMeme"));
        assertEquals(mine, last("meme/deleteMeme").get("meme_h"));
        // Only the friend's meme remains, by id.
        assertEquals(friends, ((Meme) list(nav).getItemAtPosition(0)).id);
        // told, the profile reloads and the trending tab loads page 1 again when shown
        waitFor("profile reloaded", () -> count("site/user") == users + 1);
        // Baseline of trending requests, so the reload is counted only from here.
        int explores = count("site/explore");
        clickTab(nav, "Trending");
        waitFor("trending reloaded", () -> count("site/explore") == explores + 1);
    }

    @Test
    public void downloadCopiesCachedImage() throws Exception {
        server.seedMeme(FB_ID, "cat", "top", "bottom");
        NavigationActivity nav = loginAsGuest();
        LoaderImageView image = row(nav, 0).findViewById(R.id.feed_item_meme_image);
        waitFor("meme image", () -> bitmap(image) != null);
        // Item 0 is read only after its image has loaded into the cache that the download copies
        // from.
        Meme meme = (Meme) list(nav).getItemAtPosition(0);

        click(row(nav, 0).findViewById(R.id.feed_item_download));
        assertEquals("cat was saved to your gallery.", ShadowToast.getTextOfLatestToast());
        // Saved as Pictures/Memegram/ plus the last path segment of the image URL.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Memegram/" + meme.imageUrl.substring(meme.imageUrl.lastIndexOf('/') + 1));
        File cached = ImageRequestService.getInstance(nav).getFromFileCache(meme);
        // The saved file is byte for byte the cached file, not a re-encoded bitmap.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.toPath()));

        // With the cache emptied, the download has nothing to copy and must show an error instead.
        ImageRequestService.getInstance(nav).invalidateCache();
        click(row(nav, 0).findViewById(R.id.feed_item_download));
        AlertDialog error = (AlertDialog) dialog(nav, "message").getDialog();
        assertTrue(visibleTexts(error.getWindow().getDecorView()).contains("Meme picture not available"));
    }

    @Test
    public void shareToFacebookAndTwitter() {
        String hash = server.seedMeme(FB_ID, "shared", "top", "bottom");
        // The second, newer meme is made unshareable; it sorts to row 0, so the shareable one is
        // row 1.
        server.unshare(server.seedMeme(FB_ID, "private", "top", "bottom"));
        NavigationActivity nav = loginWithFacebook();
        waitFor("memes", () -> list(nav).getCount() == 2);
        String url = server.getBaseUrl() + "share/" + hash;

        // Cleared first so that a value left from an earlier share can't satisfy the checks.
        WebDialog.lastAction = null;
        click(row(nav, 1).findViewById(R.id.feed_item_share));
        clickInShareDialog(nav, "Facebook");
        assertEquals("feed", WebDialog.lastAction);
        assertEquals(url, WebDialog.lastParameters.getString("link"));

        click(row(nav, 1).findViewById(R.id.feed_item_share));
        clickInShareDialog(nav, "Twitter");
        Intent tweet = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The share URL goes in the tweet text percent-encoded, with ':' as %3A, '/' as %2F and
        // spaces as %20.
        assertEquals("https://twitter.com/intent/tweet?text=Look%20at%20this%20meme!%20" + url.replace(":", "%3A")
                .replace("/", "%2F"), tweet.getDataString());

        click(row(nav, 0).findViewById(R.id.feed_item_share));
        AlertDialog message = (AlertDialog) dialog(nav, "message").getDialog();
        assertTrue(visibleTexts(message.getWindow().getDecorView()).contains("Sorry this meme cannot be shared"));
    }

    @Test
    public void openProfilesAndComments() {
        server.seedMeme(FRIEND_ID, "friend's", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();
        followFromEmptyFeed(nav);
        String mine = server.seedMeme(FB_ID, "mine", "top", "bottom");
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_refresh));
        waitFor("two memes", () -> list(nav).getCount() == 2);
        // User ids are read from the list items, since the profile request must carry them as
        // user_h.
        String myId = ((Meme) list(nav).getItemAtPosition(0)).user.id;
        String friendId = ((Meme) list(nav).getItemAtPosition(1)).user.id;

        // The photo opens the user's own profile, the friend's nickname opens the friend's
        // profile; both switch to the profile tab.
        click(row(nav, 0).findViewById(R.id.feed_item_user_photo));
        waitFor("own profile", () -> myId.equals(last("site/user").get("user_h")));
        assertEquals("profileTab", currentTab(nav));
        clickTab(nav, "Feed");
        click(row(nav, 1).findViewById(R.id.feed_item_nickname));
        waitFor("friend's profile", () -> friendId.equals(last("site/user").get("user_h")));
        assertEquals("profileTab", currentTab(nav));

        clickTab(nav, "Feed");
        click(row(nav, 0).findViewById(R.id.feed_item_comment));
        assertEquals("commentsTab", currentTab(nav));
        View comments = fragment(nav, "commentsTab").getView();
        // Waits for this meme's comments to have loaded, so the text typed next isn't lost to a
        // reload.
        waitFor("meme's comments", () -> mine.equals(last("meme/viewMeme").get("meme_h"))
                && !comments.findViewById(R.id.comments_preloader).isShown());
        ((EditText) comments.findViewById(R.id.comments_send_text)).setText("nice one");
        click(comments.findViewById(R.id.comments_send_button));
        waitFor("comment sent", () -> server.paths().contains("meme/addComment"));
        assertEquals(mine, last("meme/addComment").get("meme_h"));
        // the feed row shows the comment
        clickTab(nav, "Feed");
        waitFor("comments line", () -> row(nav, 0).findViewById(R.id.feed_item_comments).isShown());
        // A non-breaking space joins the commenter's name and the text.
        assertEquals("Me:\u00a0nice one", text(row(nav, 0), R.id.feed_item_comments));
    }

    /** Follows the friend with the follow button of the friends list an empty feed shows. */
    private void followFromEmptyFeed(NavigationActivity nav) {
        View feed = fragment(nav, "feedTab").getView();
        // The friends list only appears inside the empty feed, so the feed must be empty here.
        waitFor("empty feed", () -> feed.findViewById(R.id.feed_empty_content).isShown());
        assertFalse(feed.findViewById(R.id.feed_list).isShown());
        Fragment friends = fragment(nav, "feedTab").getChildFragmentManager().findFragmentByTag("friendsList");
        waitFor("friends", () -> friends.getView() != null
                && withText(friends.getView(), "Follow") != null);
        // Follows the first friend whose button shows "Follow".
        click(withText(friends.getView(), "Follow"));
        waitFor("followed", () -> server.paths().contains("site/subscribe"));
    }

    private static ListView list(NavigationActivity nav) {
        return ((PullToRefreshListView) fragment(nav, "feedTab").getView().findViewById(R.id.feed_list))
                .getRefreshableView();
    }

    /** The shown row of the item at the position, once the list has laid it out. */
    private View row(NavigationActivity nav, int position) {
        ListView list = list(nav);
        // Scrolls only when the position is off screen, then waits until the list has a child for
        // it.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        waitFor("row " + position, () -> list.getChildCount() > position - list.getFirstVisiblePosition()
                && list.getFirstVisiblePosition() <= position);
        // Child index is the position minus the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static Bitmap bitmap(LoaderImageView image) {
        // null until the loader has set a bitmap drawable.
        return image.getImageView().getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getImageView().getDrawable()).getBitmap() : null;
    }

    private void clickInShareDialog(NavigationActivity nav, String network) {
        View share = dialog(nav, "share").getDialog().getWindow().getDecorView();
        click(withText(share, network));
    }

    private int count(String path) {
        // Counts exact path matches across every request recorded so far.
        return (int) server.paths().stream().filter(path::equals).count();
    }

    private Map<String, String> last(String path) {
        // Empty when no request matched, so get returns null and the waitFor checks with equals
        // stay false instead of throwing.
        Map<String, String> found = Map.of();
        for (Map<String, String> r : server.requests()) {
            // Keeps overwriting, so the most recent matching request wins.
            if (path.equals(r.get("path"))) {
                found = r;
            }
        }
        return found;
    }
}
