/*
 * Signs in with one own meme seeded, walks from the feed to the profile, meme and comments tabs,
 * jumps from comments back to the profile and the meme, then presses back three times and reads
 * the tab tag after each press. The jump from comments to the profile cuts the tab history, so
 * back goes meme, profile, feed and never returns to comments. On the feed tab the first back only
 * shows an exit toast, and the second finishes the activity.
 */
package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.pelderix.android.view.LoaderImageView;
import com.zalvito.memegram.activity.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Moving among the tabs and back through them. */
public class NavigationJobsTest extends AppTestBase {

    @Test
    public void backReturnsThroughProfileMemeAndCommentsTabsThenLeaves() {
        server.seedMeme("100000000000001", "Mine", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();
        TabHost tabs = (TabHost) nav.findViewById(android.R.id.tabhost);

        click(nav.findViewById(R.id.feed_profile));
        // The own memes load asynchronously, so firstMemeIcon returns null until the profile list
        // has a shown thumbnail.
        waitFor("own memes", () -> firstMemeIcon(nav.findViewById(R.id.profile_info_meme_list)) != null);
        click(firstMemeIcon(nav.findViewById(R.id.profile_info_meme_list)));
        assertEquals("memeTab", tabs.getCurrentTabTag());
        waitFor("meme", () -> "Mine".equals(text(nav.findViewById(android.R.id.tabcontent), R.id.meme_details_title)));
        click(nav.findViewById(R.id.meme_details_comment));
        assertEquals("commentsTab", tabs.getCurrentTabTag());
        // from the comments tab to the own profile and on to the meme again: the history is cut back
        click(nav.findViewById(R.id.comments_profile));
        assertEquals("profileTab", tabs.getCurrentTabTag());
        click(firstMemeIcon(nav.findViewById(R.id.profile_info_meme_list)));
        assertEquals("memeTab", tabs.getCurrentTabTag());

        back(nav);
        assertEquals("profileTab", tabs.getCurrentTabTag());
        // No exit toast has appeared at this point; it only comes once back reaches the feed tab.
        assertNull(ShadowToast.getTextOfLatestToast());
        back(nav);
        assertEquals("feedTab", tabs.getCurrentTabTag());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(nav.isFinishing());
        back(nav);
        assertTrue(nav.isFinishing());
    }

    /**
     * Depth-first search that returns the first shown LoaderImageView with id 1, or null. isShown
     * also needs every ancestor to be visible, so thumbnails on hidden tabs are skipped.
     */
    private static View firstMemeIcon(View view) {
        if (view instanceof LoaderImageView && view.getId() == 1 && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstMemeIcon(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
