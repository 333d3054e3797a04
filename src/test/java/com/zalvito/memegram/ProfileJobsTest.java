/*
 * Drives the profile side of the signed-in app against the seeded test server, then checks the
 * screen texts and the request paths and parameters the server recorded. The helpers wait for
 * screens rather than assume them: profile waits for the profile fragment to show a given nickname
 * and a filled meme count, and shown waits for a fragment class to fill the profile content area.
 * closeDialog waits for the latest dialog's message before it presses the first button.
 * annaFollows logs in as the second user over HTTP, outside the app's own session. The
 * facebook.account property that one test sets is cleared after every test.
 */
package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.Session;
import com.pelderix.android.view.LoaderImageView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.fragment.InviteEmailFragment;
import com.zalvito.memegram.fragment.InviteFacebookFragment;
import com.zalvito.memegram.fragment.ProfileEditFragment;
import com.zalvito.memegram.fragment.UserFollowersFragment;
import com.zalvito.memegram.fragment.UserFollowingFragment;
import com.zalvito.memegram.fragment.UserMemesFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile tab, the follow lists, the nickname editor and the invitations, run as a user signed in
 * through the Facebook stand-in runs them.
 */
public class ProfileJobsTest extends AppTestBase {

    /**
     * The id the Facebook login signs in as; the invitations assertion expects each invite to come
     * from this id.
     */
    private static final String ME = "100000000000001";
    /**
     * A second user, whose seeded memes show the nickname "user2" in the app.
     */
    private static final String ANNA = "100000000000002";

