package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelderix.android.view.LoaderImageView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvito.memegram.activity.NavigationActivity;

import org.junit.Test;

/**
 * The profile tab, the follow lists, the nickname editor and the invitations, run as a user signed in
 * through the Facebook stand-in runs them.
 */
public class ProfileJobsTest extends AppTestBase {

    private static final String ME = "100000000000001";
    private static final String ANNA = "100000000000002";

    @Test
    public void profileShowsOwnAndFollowsAnother() {
        for (int i = 1; i <= 4; i++) {
            server.seedMeme(ME, "mine " + i, "top", "bottom");
        }
        server.seedMeme(ANNA, "annas", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();

        // Anna's profile, opened from her meme in trending, follows her and tells the feed
        click((View) withText(nav.findViewById(android.R.id.tabs), "Trending").getParent());
        GridView grid = ((PullToRefreshGridView) fragment(nav, "trendingTab").getView()
                .findViewById(R.id.trending_list)).getRefreshableView();
        waitFor("trending", () -> grid.getCount() == 5);
        tapItem(grid, 0);
        View meme = fragment(nav, "memeTab").getView();
        waitFor("meme", () -> "user2".equals(text(meme, R.id.meme_details_nickname)));
        click(meme.findViewById(R.id.meme_details_nickname));
        View anna = profile(nav, "user2");
        assertEquals("Follow", text(anna, R.id.profile_info_follow));
        click(anna.findViewById(R.id.profile_info_follow));
        waitFor("followed", () -> "Unfollow".equals(text(profile(nav, "user2"), R.id.profile_info_follow)));
        assertTrue(server.paths().contains("site/subscribe"));
        click((View) withText(nav.findViewById(android.R.id.tabs), "Feed").getParent());
        waitFor("feed with Anna's meme", () -> withText(fragment(nav, "feedTab").getView(), "annas") != null);

        // one's own profile: counts, and the memes grid three to a row
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        View own = profile(nav, "user1");
        waitFor("counts", () -> "4".equals(text(own, R.id.profile_memes_count)));
        assertEquals("0", text(own, R.id.profile_followers_count));
        assertEquals("1", text(own, R.id.profile_following_count));
        ListView rows = own.findViewById(R.id.profile_info_meme_list);
        assertEquals(1 + 2, rows.getCount());
        ViewGroup row = (ViewGroup) rows.getChildAt(1);
        assertEquals(3, row.getChildCount());
        waitFor("photo and grid images", () -> hasImage(own.findViewById(R.id.profile_info_user_photo)) && hasImage(row.getChildAt(2)));
        click(row.getChildAt(2));
        waitFor("grid meme opened", () -> "mine 2".equals(text(fragment(nav, "memeTab").getView(), R.id.meme_details_title)));
    }

    /** The profile shown on the profile tab, once it shows the user's details. */
    private View profile(NavigationActivity nav, String nickname) {
        waitFor("profile of " + nickname, () -> fragment(nav, "profileInfo") != null
                && fragment(nav, "profileInfo").getView() != null
                && nickname.equals(text(fragment(nav, "profileInfo").getView(), R.id.profile_info_name))
                && text(fragment(nav, "profileInfo").getView(), R.id.profile_memes_count).length() > 0);
        return fragment(nav, "profileInfo").getView();
    }

    private static boolean hasImage(View view) {
        Drawable image = ((LoaderImageView) view).getImageView().getDrawable();
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null;
    }

    private void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }
}
