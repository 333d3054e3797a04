/*
 * Exercises the library's helper classes the way app code calls them: the Logger's level and
 * prefix, device queries, a JSON web service subclass run against the stub server, a pager
 * adapter, dialog tasks and MultiProgressHandler. Each test sets up its state through Robolectric
 * shadows or the shared server, then checks the visible outcome: log lines, started intents,
 * recorded requests, child views or dialog buttons. Api and error() reduce each kind of request
 * failure to a short string, so a single assertion covers each one.
 */
package com.zalvito.memegram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.pelderix.android.service.HttpJSONWebService;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.task.*;
import com.pelderix.android.support.widget.BasePagerItemAdapter;
import com.pelderix.android.util.DeviceUtils;
import com.pelderix.android.util.Logger;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.util.MultiProgressHandler;

import java.io.*;
import java.net.ConnectException;
import java.util.*;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.json.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's other public calls, made as a caller makes them. */
public class LibraryTest extends AppTestBase {

    @Test
    public void loggerPrintsFromItsLevelUpWithThePrefixAndSilentPrintsNothing() {
        // Tags are written with the prefix in front, which is why the logs are read back under
        // P:T.
        Logger.setPrefix("P:");
        // At info level the debug line is dropped, while the info and error lines pass.
        Logger.setLevel("info");
        Logger.debug("T", "d");
        Logger.info("T", "i");
        Logger.error("T", "e", new Exception());
        // An out-of-range level reads back as SILENT, and after that even error prints nothing.
        Logger.setLevel(99);
        assertEquals(Logger.SILENT, Logger.getLevel());
        Logger.error("T", "silent");
        // A level below verbose lets verbose through, so the messages logged are i, e and v, in
        // that order.
        Logger.setLevel(-1);
        Logger.verbose("T", "v");
        assertEquals(List.of("i", "e", "v"), ShadowLog.getLogsForTag("P:T").stream().map(l -> l.msg).collect(Collectors.toList()));
    }

    @Test
    public void deviceUtilsAnswerForTheDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // getDeviceId reads the id from secure settings, so writing it here fixes the value it
        // returns.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        assertEquals("device1", DeviceUtils.getDeviceId(app));
        assertTrue(DeviceUtils.isInternetAvailable(app));
        // With no active network the device counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DeviceUtils.isInternetAvailable(app));
        assertTrue(DeviceUtils.isCanCall(app));
        assertFalse(DeviceUtils.isTablet(app));
        // The xlarge screen qualifier alone turns the same device into a tablet.
        RuntimeEnvironment.setQualifiers("xlarge-mdpi");
        assertTrue(DeviceUtils.isTablet(app));

