package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pelderix.android.view.LoaderImageView;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Comment;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.fragment.DynamicAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Trending with search, the meme tab and comments, run as a user runs them: the trending grid opens memes
 * in the meme tab, whose comment button opens the comments tab.
 */
public class TrendingJobsTest extends AppTestBase {

    @Test
    public void trendingLoadsPagesSearchesAndOpensMeme() {
        for (int i = 1; i <= 24; i++) {
            server.seedMeme("100000000000002", "meme " + i, "top", "bottom");
        }
        String cat = server.seedMeme("100000000000002", "A cat", "top", "bottom");
        NavigationActivity nav = loginAsGuest();
        click(((TabWidget) nav.findViewById(android.R.id.tabs)).getChildTabViewAt(2));
        View tab = fragment(nav, "trendingTab").getView();
        GridView grid = grid(nav);

        // Page 1 fills the screen, which asks for page 2 at once; page 3 waits for a scroll to the end
        waitFor("pages 1 and 2", () -> grid.getCount() == 20);
        assertEquals("[1, 2]", explore("page").toString());
        grid.setSelection(19);
        waitFor("page 3", () -> grid.getCount() == 25);
        grid.setSelection(24);
        idle();
        assertEquals("[1, 2, 3]", explore("page").toString());

        // The keyboard's search action sends the keyword; the same one in another case sends nothing
        EditText keyword = tab.findViewById(R.id.trending_keyword);
        keyword.setText("cat");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search", () -> grid.getCount() == 1);
        keyword.setText("CAT");
        click(tab.findViewById(R.id.trending_search));
        waitFor("no search", () -> !tab.findViewById(R.id.trending_preloader).isShown());
        assertEquals("[null, null, null, cat]", explore("search").toString());
        // Refresh reloads page 1 with the typed keyword
        click(tab.findViewById(R.id.trending_refresh));
        waitFor("refresh", () -> explore("search").size() == 5);
        assertEquals("CAT", explore("search").get(4));
        assertEquals("[1, 2, 3, 1, 1]", explore("page").toString());

        // Tapping a meme opens it in the meme tab
        openFromTrending(nav, "A cat");
        assertEquals("memeTab", ((TabHost) nav.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(cat, server.requests().get(server.requests().size() - 1).get("meme_h"));
    }

    @Test
    public void memeTabShowsMemeAndItsActionsWork() {
        String hers = server.seedMeme("100000000000002", "Her meme", "top", "bottom");
        server.seedMeme("100000000000001", "My meme", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();
        View tab = openFromTrending(nav, "Her meme");

        assertEquals("user1", text(tab, R.id.meme_details_nickname));
        assertFalse(tab.findViewById(R.id.meme_details_remove).isShown());
        assertFalse(tab.findViewById(R.id.meme_details_liked_users).isShown());
        LoaderImageView image = tab.findViewById(R.id.meme_details_meme_image);
        waitFor("image", () -> image.getImageView().getDrawable() != null);

        // Like and unlike
        click(tab.findViewById(R.id.meme_details_like));
        waitFor("liked", () -> text(tab, R.id.meme_details_like).equals("Unlike"));
        assertEquals("Me", text(tab, R.id.meme_details_liked_users));
        click(tab.findViewById(R.id.meme_details_like));
        waitFor("unliked", () -> text(tab, R.id.meme_details_like).equals("Like"));
        assertFalse(tab.findViewById(R.id.meme_details_liked_users).isShown());

        // Follow and unfollow the author
        click(tab.findViewById(R.id.meme_details_follow));
        waitFor("followed", () -> text(tab, R.id.meme_details_follow).equals("Unfollow"));
        click(tab.findViewById(R.id.meme_details_follow));
        waitFor("unfollowed", () -> text(tab, R.id.meme_details_follow).equals("Follow"));
        List<String> paths = server.paths();
        assertEquals(Arrays.asList("meme/addLike", "meme/deleteLike", "site/subscribe", "site/unsubscribe"),
                paths.subList(paths.size() - 4, paths.size()));
        String author = server.requests().get(paths.size() - 1).get("user_h");
        assertEquals(hers, server.requests().get(paths.size() - 4).get("meme_h"));

        // The author opens their profile
        click(tab.findViewById(R.id.meme_details_nickname));
        waitFor("profile", () -> server.requests().stream()
                .anyMatch(r -> r.get("path").equals("site/user") && author.equals(r.get("user_h"))));
        assertEquals("profileTab", ((TabHost) nav.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals("user1", text(fragment(nav, "profileTab").getView(), R.id.profile_info_name));

        // One's own meme can be removed; the tab returns to trending, which reloads without it
        View own = openFromTrending(nav, "My meme");
        assertFalse(own.findViewById(R.id.meme_details_follow).isShown());
        click(own.findViewById(R.id.meme_details_remove));
        AlertDialog confirm = (AlertDialog) dialog(nav, "confirm").getDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("back on trending", () -> "trendingTab".equals(
                ((TabHost) nav.findViewById(android.R.id.tabhost)).getCurrentTabTag()));
        GridView grid = grid(nav);
        waitFor("trending reloaded", () -> grid.getCount() == 1);
        assertTrue(server.paths().contains("meme/deleteMeme"));
    }

    @Test
    public void commentsAreSentInOrderAndShown() {
        String hers = server.seedMeme("100000000000002", "Her meme", "top", "bottom");
        String other = server.seedMeme("100000000000002", "Other meme", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();
        click(openFromTrending(nav, "Her meme").findViewById(R.id.meme_details_comment));
        View tab = fragment(nav, "commentsTab").getView();
        ListView list = tab.findViewById(R.id.comments_list);
        EditText text = tab.findViewById(R.id.comments_send_text);
        View send = tab.findViewById(R.id.comments_send_button);
        waitFor("comments loaded", () -> !tab.findViewById(R.id.comments_preloader).isShown());

        // An empty text sends nothing; comments typed while one is sending show at once, pending, in order
        click(send);
        for (String comment : new String[] {"first", "second", "third"}) {
            text.setText(comment);
            send.performClick();
        }
        assertEquals("[first null, second null, third null]", comments(list));
        waitFor("sent", () -> comments(list).equals("[first, second, third]"));
        List<Map<String, String>> sent = server.requests().stream()
                .filter(r -> r.get("path").equals("meme/addComment")).collect(Collectors.toList());
        assertEquals("[first, second, third]", sent.stream().map(r -> r.get("content")).collect(Collectors.toList()).toString());

        // A send the server refuses offers the retry dialog, whose Retry sends it again; a comment
        // sent meanwhile waits for it
        text.setText("  ");
        click(send);
        ((AlertDialog) dialog(nav, "retryTask").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        text.setText("While retrying");
        send.performClick();
        waitFor("sent again", () -> server.paths().stream().filter("meme/addComment"::equals).count() == 5);
        AlertDialog retry = (AlertDialog) dialog(nav, "retryTask").getDialog();
        assertTrue(retry.isShowing());
        // ... as does one sent while the dialog shows
        text.setText("While refused");
        click(send);
        assertEquals(5, server.paths().stream().filter("meme/addComment"::equals).count());

        // Close gives the refused comment up: its row goes, and the waiting comments are sent once
        click(retry.getButton(AlertDialog.BUTTON_NEGATIVE));
        waitFor("sent after the refusal", () -> comments(list).equals("[first, second, third, While retrying, While refused]"));
        assertEquals(7, server.paths().stream().filter("meme/addComment"::equals).count());

        // Back on the meme tab, the meme shows the comments
        nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        View meme = fragment(nav, "memeTab").getView();
        waitFor("comments on the meme", () -> text(meme, R.id.meme_details_comments).contains("third"));
        assertTrue(text(meme, R.id.meme_details_comments).contains("Me:\u00a0first"));

        // Comments still queued when another meme's comments open go to the meme they were written for
        click(meme.findViewById(R.id.meme_details_comment));
        View again = fragment(nav, "commentsTab").getView();
        waitFor("comments loaded", () -> !again.findViewById(R.id.comments_preloader).isShown());
        for (String comment : new String[] {"late 1", "late 2"}) {
            ((EditText) again.findViewById(R.id.comments_send_text)).setText(comment);
            again.findViewById(R.id.comments_send_button).performClick();
        }
        nav.activateTabWithAction("commentsTab", DynamicAction.ACTION_OPEN_COMMENTS, other);
        waitFor("sent late", () -> server.paths().stream().filter("meme/addComment"::equals).count() == 9
                && !again.findViewById(R.id.comments_preloader).isShown());
        assertEquals(Arrays.asList(hers, hers), server.requests().stream().filter(r -> r.get("path").equals("meme/addComment"))
                .skip(7).map(r -> r.get("meme_h")).collect(Collectors.toList()));
        assertEquals("[]", comments(again.findViewById(R.id.comments_list)));

        // A comment whose send ends after the device turned still tells the other tabs, without a crash
        ((EditText) again.findViewById(R.id.comments_send_text)).setText("turning");
        again.findViewById(R.id.comments_send_button).performClick();
        NavigationActivity turned = recreate(nav);
        waitFor("sent while turning", () -> server.paths().stream().filter("meme/addComment"::equals).count() == 10);
        idle();
        assertEquals("commentsTab", currentTab(turned));
    }

    /** The texts of the list's comments, each followed by " null" while it is pending. */
    private static String comments(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Comment comment = (Comment) list.getItemAtPosition(i);
            texts.add(comment.text + (comment.id == null ? " null" : ""));
        }
        return texts.toString();
    }

    /** Opens the trending tab and taps the meme with the title there; returns the meme tab's view once shown. */
    private View openFromTrending(NavigationActivity nav, String title) {
        click(((TabWidget) nav.findViewById(android.R.id.tabs)).getChildTabViewAt(2));
        GridView grid = grid(nav);
        waitFor("trending", () -> grid.getChildCount() > 0);
        int position = 0;
        while (!((Meme) grid.getItemAtPosition(position)).title.equals(title)) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
        View tab = fragment(nav, "memeTab").getView();
        waitFor("meme shown", () -> text(tab, R.id.meme_details_title).equals(title));
        return tab;
    }

    private GridView grid(NavigationActivity nav) {
        return ((PullToRefreshGridView) fragment(nav, "trendingTab").getView().findViewById(R.id.trending_list))
                .getRefreshableView();
    }

    private List<String> explore(String param) {
        return server.requests().stream().filter(r -> r.get("path").equals("site/explore"))
                .map(r -> r.get(param)).collect(Collectors.toList());
    }
}
