/*
 * Runs the login flows end to end against the stub web server: a guest login through a server
 * outage and a retry, a first Facebook login that passes through the friends screen, a returning
 * login whose session either opens or does not, and exit from the user's own profile. Each test
 * clicks views found by text or id, follows each started activity with next(), and checks both the
 * screen and the requests the server recorded. restartApp clears two static fields to imitate a
 * new process. signUp creates other accounts directly on the server before the app logs in.
 */
package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.zalvito.memegram.activity.FriendsActivity;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubWebServer;

/** Logging in and out as a user does: guest, Facebook (first and next login), returning login, exit. */
public class LoginJobsTest extends AppTestBase {

    /**
     * The tests find these buttons by their text, so the strings must match what the login screen
     * shows.
     */
    private static final String GUEST = "Look around as a guest";
    private static final String FACEBOOK = "Log in with Facebook";

    @Test
    public void guestLoginOpensFeedAndShowsErrorWhenServerIsDown() throws Exception {
        LoginActivity login = launchLogin();
        View root = login.getWindow().getDecorView();
        // With the server down, guest login fails with the connection error dialog and the login
        // screen stays open.
        server.stop();
        click(withText(root, GUEST));
        AlertDialog error = (AlertDialog) dialog(login, "error").getDialog();
        assertEquals("The connection is too slow or was lost. Please try again.", shadowOf(error).getMessage().toString());
        assertEquals("buttons back", View.GONE, login.findViewById(R.id.login_preloader).getVisibility());
        assertFalse(login.isFinishing());

        // The server comes back on its default port before the dialog is dismissed and guest login
        // is tried again.
        server = StubWebServer.start(StubWebServer.DEFAULT_PORT);
        click(error.getButton(DialogInterface.BUTTON_POSITIVE));
        click(withText(root, GUEST));
        waitFor("guest login", login::isFinishing);
        // Requests are recorded in order: index 0 is the login, and index 1, the first request
        // after it, must carry the stored session code.
        Map<String, String> request = server.requests().get(0);
        assertEquals("site/login", request.get("path"));
        assertEquals("guest", request.get("service"));
        NavigationActivity nav = next(login, NavigationActivity.class);
        assertEquals("feedTab", currentTab(nav));
        waitFor("feed request", () -> server.paths().contains("site/wall"));
        String code = PropertiesService.getSessionCode();
        assertNotNull(code);
        assertEquals(code, server.requests().get(1).get("sessioncode"));
    }

    @Test
    public void firstFacebookLoginShowsFriendsThenNextLoginGoesStraightOn() throws Exception {
        // Other accounts are created first, so the friends screen has users to list and one user
        // to leave out.
        signUp("100000000000003", "Bob Jones");
        signUp("100000000000002", "Anna Smith");
        signUp("100000000000009", "Zoe Stranger"); // no Facebook friend of the account
        LoginActivity login = launchLogin();
        click(withText(login.getWindow().getDecorView(), FACEBOOK));
        waitFor("facebook login", login::isFinishing);
        Map<String, String> request = server.requests().get(server.requests().size() - 1);
        assertEquals("site/login", request.get("path"));
        assertEquals("facebook", request.get("service"));
        // The app logs in as account 100000000000001, whose friends on the list are Anna and Bob
        // but not Zoe.
        assertEquals("100000000000001", request.get("fb_id"));
        assertEquals("stand-in-access-token", request.get("access_token"));

        FriendsActivity friends = next(login, FriendsActivity.class);
        View root = friends.getWindow().getDecorView();
        waitFor("friends", () -> withText(root, "Anna Smith") != null);
        // the account's Facebook friends alone, sorted by name, with a letter shortcut each
        assertEquals(Arrays.asList("Follow your friends", "Anna Smith", "Follow", "Bob Jones", "Follow",
                "A", "B", "Start"), visibleTexts(root));
        // Tapping a letter shortcut selects it.
        click(withText(root, "B"));
        assertTrue(withText(root, "B").isSelected());
        click(withText(root, "Follow"));
        // The button turns into Unfollow only after the subscribe request, which is the last path
        // the server recorded.
        waitFor("follow", () -> withText(root, "Unfollow") != null);
        assertEquals("site/subscribe", server.paths().get(server.paths().size() - 1));
        click(withText(root, "Unfollow"));
        waitFor("unfollow", () -> server.paths().contains("site/unsubscribe"));
        // After the unsubscribe request, the button goes back to Follow.
        waitFor("follow again", () -> withText(root, "Unfollow") == null);

        click(withText(root, "Start"));
        NavigationActivity nav = next(friends, NavigationActivity.class);
        assertTrue(friends.isFinishing());

        // the next Facebook login of the account, after logging out
        click(nav.findViewById(R.id.feed_profile));
        click(nav.findViewById(R.id.profile_info_exit));
        login = next(nav, LoginActivity.class);
        click(withText(login.getWindow().getDecorView(), FACEBOOK));
        waitFor("second facebook login", login::isFinishing);
        // This time the login leads straight to NavigationActivity, without the friends screen.
        next(login, NavigationActivity.class);
    }