    @Test
    public void profileShowsOwnAndFollowsAnother() {
        // Four own memes give a meme count of "4" and, at three per row, two grid rows: 3 + 1.
        for (int i = 1; i <= 4; i++) {
            server.seedMeme(ME, "mine " + i, "top", "bottom");
        }
        server.seedMeme(ANNA, "annas", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();

        // Anna's profile, opened from her meme in trending, follows her and tells the feed
        click((View) withText(nav.findViewById(android.R.id.tabs), "Trending").getParent());
        GridView grid = ((PullToRefreshGridView) fragment(nav, "trendingTab").getView()
                .findViewById(R.id.trending_list)).getRefreshableView();
        // 5 is the four own memes plus the one seeded for ANNA.
        waitFor("trending", () -> grid.getCount() == 5);
        // Position 0 is ANNA's meme, which the wait for the "user2" nickname below confirms.
        tapItem(grid, 0);
        View meme = fragment(nav, "memeTab").getView();
        waitFor("meme", () -> "user2".equals(text(meme, R.id.meme_details_nickname)));
        click(meme.findViewById(R.id.meme_details_nickname));
        View anna = profile(nav, "user2");
        assertEquals("Follow", text(anna, R.id.profile_info_follow));
        click(anna.findViewById(R.id.profile_info_follow));
        waitFor("followed", () -> "Unfollow".equals(text(profile(nav, "user2"), R.id.profile_info_follow)));
        // The follow button has to reach the server as a subscribe request, not only flip its
        // label.
        assertTrue(server.paths().contains("site/subscribe"));
        click((View) withText(nav.findViewById(android.R.id.tabs), "Feed").getParent());
        // After the follow, the feed includes memes by the followed user.
        waitFor("feed with Anna's meme", () -> withText(fragment(nav, "feedTab").getView(), "annas") != null);

        // one's own profile: counts, and the memes grid three to a row
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        View own = profile(nav, "user1");
        waitFor("counts", () -> "4".equals(text(own, R.id.profile_memes_count)));
        // The follow above counts as following 1; nobody follows this user yet, so followers is 0.
        assertEquals("0", text(own, R.id.profile_followers_count));
        assertEquals("1", text(own, R.id.profile_following_count));
        ListView rows = own.findViewById(R.id.profile_info_meme_list);
        // 4 memes at 3 per row need ceil(4 / 3) = 2 rows, plus one header row.
        assertEquals(1 + 2, rows.getCount()); // the header and two rows
        // Child 0 is the header, so child 1 is the first grid row and its child 2 is the third
        // cell.
        ViewGroup row = (ViewGroup) rows.getChildAt(1);
        assertEquals(3, row.getChildCount());
        waitFor("photo and grid images", () -> hasImage(own.findViewById(R.id.profile_info_user_photo)) && hasImage(row.getChildAt(2)));
        assertTrue(((LoaderImageView) row.getChildAt(2)).getImageView().isShown());
        click(row.getChildAt(2));
        // The third cell opens "mine 2", so the grid puts the latest seeded first: 4, 3, 2 in the
        // first row.
        waitFor("grid meme opened", () -> "mine 2".equals(text(fragment(nav, "memeTab").getView(), R.id.meme_details_title)));
    }

    @Test
    public void indicatorsOpenListsWhoseButtonsFollow() throws Exception {
        server.seedMeme(ME, "mine 1", "top", "bottom");
        server.seedMeme(ME, "mine 2", "top", "bottom");
        NavigationActivity nav = loginWithFacebook();
        // The follow is made directly on the server before the profile opens, so the followers
        // count reads 1 on first load.
        annaFollows(App.getCurrentUser().id);
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        View own = profile(nav, "user1");
        assertEquals("1", text(own, R.id.profile_followers_count));

        click(own.findViewById(R.id.profile_indicator_memes));
        View memes = shown(nav, UserMemesFragment.class);
        assertEquals(Arrays.asList("Back", "My memes", "mine 2", "moments ago", "0"), visibleTexts(memes));
        assertEquals(2, ((ListView) memes.findViewById(R.id.user_memes_list)).getCount());
        // Leaves the memes list and returns to the profile, where the next indicator is clicked.
        click(memes.findViewById(R.id.user_memes_profile));

        // following back from the followers list; the profile counts it when back
        click(profile(nav, "user1").findViewById(R.id.profile_indicator_followers));
        View followers = shown(nav, UserFollowersFragment.class);
        assertEquals(Arrays.asList("Back", "My followers", "user2", "Follow"), visibleTexts(followers));
        click(withText(followers, "Follow"));
        waitFor("followed", () -> withText(followers, "Unfollow") != null);
        // Back is sent as a key down followed by a key up through the activity, which leaves the
        // followers list.
        nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The follow-back made inside the list only shows on the profile once it reloads, as
        // following 1.
        waitFor("following counted", () -> "1".equals(text(profile(nav, "user1"), R.id.profile_following_count)));

        click(profile(nav, "user1").findViewById(R.id.profile_indicator_following));
        View following = shown(nav, UserFollowingFragment.class);
        assertEquals(Arrays.asList("Back", "People I follow", "user2", "Unfollow"), visibleTexts(following));
        click(withText(following, "Unfollow"));
        waitFor("unfollowed", () -> withText(following, "Follow") != null);
        // Anna's, then the two of the lists
        assertEquals(Arrays.asList("site/subscribe", "site/subscribe", "site/unsubscribe"),
                server.paths().stream().filter(path -> path.contains("subscribe")).collect(Collectors.toList()));
    }

    @Test
    public void editedNicknameIsSavedAndShown() {
        NavigationActivity nav = loginWithFacebook();
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        click(profile(nav, "user1").findViewById(R.id.profile_info_edit));
        View edit = shown(nav, ProfileEditFragment.class);
        EditText name = edit.findViewById(R.id.profile_edit_name);
        assertEquals("user1", name.getText().toString());
        name.setText("Meme Lord");
        click(edit.findViewById(R.id.profile_edit_save));
        // The profile helper acts as the check here: it waits until the name field reads the saved
        // nickname.
        profile(nav, "Meme Lord");
        assertEquals("Your profile has been saved.", ShadowToast.getTextOfLatestToast());
        // The saved nickname must reach the server in a profile request, not only appear on
        // screen.
        assertTrue(server.requests().stream().anyMatch(r -> r.get("path").equals("site/profile") && r.get("nickname").equals("Meme Lord")));
    }

    @Test
    public void inviteByEmailSendsOnlyValidAddresses() {
        NavigationActivity nav = loginWithFacebook();
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        click(profile(nav, "user1").findViewById(R.id.profile_info_invite_email));
        View invite = shown(nav, InviteEmailFragment.class);
        EditText addresses = invite.findViewById(R.id.invite_email_addresses);
        // Sending with the field empty gives the first dialog and sends nothing.
        click(invite.findViewById(R.id.invite_email_send));
        closeDialog("Please enter at least one email address.");
        // One invalid address, here "bob@", rejects the whole batch; the check below confirms no
        // invite request was made.
        addresses.setText("ann@example.org, bob@");
        click(invite.findViewById(R.id.invite_email_send));
        closeDialog("Please check the email addresses, one of them is not valid.");
        assertFalse(server.paths().contains("site/inviteByEmail"));

        // Commas, semicolons, newlines and extra spaces all separate addresses, so this text
        // yields four invitations in the order typed.
        addresses.setText("ann@example.org, bob@example.org;cy@example.org\n dee@example.org");
        ((EditText) invite.findViewById(R.id.invite_email_message)).setText("Join us");
        click(invite.findViewById(R.id.invite_email_send));
        closeDialog("Your invitation has been sent.");
        assertEquals(Arrays.asList(ME + " -> ann@example.org", ME + " -> bob@example.org", ME + " -> cy@example.org",
                ME + " -> dee@example.org"), server.invitations());
        // The last request recorded carries the typed message.
        assertEquals("Join us", server.requests().get(server.requests().size() - 1).get("message"));
    }

    @Test
    public void inviteFacebookFriendsListsThemAndInvitesTheTickedOnes() throws Exception {
        server.seedMeme(ANNA, "annas", "top", "bottom");
        // the stand-in's account with its friends out of order, one name in lower case
        Path account = Files.createTempFile("account", ".properties");
        Files.write(account, Arrays.asList("id=" + ME, "name=Test User", "token=t",
                "friends=100000000000004:Carla Diaz,100000000000002:Anna Smith:anna.smith,100000000000003:bob Jones"));
        // Points the Facebook login at the temporary account file; it is set before
        // loginWithFacebook, and restoreAccount clears it afterwards.
        System.setProperty("facebook.account", account.toString());
        NavigationActivity nav = loginWithFacebook();
        click(fragment(nav, "feedTab").getView().findViewById(R.id.feed_profile));
        // The nickname is read from the current user rather than fixed, because this account file
        // differs from the other tests' account.
        String me = App.getCurrentUser().nickName;
        click(profile(nav, me).findViewById(R.id.profile_info_invite_facebook));
        View invite = shown(nav, InviteFacebookFragment.class);
        waitFor("friends", () -> invite.findViewById(R.id.invite_facebook_friends).isShown());
        // sorted by name, letter shortcuts; the app user Anna gets a follow button, the others a checkbox
        assertEquals(Arrays.asList("Back", "Invite friends", "anna.smith", "Anna Smith", "Follow", "bob Jones", "Invite", "Carla Diaz", "Invite",
                "A", "B", "C", "Invite"),
                visibleTexts(invite));
        click(withText(invite, "Follow"));
        waitFor("followed", () -> withText(invite, "Unfollow") != null);
        assertTrue(server.paths().contains("site/subscribe"));

        // Inviting with nothing ticked gives a dialog and invites nobody.
        click(invite.findViewById(R.id.invite_facebook_friends));
        closeDialog("Please select the friends you want to invite.");
        ListView list = invite.findViewById(R.id.invite_facebook_list);
        // Ticks the checkbox in the list's third child row, so one friend is selected for the next
        // invite.
        click(list.getChildAt(2).findViewById(R.id.invite_facebook_item_select));
        click(invite.findViewById(R.id.invite_facebook_friends));
        profile(nav, me); // the dialog completed and the screen closed

        // A Facebook friends request that fails, here as the session closes, says so and closes the screen
        profile(nav, me).findViewById(R.id.profile_info_invite_facebook).performClick();
        // asked turns true once the InviteFacebookFragment is added and holds a loader with id
        // 101. The loop breaks at the first check after that where this no longer holds, and it
        // fails after 15 seconds.
        boolean asked = false;
        long end = System.currentTimeMillis() + 15000;
        while (true) { // a task at a time, until the app's friends loader has delivered and Facebook is asked
            assertTrue("timed out waiting for the friends loader", System.currentTimeMillis() < end);
            Fragment shown = nav.getSupportFragmentManager().findFragmentById(R.id.profile_fragment_content);
            boolean loading = shown instanceof InviteFacebookFragment && shown.isAdded() && shown.getLoaderManager().getLoader(101) != null;
            if (asked && !loading) {
                break;
            }
            asked |= loading;
            // When the looper is idle, a 5 ms sleep lets background work post its results;
            // otherwise exactly one task runs.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Closing the session now makes the pending Facebook friends request fail with the message
        // that closeDialog expects.
        Session.getActiveSession().close();
        closeDialog("An active access token must be used to query information about the current user.");
        profile(nav, me);
    }

    @After
    public void restoreAccount() {
        System.clearProperty("facebook.account");
    }

    /** Reads the dialog shown last, once it shows the message, and closes it with its button. */
    private void closeDialog(String message) {
        waitFor("dialog " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }

    /** The view of the fragment of that class shown in the profile tab, once it is there. */
    private View shown(NavigationActivity nav, Class<?> type) {
        // Waits for the class instead of any fragment, because the profile content area changes
        // its fragment on each navigation.
        waitFor(type.getSimpleName(), () -> type.isInstance(nav.getSupportFragmentManager().findFragmentById(R.id.profile_fragment_content)));
        return nav.getSupportFragmentManager().findFragmentById(R.id.profile_fragment_content).getView();
    }

    /** Anna, signed in on her own, follows the user. */
    private void annaFollows(String userId) throws Exception {
        // Logs in directly as ANNA and takes the session code from the JSON reply. The subscribe
        // request then uses that code, so the app's own session is untouched.
        String login = post("site/login", "service=facebook&access_token=t&fb_id=" + ANNA);
        post("site/subscribe", "user_h=" + userId + "&sessioncode=" + new JSONObject(login).getJSONObject("session").getString("code"));
    }

    /** The profile shown on the profile tab, once it shows the user's details. */
    private View profile(NavigationActivity nav, String nickname) {
        // Also requires a non-empty meme count. This way a profile view that shows the name before
        // its details have loaded does not match.
        waitFor("profile of " + nickname, () -> fragment(nav, "profileInfo") != null
                && fragment(nav, "profileInfo").getView() != null
                && nickname.equals(text(fragment(nav, "profileInfo").getView(), R.id.profile_info_name))
                && text(fragment(nav, "profileInfo").getView(), R.id.profile_memes_count).length() > 0);
        return fragment(nav, "profileInfo").getView();
    }

    /**
     * True only for a BitmapDrawable with a non-null bitmap; an empty image view or any other
     * drawable type reads as not loaded.
     */
    private static boolean hasImage(View view) {
        Drawable image = ((LoaderImageView) view).getImageView().getDrawable();
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null;
    }

    /**
     * Builds a fresh item view from the adapter at the position, passes it with the item id to
     * performItemClick, then runs pending work through idle.
     */
    private void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }
}
