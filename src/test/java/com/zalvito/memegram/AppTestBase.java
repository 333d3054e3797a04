package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.Session;
import com.pelderix.android.service.ImageRequestService;
import com.zalvito.memegram.activity.FriendsActivity;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.service.PropertiesService;
import com.zalvito.memegram.service.WebService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubWebServer;

/**
 * Runs the app under Robolectric against the server replacement on loopback (the app's webservice_url),
 * starting each test from the launcher activity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubWebServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubWebServer.start(StubWebServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        server.stop();
        // The app keeps these in static fields, which outlive Robolectric's application of one test
        ImageRequestService.destroy();
        setStatic(WebService.class, "instance", null);
        setStatic(PropertiesService.class, "preferences", null);
        setStatic(Session.class, "activeSession", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches the activity the started intent names, as the system would. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected LoginActivity launchLogin() {
        Intent intent = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalvito.memegram");
        assertNotNull("launcher activity", intent);
        return launch(LoginActivity.class, intent);
    }

    /** Logs in with the guest button of the launcher activity and returns the navigation it opens. */
    protected NavigationActivity loginAsGuest() {
        LoginActivity login = launchLogin();
        click(withText(login.getWindow().getDecorView(), "Look around as a guest"));
        waitFor("guest login", login::isFinishing);
        return next(login, NavigationActivity.class);
    }

    /**
     * Logs in with the Facebook button (the stand-in's account) and returns the navigation it opens,
     * through the friends screen on the account's first login.
     */
    protected NavigationActivity loginWithFacebook() {
        LoginActivity login = launchLogin();
        click(withText(login.getWindow().getDecorView(), "Log in with Facebook"));
        waitFor("facebook login", login::isFinishing);
        Intent intent = shadowOf(login).peekNextStartedActivity();
        if (intent.getComponent().getClassName().equals(FriendsActivity.class.getName())) {
            FriendsActivity friends = next(login, FriendsActivity.class);
            click(withText(friends.getWindow().getDecorView(), "Start"));
            return next(friends, NavigationActivity.class);
        }
        return next(login, NavigationActivity.class);
    }

    /** Follows the activity that {@code from} started last. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Runs the main looper, with its clock, until the condition holds, while loaders work on their threads. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected void click(View view) {
        assertTrue("not clickable: " + view, view.isShown());
        view.performClick();
        idle();
    }

    /** Presses the back key, as a user does. */
    protected void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Recreates the activity, as turning the device does; returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new AssertionError("not launched: " + activity);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the shown TextViews (buttons too) under the view, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown view under the root whose text is the given one. */
    protected static View withText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String currentTab(NavigationActivity nav) {
        return ((TabHost) nav.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    /** Clicks the tab whose indicator shows the label. */
    protected void clickTab(NavigationActivity nav, String label) {
        View tab = withText(nav.findViewById(android.R.id.tabs), label);
        while (!(tab.getParent() instanceof TabWidget)) {
            tab = (View) tab.getParent();
        }
        click(tab);
    }

    /** Posts the form to the server replacement as another user's device would; returns the answer. */
    protected String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The dialog fragment shown under the tag, once it is there. */
    protected DialogFragment dialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