    @Test
    public void returningLoginGoesOnWhenSessionOpensAndShowsButtonsWhenNot() throws Exception {
        loginWithFacebook();
        // With the static session and web service cleared, the next launch has to open the session
        // on its own and move on.
        restartApp();
        LoginActivity login = launchLogin();
        waitFor("session opened", login::isFinishing);
        next(login, NavigationActivity.class);

        // a session that does not open: the account's token is gone
        File account = File.createTempFile("facebook-account", ".properties");
        // The facebook.account property points the login at this file for the rest of the try
        // block.
        Files.write(account.toPath(), "id=100000000000001\nname=Test User\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("facebook.account", account.getPath());
        try {
            restartApp();
            login = launchLogin();
            // While the session is trying to open, the preloader shows and the stored session code
            // is still there.
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_preloader).getVisibility());
            assertNotNull(PropertiesService.getSessionCode());
            // After 2000 ms of main-looper time the attempt has given up: the buttons return, the
            // session code is cleared and no activity is started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(View.GONE, login.findViewById(R.id.login_preloader).getVisibility());
            assertNull(PropertiesService.getSessionCode());
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // Cleared in the finally block, so later tests use the default account again.
            System.clearProperty("facebook.account");
            account.delete();
        }
    }

    @Test
    public void exitOnOwnProfileEndsSessionAndReturnsToLogin() {
        NavigationActivity nav = loginWithFacebook();
        click(nav.findViewById(R.id.feed_profile));
        assertEquals("profileTab", currentTab(nav));
        click(nav.findViewById(R.id.profile_info_exit));
        assertTrue(nav.isFinishing());
        assertNull(PropertiesService.getSessionCode());
        // Exit closes the Facebook session as well as clearing the app's session code.
        assertTrue(Session.getActiveSession().isClosed());
        LoginActivity login = next(nav, LoginActivity.class);
        assertFalse(login.isFinishing());
        assertNotNull(withText(login.getWindow().getDecorView(), FACEBOOK));
    }

    /** The app is started anew: its process-wide state is gone, its stored preferences stay. */
    private static void restartApp() throws Exception {
        // Each row names a class and one of its static fields; setAccessible allows the field to
        // be written whatever its access, and setting it to null clears it.
        for (Object[] f : new Object[][] {{Session.class, "activeSession"}, {WebService.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Another user signs in with Facebook on their own device and sets a nickname. */
    private void signUp(String fbId, String nickname) throws Exception {
        // Logs in as that user directly on the server, bypassing the app, and reads the session
        // code from the reply.
        String code = new JSONObject(post("site/login", "service=facebook&access_token=t&fb_id=" + fbId))
                .getJSONObject("session").getString("code");
        // Spaces become + as form encoding requires, so the nickname arrives as written.
        post("site/profile", "sessioncode=" + code + "&nickname=" + nickname.replace(' ', '+'));
    }
}
