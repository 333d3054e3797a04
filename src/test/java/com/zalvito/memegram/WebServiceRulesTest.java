/*
 * Checks WebService's failure messages and how it drops deleted entries and decides whether an
 * entry is the user's own. To do this, the app's test server is swapped for a JDK HttpServer on
 * the same port that gives a fixed reply for each path. answer() makes the swap on first use and
 * registers replies, stopCanned frees the port after each test, and failure() turns a call into
 * its exception text.
 */
package com.zalvito.memegram;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.domain.UserDetails;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** WebService's rules. Shapes the server replacement never sends come from a canned server on the app's port. */
public class WebServiceRulesTest extends AppTestBase {

    /**
     * Maps a request path without its leading slash, e.g. "site/wall", to {status, body}. The
     * canned server's handler thread reads it.
     */
    private final Map<String, Object[]> answers = new HashMap<>();
    private HttpServer canned;

    private void answer(String path, int status, String json) throws Exception {
        if (canned == null) {
            server.stop();
            canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            canned.createContext("/", ex -> {
                Object[] a = answers.get(ex.getRequestURI().getPath().substring(1));
                byte[] body = ((String) a[1]).getBytes("UTF-8");
                ex.sendResponseHeaders((Integer) a[0], body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            canned.start();
        }
        // The quote swap keeps the JSON literals readable: {'is_success':false} is sent as
        // {"is_success":false}.
        answers.put(path, new Object[] {status, json.replace('\'', '"')});
    }

    @After
    public void stopCanned() {
        if (canned != null) {
            // A delay of 0 closes the port at once, so the next test can bind it again.
            canned.stop(0);
        }
    }

    private interface Call {
        void run() throws WebServiceException;
    }

    /**
     * Returns the message, or null when the call succeeds, so one assertEquals checks both the
     * failure and its text.
     */
    private static String failure(Call call) {
        try {
            call.run();
            return null;
        } catch (WebServiceException e) {
            return e.getMessage();
        }
    }

    @Test
    public void failuresCarryTheServersTextOrTheConnectionText() throws Exception {
        WebService ws = WebService.getInstance();
        ws.authenticateGuest();
        // This still goes to the app's server, whose own error text is passed through.
        assertEquals("Meme not found", failure(() -> ws.viewMeme("nope")));
        server.stop();
        // With nothing listening, the connection fails. Below, each status maps to its own text:
        // 503 gives no internet, 500 gives unavailable, and 200 with is_success false gives
        // incorrect response.
        assertEquals(App.getResourceString(R.string.webservice_error_bad_connection), failure(() -> ws.getMemes(1)));
        answer("site/wall", 503, "");
        assertEquals(App.getResourceString(R.string.webservice_error_nointernet), failure(() -> ws.getMemes(1)));
        answer("site/wall", 200, "{'is_success':false}");
        assertEquals(App.getResourceString(R.string.webservice_error_incorrect_response), failure(() -> ws.getMemes(1)));
        answer("site/wall", 500, "");
        assertEquals(App.getResourceString(R.string.webservice_error_unavailable), failure(() -> ws.getMemes(1)));
    }

    private static String user(String hash, String more) {
        return "{'hash':'" + hash + "','nickname':'N'" + more + "}";
    }

    private static String meme(String hash, String more) {
        return "{'hash':'" + hash + "','added':'2020-01-02 03:04:05','liking':0,'share_url':''" + more + "}";
    }

    @Test
    public void deletedEntriesAreDroppedAndSelfAndLikeCountFollowTheRules() throws Exception {
        String gone = user("d", ",'is_deleted':1"), a = user("a", "");
        // Every reply is registered before logging in, so the login is answered by the canned
        // server too, and the session hash is "me".
        answer("site/login", 200, "{'is_success':true,'session':" + user("me", ",'code':'c'") + "}");
        // Of six memes, x (is_deleted 1) and y (is_deleted 'true') are dropped, leaving orphan,
        // mine, flagged and theirs.
        answer("site/wall", 200, "{'is_success':true,'paging':{'page':1,'pages':1,'per_page':9,'total_items':6},'memes':["
                + meme("x", ",'is_deleted':1") + "," + meme("y", ",'is_deleted':'true'") + ","
                + meme("orphan", ",'is_deleted':0,'user':" + gone) + ","
                + meme("mine", ",'user':" + user("me", "") + ",'likes_detailed':[" + a + "," + gone + "],'comments':["
                        + "{'hash':'1','content':'','user':" + gone + "},{'hash':'2','content':'','user':" + a + "}]") + ","
                + meme("flagged", ",'likes':7,'user':" + user("me", ",'is_myself':0") + ",'likes_detailed':[" + a + "]") + ","
                + meme("theirs", ",'user':" + user("b", ",'is_myself':1")) + "]}");
        answer("site/friends", 200, "{'is_success':true,'users':[" + a + "," + gone + "]}");
        answer("site/user", 200, "{'is_success':true,'user':" + user("me", ",'avatar':'','memes':[" + meme("x", ",'is_deleted':1")
                + "," + meme("y", "") + "],'subscribers':[" + gone + "," + a + "],'subscriptions':[" + gone + "]") + "}");

        WebService ws = WebService.getInstance();
        ws.authenticateFacebook("1", "token");
        List<Meme> memes = ws.getMemes(1).items;
        assertEquals(4, memes.size());
        assertNull(memes.get(0).user);
        Meme mine = memes.get(1);
        // mine has no is_myself, so its matching hash decides. flagged (is_myself 0) and theirs
        // (is_myself 1) show that an explicit flag beats the hash.
        assertTrue(mine.user.isMyself);
        assertFalse(memes.get(2).user.isMyself);
        assertTrue(memes.get(3).user.isMyself);
        // The count falls back to the raw likes_detailed length; the deleted liker and commenter are dropped
        assertEquals(2, mine.likedUsersCount);
        assertEquals(1, mine.likedUsers.length);
        assertEquals(1, mine.comments.length);
        // The explicit likes value of 7 wins over the one-entry likes_detailed.
        assertEquals(7, memes.get(2).likedUsersCount);
        assertEquals(1, ws.getFacebookFriends().size());
        UserDetails details = ws.getUserDetails("me");
        assertTrue(details.isMyself);
        // Deleted users and memes drop out: memes x,y → 1, subscribers gone,a → 1, subscriptions
        // gone → 0.
        assertEquals(List.of(1, 1, 0), List.of(details.memes.size(), details.followers.size(), details.following.size()));

        ws.authenticateGuest();
        memes = ws.getMemes(1).items;
        // As a guest, neither a hash match nor is_myself 1 counts.
        assertFalse(memes.get(1).user.isMyself || memes.get(3).user.isMyself);
    }
}