        // No market app: the web page opens instead; with no browser either, nothing opens
        LoginActivity login = launchLogin();
        // With checkActivities(true), starting an intent that no activity resolves fails, so only
        // intents registered with the package manager can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.zalvito.memegram";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Only the web page URL for this package resolves, and it resolves to the browser entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertTrue(DeviceUtils.openAppLink(login, DeviceUtils.Market.GOOGLE));
        assertEquals(web, shadowOf(login).getNextStartedActivity().getDataString());
        // No resolve info matches the other market's link, so openAppLink returns false and starts
        // nothing.
        assertFalse(DeviceUtils.openAppLink(login, DeviceUtils.Market.AMAZON));
    }

    /** A JSON web service written on the HttpJSONWebService base. */
    private static class Api extends HttpJSONWebService<IOException> {
        final String base;

        Api(String base) {
            this.base = base;
        }

        /**
         * Chooses POST or GET and lets doJSONRequest send the params and parse the reply; any
         * failure comes back as an IOException from one of the buildError overloads below.
         */
        JSONObject call(String path, boolean post, Map<String, Object> params) throws IOException {
            return doJSONRequest(base + path, post ? RequestType.POST : RequestType.GET, params);
        }

        String url(String path, Map<String, Object> params) {
            return buildUrlParams(base + path, params);
        }

        /**
         * getString falls back to untitled when the key is missing or, as checked below, holds
         * JSON null.
         */
        String title(JSONObject meme) throws IOException {
            return getString(meme, "title", "untitled");
        }

        /**
         * An HTTP status failure becomes "status N", so a 404 reads as "status 404".
         */
        protected IOException buildError(int statusCode, HttpResponse response) {
            return new IOException("status " + statusCode);
        }

        /**
         * A transport failure passes through unchanged, so a refused connection stays a
         * ConnectException.
         */
        protected IOException buildError(String url, RequestType type, Map<String, Object> params, IOException e) {
            return e;
        }

        /**
         * A reply body that is not JSON becomes "not JSON".
         */
        protected IOException buildError(JSONException e) {
            return new IOException("not JSON");
        }
    }

    /**
     * Makes a GET with one parameter and returns null on success or the exception message on
     * failure; a ConnectException maps to "no connection" so the check does not depend on the
     * system's message text.
     */
    private static String error(Api api, String path) {
        try {
            api.call(path, false, Map.of("size", "a b"));
            return null;
        } catch (IOException e) {
            return e instanceof ConnectException ? "no connection" : e.getMessage();
        }
    }

    @Test
    public void jsonWebServiceSubclassPostsParamsAndReadsTheAnswer() throws Exception {
        Api api = new Api(server.getBaseUrl());
        String code = api.call("site/login", true, Map.of("service", "guest")).getJSONObject("session").getString("code");
        String meme = server.seedMeme("100000000000002", null, "top", "bottom");
        JSONObject explore = api.call("site/explore", true, Map.of("sessioncode", code, "page", 1));
        assertEquals("untitled", api.title(explore.getJSONArray("memes").getJSONObject(0)));
        assertEquals("untitled", api.title(new JSONObject("{\"title\":null}")));
        // A String array goes out as repeated emails[] fields, and the stub server records them
        // joined by commas; this is the third recorded request, after login and explore.
        api.call("site/inviteByEmail", true, Map.of("sessioncode", code, "emails", new String[] {"a@b.cd", "e@f.gh"}));
        assertEquals("a@b.cd,e@f.gh", server.requests().get(2).get("emails[]"));
        assertEquals("status 404", error(api, "avatar/none.png"));
        assertEquals("not JSON", error(api, "share/" + meme));
        // Port 1 on the loopback address refuses the connection, which exercises the
        // ConnectException branch.
        assertEquals("no connection", error(new Api("http://127.0.0.1:1/"), "x"));
        // A null value goes out empty in a url as in a body
        Map<String, Object> nulls = new LinkedHashMap<>();
        nulls.put("q", null);
        nulls.put("tags", new String[] {"a", null});
        // A null value becomes an empty value, and each array element, null included, gets its own
        // tags[] pair, in the map's insertion order.
        assertEquals(server.getBaseUrl() + "x?q=&tags[]=a&tags[]=", api.url("x", nulls));
    }

    /**
     * Builds one TextView per position showing that item's text, so pages() can read the items
     * back from the pager's children.
     */
    public static class Pages extends BasePagerItemAdapter<String> {
        @Override
        protected View createItemView(ViewGroup parent, int position) {
            TextView view = new TextView(parent.getContext());
            view.setText(getItem(position));
            return view;
        }
    }

    private static List<String> pages(ViewPager pager) {
        // EXACTLY | 100 makes an exact 100 pixel measure spec; measuring and laying out is what
        // makes the pager create its page views.
        pager.measure(View.MeasureSpec.EXACTLY | 100, View.MeasureSpec.EXACTLY | 100);
        pager.layout(0, 0, 100, 100);
        List<String> texts = new ArrayList<>();
        // The children are the pages the pager keeps around the current one, so with three items
        // and the first page current, only a and b exist.
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.add(((TextView) pager.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void pagerAdapterShowsItsItemsAndReplacesThem() {
        LoginActivity login = launchLogin();
        ViewPager pager = new ViewPager(login);
        ((ViewGroup) login.findViewById(android.R.id.content)).addView(pager);
        Pages adapter = new Pages();
        adapter.addAll(List.of("a", "b", "c"));
        pager.setAdapter(adapter);
        assertEquals(List.of("a", "b"), pages(pager));
        adapter.clearAndAddAll(List.of("x", "y"));
        assertEquals(List.of("x", "y"), pages(pager));
        // Replacing the items with an empty array leaves the pager with no child views.
        adapter.clearAndAddAll(new String[0]);
        assertEquals(List.of(), pages(pager));
    }

    /**
     * Supplies a view holding a ProgressBar with id android.R.id.progress, for
     * MultiProgressHandler to show and hide.
     */
    public static class Holder extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout root = new FrameLayout(getActivity());
            root.addView(new ProgressBar(getActivity()));
            root.getChildAt(0).setId(android.R.id.progress);
            return root;
        }
    }

    /**
     * Finds the dialog fragment by its tag and returns its AlertDialog, so the test can read the
     * message and click the buttons.
     */
    private AlertDialog shown(LoginActivity login, String tag) {
        return (AlertDialog) dialog(login, tag).getDialog();
    }

    @Test
    public void dialogTasksReportRetryOrCloseAndProgressStaysWhileAnIdIsHeld() {
        LoginActivity login = launchLogin();
        List<String> events = new ArrayList<>();
        // Records the tag of each dialog that closes through this listener.
        OnCloseDialogListener onClose = dialog -> events.add("closed " + dialog.getTag());
        ErrorDialogTask.newInstance(login, "Oops", "Boom", onClose).run();
        AlertDialog error = shown(login, "error");
        assertEquals("Boom", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the error dialog, which reports "closed error" to onClose.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        RetryDialogTask.newInstance(login, "Lost", () -> events.add("retried"), onClose).run();
        AlertDialog retry = shown(login, "retry");
        assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry runs the retry action, and the retry dialog's close does not reach onClose, so
        // events ends with exactly two entries.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("closed error", "retried"), events);

        Holder holder = new Holder();
        login.getSupportFragmentManager().beginTransaction().add(android.R.id.content, holder).commit();
        login.getSupportFragmentManager().executePendingTransactions();
        View view = holder.getView().findViewById(android.R.id.progress);
        MultiProgressHandler progress = new MultiProgressHandler(holder, android.R.id.progress);
        // Each id is held separately, and the view stays visible until every id that was shown has
        // been hidden.
        progress.show(1);
        progress.show(2);
        // Hiding an id that was never shown returns false; hiding 1 also returns false, because 2
        // is still held.
        assertFalse(progress.hide(3));
        assertFalse(progress.hide(1));
        assertEquals(View.VISIBLE, view.getVisibility());
        // Releasing the last held id returns true and hides the view.
        assertTrue(progress.hide(2));
        assertEquals(View.GONE, view.getVisibility());

        // Closing a loader's retry dialog with finishOnCancel finishes the activity, which then takes no dialog
        RetryLoaderDialogTask.newInstance(login, "Lost", new Loader<Object>(login), true).run();
        shown(login, "retry").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(login.isFinishing());
        MessageDialogTask.newInstance(login, "late").run();
        idle();
        assertNull(fragment(login, "message"));
    }
}
