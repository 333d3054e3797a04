package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.domain.UserDetails;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * WebService's rules: error texts, dropped deleted entries, "self", the like count. Shapes the server
 * replacement never sends are answered by a canned server on the app's webservice_url port.
 */
public class WebServiceRulesTest extends AppTestBase {

    private final Map<String, Object[]> answers = new HashMap<>();
    private HttpServer canned;

    private interface Call {
        void run() throws WebServiceException;
    }

    /** Replaces the server replacement by one answering path with status and body. */
    private void answer(String path, int status, String body) throws Exception {
        if (canned == null) {
            server.stop();
            canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            canned.createContext("/", ex -> {
                Object[] a = answers.get(ex.getRequestURI().getPath().substring(1));
                byte[] bytes = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders((Integer) a[0], bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            canned.start();
        }
        answers.put(path, new Object[] {status, body.replace('\'', '"')});
    }

    @After
    public void stopCanned() {
        if (canned != null) {
            canned.stop(0);
        }
    }

    private static String failure(Call call) {
        try {
            call.run();
        } catch (WebServiceException e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    @Test
    public void failuresCarryTheServersTextOrTheConnectionText() throws Exception {
        WebService ws = WebService.getInstance();
        ws.authenticateGuest();
        assertEquals("Meme not found", failure(() -> ws.viewMeme("nope")));

        server.stop();
        assertEquals(App.getResourceString(R.string.webservice_error_bad_connection), failure(() -> ws.getMemes(1)));
        answer("site/wall", 503, "");
        assertEquals(App.getResourceString(R.string.webservice_error_nointernet), failure(() -> ws.getMemes(1)));
        answer("site/wall", 200, "{'is_success':false}");
        assertEquals(App.getResourceString(R.string.webservice_error_incorrect_response), failure(() -> ws.getMemes(1)));
        answer("site/wall", 500, "");
        assertEquals(App.getResourceString(R.string.webservice_error_unavailable), failure(() -> ws.getMemes(1)));
    }

    private static String user(String hash, String extra) {
        return "{'hash':'" + hash + "','nickname':'N" + hash + "'" + extra + "}";
    }

    private static String meme(String hash, String extra) {
        return "{'hash':'" + hash + "','added':'2020-01-02 03:04:05','liking':0,'share_url':''" + extra + "}";
    }

    @Test
    public void deletedEntriesAreDroppedAndSelfAndLikesFollowTheRules() throws Exception {
        String deleted = user("d", ",'is_deleted':1");
        answer("site/login", 200, "{'is_success':true,'session':" + user("me", ",'code':'c'") + "}");
        answer("site/wall", 200, "{'is_success':true,'paging':{'page':1,'pages':1,'per_page':10,'total_items':5},'memes':["
                + meme("gone", ",'is_deleted':1") + "," + meme("gone2", ",'is_deleted':'true'") + ","
                + meme("orphan", ",'is_deleted':0,'user':" + deleted) + ","
                + meme("mine", ",'user':" + user("me", "") + ",'likes_detailed':[" + user("a", "") + "," + deleted
                        + "],'comments':[{'hash':'c1','content':'x','user':" + deleted + "},{'hash':'c2','content':'y','user':"
                        + user("a", "") + "}]") + ","
                + meme("flagged", ",'likes':7,'user':" + user("me", ",'is_myself':0") + ",'likes_detailed':[" + user("a", "") + "]") + ","
                + meme("theirs", ",'user':" + user("b", ",'is_myself':1")) + "]}");
        answer("site/friends", 200, "{'is_success':true,'users':[" + user("a", "") + "," + deleted + "]}");
        answer("site/user", 200, "{'is_success':true,'user':" + user("me", ",'avatar':'','memes':[" + meme("gone", ",'is_deleted':1")
                + "," + meme("kept", "") + "],'subscribers':[" + deleted + "," + user("a", "") + "],'subscriptions':[" + deleted + "]") + "}");

        WebService ws = WebService.getInstance();
        ws.authenticateFacebook("1", "token");
        List<Meme> memes = ws.getMemes(1).items;
        assertEquals(4, memes.size());
        Meme orphan = memes.get(0), mine = memes.get(1), flagged = memes.get(2), theirs = memes.get(3);
        assertNull(orphan.user);
        assertTrue(mine.user.isMyself);
        assertFalse(flagged.user.isMyself);
        assertTrue(theirs.user.isMyself);
        // The count falls back to the raw likes_detailed length; the deleted liker and commenter are dropped
        assertEquals(2, mine.likedUsersCount);
        assertEquals(1, mine.likedUsers.length);
        assertEquals(1, mine.comments.length);
        assertEquals(7, flagged.likedUsersCount);
        assertEquals(1, ws.getFacebookFriends().size());
        UserDetails details = ws.getUserDetails("me");
        assertTrue(details.isMyself);
        assertEquals(1, details.memes.size());
        assertEquals(1, details.followers.size());
        assertEquals(0, details.following.size());

        // A guest is never "self"
        ws.authenticateGuest();
        memes = ws.getMemes(1).items;
        assertFalse(memes.get(1).user.isMyself);
        assertFalse(memes.get(3).user.isMyself);
    }
}
