/*
 * Wraps a JSON web API as one shared client object. Each public method builds POST parameters that
 * carry the current session code and sends them through doJSONRequest and doRequest. The parse
 * helpers then turn the JSON reply into domain objects. Session state (user id, session code and
 * cookie) is loaded from PropertiesService when the single instance is created. The login calls
 * and the Set-Cookie header of each successful response replace that state, and destroySession
 * wipes it. Caught IOException, JSONException and ParseException failures are turned into
 * WebServiceException with a localized message from the app's string resources.
 */
package com.zalvito.memegram.service;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.domain.Blank;
import com.zalvito.memegram.domain.Comment;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.domain.PageList;
import com.zalvito.memegram.domain.User;
import com.zalvito.memegram.domain.UserDetails;
import com.zalvito.memegram.exception.DeletedEntryException;
import com.zalvito.memegram.exception.UnauthorizedWebServiceException;
import com.zalvito.memegram.exception.WebServiceException;
import com.facebook.Session;
import com.pelderix.android.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
	
	/**
	 * Values for the Content-Type header set in doRequest: the form value is the default in
	 * doJSONRequest, and the multipart value makes doRequest take the header from the entity
	 * instead.
	 */
	public static final String CONTENT_TYPE_KEY = "Content-Type";
	public static final String CONTENT_TYPE_FORM_VALUE = "application/x-www-form-urlencoded";
	public static final String CONTENT_TYPE_MULTIPART_VALUE = "multipart/form-data";
	
	private static final String LOG_TAG = WebService.class.getSimpleName();
	/**
	 * Created lazily by getInstance and then kept for the rest of the process, so all callers
	 * share one session state.
	 */
	private static WebService instance;
		
	/*
	 * Fields
	 */
	private final String serviceUrl = App.getResourceString(R.string.webservice_url);
	/**
	 * Server timestamps look like "yyyy-MM-dd HH:mm:ss". They are parsed in the device's default
	 * time zone, and a value in any other shape raises ParseException. A SimpleDateFormat is not
	 * thread-safe, so each thread parsing through this shared instance has its own.
	 */
	private final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};
	
	/**
	 * Hash of the signed-in user; null for a guest session or after destroySession, and while it
	 * is null no parsed user is marked as self.
	 */
	private String userId;
	/**
	 * Sent as the sessioncode parameter by every method other than the two login calls; both login
	 * methods set it and store it through PropertiesService.
	 */
	private String sessionCode;
	/**
	 * Raw value of the last Set-Cookie header from a successful response, sent back as the Cookie
	 * header of each later request.
	 */
	private String sessionCookie;

	/*
	 * Object Initialization
	 */

	private WebService() {
		// Restores the session saved by an earlier run, so calls can go out without a fresh login.
		userId = PropertiesService.getUserId();
		sessionCode = PropertiesService.getSessionCode();
		sessionCookie = PropertiesService.getSessionCookie();
	}

	/**
	 * Synchronized so that two threads calling it first at the same time can't create two
	 * instances with separate session state.
	 */
	public static synchronized WebService getInstance() {
		if (instance == null) instance = new WebService();
		return instance;
	}
	
	/**
	 * Clears the session both in memory and in PropertiesService, drops the app's current user,
	 * and closes the active Facebook SDK session if there is one; a login method has to run again
	 * before other calls have a session code to send.
	 */
	public void destroySession() {
		App.setUser(null);
		userId = null;
		sessionCode = null;
		PropertiesService.setSessionCode(null);
		sessionCookie = null;
		PropertiesService.setSessionCookie(null);
		
		Session session = Session.getActiveSession();
	    if (session != null) {
	        session.close();
	    }
	}
	
	/*
	 * Methods - auth
	 */
	
	public void authenticateFacebook(final String facebookId, final String accessToken) throws WebServiceException {		
		// The reply's session object carries both the new session code and the user's own fields,
		// so it is parsed directly as a User with self forced to true, and userId is taken from
		// that user. If the code is missing, the JSONException is mapped before any state changes.
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(3);
			parameters.add(new BasicNameValuePair("service", "facebook"));
			parameters.add(new BasicNameValuePair("fb_id", facebookId));
			parameters.add(new BasicNameValuePair("access_token", accessToken));
			
			JSONObject response = doJSONRequest("site/login", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			
			sessionCode = response.getJSONObject("session").getString("code");
			PropertiesService.setSessionCode(sessionCode);
			
			User user = parseUser(response.getJSONObject("session"), true);
			userId = user.getId();
			App.setUser(user);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		}
	}

	/**
	 * Starts an anonymous session: only the session code is kept, userId is cleared so no parsed
	 * user counts as self, and stored credentials are removed through PropertiesService.
	 */
	public void authenticateGuest() throws WebServiceException {		
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("service", "guest"));
			parameters.add(new BasicNameValuePair("access_token", "guest"));
			
			JSONObject response = doJSONRequest("site/login", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			
			sessionCode = response.getJSONObject("session").getString("code");
			userId = null;
			PropertiesService.setSessionCode(sessionCode);
			PropertiesService.clearCredentials();
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		}
	}

	/*
	 * Methods - User Manipulation
	 */

	public User updateProfile(final String nickName) throws WebServiceException {		
		// Takes the user object the server returns after the nickname change as the current user,
		// updating both userId and App's user.
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("nickname", nickName));
			
			JSONObject response = doJSONRequest("site/profile", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			JSONObject userJSON = response.getJSONObject("user");

			User user = parseUser(userJSON);
			this.userId = user.getId();
			App.setUser(user);
			
			return user;
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		}
	}
	
	/**
	 * Friends come back in the users array; any entry flagged deleted is dropped, so the list can
	 * be shorter than that array.
	 */
	public List<User> getFacebookFriends() throws WebServiceException {		
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(1);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			
			JSONObject response = doJSONRequest("site/friends", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			JSONArray friendsJSON = response.getJSONArray("users");

			ArrayList<User> friends = new ArrayList<User>(friendsJSON.length());
			for (int i = 0; i < friendsJSON.length(); i++) {
				JSONObject userData = friendsJSON.getJSONObject(i);
				try {
					friends.add(parseUser(userData));
				} catch (DeletedEntryException ex) {
					/* all deleted users are skipped in the result list */
				}
			}
			
			return friends;
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		}
	}

	/**
	 * The flag picks the endpoint: true subscribes to the user and false unsubscribes; the reply
	 * is checked for is_success but otherwise ignored.
	 */
	public void followUser(final String anotherUserId, final boolean follow) throws WebServiceException {		
		try {
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("user_h", anotherUserId));
			
			final String url = follow ? "site/subscribe" : "site/unsubscribe";
			doJSONRequest(url, new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
		} catch (IOException ex) {
			throw handleIOException(ex);
		}
	}
	
	/*
	 * Methods - Meme Manipulation
	 */

	public Blank uploadBlank(final String imagePath) throws WebServiceException {
		// Sends the image file as a multipart upload; passing the multipart type makes doRequest
		// use the entity's own header, which holds the part boundary.
		MultipartEntity requestEntity = new MultipartEntity();
		try {		
			requestEntity.addPart("sessioncode", new StringBody(sessionCode, Charset.forName(HTTP.UTF_8)));
			requestEntity.addPart("image", new FileBody(new File(imagePath)));
			
			JSONObject response = doJSONRequest("meme/addBlank", requestEntity, RequestMethod.POST, CONTENT_TYPE_MULTIPART_VALUE);
			JSONObject blankJSON = response.getJSONObject("blank");

			return parseBlank(blankJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	/**
	 * Returns the meme as stored by the server, built from the uploaded image, both labels and the
	 * hash of the blank it was made from.
	 */
	public Meme uploadMeme(final String imagePath, final String labelTop, final String labelBottom,
	                       final String blankHash, final String title) throws WebServiceException {
		MultipartEntity requestEntity = new MultipartEntity();
		try {		
			Charset charset = Charset.forName(HTTP.UTF_8);
			requestEntity.addPart("sessioncode", new StringBody(sessionCode, charset));
			requestEntity.addPart("blank_h", new StringBody(blankHash, charset));
			requestEntity.addPart("label_top", new StringBody(labelTop, charset));
			requestEntity.addPart("label_bottom", new StringBody(labelBottom, charset));
			// A null or empty title is left out of the request instead of being sent as an empty
			// part.
			if (title != null && title.length() != 0) {
				requestEntity.addPart("title", new StringBody(title, charset));
			}
			requestEntity.addPart("image", new FileBody(new File(imagePath)));
			
			JSONObject response = doJSONRequest("meme/addMeme", requestEntity, RequestMethod.POST, CONTENT_TYPE_MULTIPART_VALUE);
			JSONObject memeJSON = response.getJSONObject("meme");

			return parseMeme(memeJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	public Meme viewMeme(final String memeId) throws WebServiceException {
		try {		
			// The body is written by hand instead of through UrlEncodedFormEntity, while
			// doJSONRequest still labels it form-urlencoded; the two values are inserted as given.
			StringEntity requestEntity = new StringEntity(
					MessageFormat.format("sessioncode={0}&meme_h={1}", sessionCode, memeId));
			
			JSONObject response = doJSONRequest("meme/viewMeme", requestEntity, RequestMethod.POST);
			JSONObject memeJSON = response.getJSONObject("meme");

			return parseMeme(memeJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	/**
	 * Same request shape as viewMeme, with blank_h in place of meme_h and the blank object read
	 * from the reply.
	 */
	public Blank viewBlank(final String blankId) throws WebServiceException {
		try {		
			StringEntity requestEntity = new StringEntity(
					MessageFormat.format("sessioncode={0}&blank_h={1}", sessionCode, blankId));
			
			JSONObject response = doJSONRequest("meme/viewBlank", requestEntity, RequestMethod.POST);
			JSONObject blankJSON = response.getJSONObject("blank");

			return parseBlank(blankJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	/**
	 * Returns the whole meme as the server sends it after adding the comment, so callers get the
	 * updated comment list.
	 */
	public Meme addComment(final String memeId, final String content) throws WebServiceException {
		try {		
			// The comment text is percent-encoded as UTF-8 so that an & or = typed by the user
			// stays inside the content field; for example "a&b" is sent as content=a%26b.
			StringEntity requestEntity = new StringEntity(
					MessageFormat.format("sessioncode={0}&meme_h={1}&content={2}", sessionCode, memeId, URLEncoder.encode(content, HTTP.UTF_8)));
			
			JSONObject response = doJSONRequest("meme/addComment", requestEntity, RequestMethod.POST);
			JSONObject memeJSON = response.getJSONObject("meme");

			return parseMeme(memeJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	/**
	 * The add flag picks addLike or deleteLike; the reply holds the updated meme with its new like
	 * count and liking flag.
	 */
	public Meme likeMeme(final String memeId, final boolean add) throws WebServiceException {		
		try {
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("meme_h", memeId));
			
			JSONObject response = doJSONRequest(add ? "meme/addLike" : "meme/deleteLike",
					new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			
			JSONObject memeJSON = response.getJSONObject("meme");

			return parseMeme(memeJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	/**
	 * Only the success check matters here; no meme is read from the reply.
	 */
	public void removeMeme(final String memeId) throws WebServiceException {		
		try {
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("meme_h", memeId));
			
			doJSONRequest("meme/deleteMeme",
					new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
		} catch (IOException ex) {
			throw handleIOException(ex);
		}
	}
	
	/*
	 * Methods - Lists of Memes
	 */
	
	public PageList<Meme> getMemes(final int page) throws WebServiceException {		
		// Deleted memes, for which parseMeme gives null, are left out, so a page can hold fewer
		// items than per_page while the paging numbers still come straight from the server.
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("page", Integer.toString(page)));
			
			JSONObject response = doJSONRequest("site/wall", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			JSONArray memesJSON = response.getJSONArray("memes");
			
			ArrayList<Meme> memes = new ArrayList<Meme>(memesJSON.length());
			for (int i = 0; i < memesJSON.length(); i++) {
				JSONObject memeData = memesJSON.getJSONObject(i);
				Meme newMeme = parseMeme(memeData);
				if (newMeme != null) {
					memes.add(newMeme);
				}
			}
			
			JSONObject pageJSON = response.getJSONObject("paging");
			
			return new PageList<Meme>(pageJSON.getInt("page"), pageJSON.getInt("pages"), pageJSON.getInt("per_page"), pageJSON.getInt("total_items"), memes);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}

	/**
	 * Same paging and deleted-meme filtering as getMemes, but against the explore endpoint.
	 */
	public PageList<Meme> getTrendingMemes(final int page, final String keyword) throws WebServiceException {		
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(3);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("page", Integer.toString(page)));
			// Without a keyword the search parameter is omitted entirely, which gives the
			// unfiltered explore list.
			if (keyword != null && keyword.length() != 0) {
				parameters.add(new BasicNameValuePair("search", keyword));
			}
			
			JSONObject response = doJSONRequest("site/explore", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			JSONArray memesJSON = response.getJSONArray("memes");
			
			ArrayList<Meme> memes = new ArrayList<Meme>(memesJSON.length());
			for (int i = 0; i < memesJSON.length(); i++) {
				JSONObject memeData = memesJSON.getJSONObject(i);
				Meme newMeme = parseMeme(memeData);
				if (newMeme != null) {
					memes.add(newMeme);
				}
			}
			
			JSONObject pageJSON = response.getJSONObject("paging");
			
			return new PageList<Meme>(pageJSON.getInt("page"), pageJSON.getInt("pages"), pageJSON.getInt("per_page"), pageJSON.getInt("total_items"), memes);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}

	/*
	 * getUserDetails(userId) - info about user & lists of his memes,
	 * subscriptions and subscribers
	 */
	public UserDetails getUserDetails(final String userId) throws WebServiceException {		
		// The userId parameter shadows the field here: it is the profile being requested, sent as
		// user_h, while parseUserDetails compares against the field that holds the signed-in
		// user's id.
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			parameters.add(new BasicNameValuePair("user_h", userId));
			
			JSONObject response = doJSONRequest("site/user", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
			JSONObject userJSON = response.getJSONObject("user");

			return parseUserDetails(userJSON);
		} catch (IOException ex) {
			throw handleIOException(ex);
		} catch (JSONException ex) {
			throw handleJSONException(ex);
		} catch (ParseException ex) {
			throw handleDateParseException(ex);
		}
	}
	
	/**
	 * Each address becomes its own emails[] pair, the repeated-key form for a list, and the
	 * initial capacity leaves room for sessioncode and the optional message; two addresses plus a
	 * message give four pairs.
	 */
	public void inviteFriends(final String[] emails, final String message) throws WebServiceException {
		try {		
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(emails.length + 2);
			parameters.add(new BasicNameValuePair("sessioncode", sessionCode));
			for (String email : emails) {
				parameters.add(new BasicNameValuePair("emails[]", email));
			}
			if (message != null && message.length() != 0) {
				parameters.add(new BasicNameValuePair("message", message));
			}
			doJSONRequest("site/inviteByEmail", new UrlEncodedFormEntity(parameters, HTTP.UTF_8), RequestMethod.POST);
		} catch (IOException ex) {
			throw handleIOException(ex);
		}
	}
	
	/*
	 * Methods - Utils
	 */

	private Blank parseBlank(final JSONObject blankJSON) throws JSONException, ParseException {
		// The hash and the added timestamp are required, while a missing image_url becomes an
		// empty string through optString.
		return new Blank(
				blankJSON.getString("hash"),
				dateFormat.get().parse(blankJSON.getString("added")),
				blankJSON.optString("image_url")
			);
	}

	/**
	 * Keeps comments in server order and skips any whose user is deleted, so three entries with
	 * one deleted author give an array of two. A comment missing its hash, content or user fails
	 * the whole list with JSONException.
	 */
	private Comment[] parseComments(final JSONArray commentsJSON) throws JSONException {
		int n = commentsJSON.length();
	    ArrayList<Comment> result = new ArrayList<Comment>(n);
	    for (int i = 0; i < n; i++) {
	    	JSONObject commentJSON = commentsJSON.getJSONObject(i);
	    	try {
				User user = parseUser(commentJSON.getJSONObject("user"));
				result.add(new Comment(commentJSON.getString("hash"), user, commentJSON.getString("content")));
	    	} catch (DeletedEntryException ex) {
	    		/* comments which were created by deleted users are skipped */
	    	}
		}
	    
	    return result.toArray(new Comment[result.size()]);
	}
	
	/**
	 * Deletion is checked first, then wrapped users are handled: an object whose only keys are
	 * user, or user and hash, is unwrapped and parsed again, so {"hash":"h","user":{...}} yields
	 * the inner user and its own deletion flag is checked too. Any other shape is read in place.
	 */
	private User parseUser(final JSONObject userData) throws JSONException, DeletedEntryException {
		if (userData.optInt("is_deleted", 0) == 1) {
			throw new DeletedEntryException(App.getResourceString(R.string.webservice_error_no_user));
		}
		if (userData.has("user") && (userData.length() == 1 || (userData.length() == 2 && userData.has("hash")))) {
			return parseUser(userData.getJSONObject("user"));
		} else {
			boolean self = false;
			// Self is only decided once a user is signed in: an is_myself flag wins when present,
			// and otherwise the hash is compared with userId.
			if (userId != null) {
				self = userData.has("is_myself") ?
						userData.getInt("is_myself") != 0 :
						userData.getString("hash").equals(userId);
			}
			return parseUser(userData, self);
		}
	}
	
	/**
	 * hash and nickname must be present or JSONException is thrown; fb_id and avatar fall back to
	 * empty strings, and a missing or zero im_following means not followed.
	 */
	private User parseUser(final JSONObject userData, final boolean self) throws JSONException {
		return new User(
				userData.getString("hash"),
				userData.optString("fb_id"),
				userData.getString("nickname"),
				self,
				userData.optInt("im_following", 0) != 0,
				userData.optString("avatar")
			);
	}
	
	/**
	 * Builds a full profile with the user's memes, subscribers and subscriptions; a deleted
	 * profile fails the whole call, while deleted entries in the lists are dropped.
	 */
	private UserDetails parseUserDetails(final JSONObject userData) throws JSONException, ParseException, DeletedEntryException {
		if (userData.optInt("is_deleted", 0) == 1) {
			throw new DeletedEntryException(App.getResourceString(R.string.webservice_error_no_user));
		}
		
		JSONArray memesJSON = userData.getJSONArray("memes");
		ArrayList<Meme> memes = new ArrayList<Meme>(memesJSON.length());
		for (int i = 0; i < memesJSON.length(); i++) {
			JSONObject memeData = memesJSON.getJSONObject(i);
			Meme newMeme = parseMeme(memeData);
			if (newMeme != null) {
				memes.add(newMeme);
			}
		}
		
		// Subscriber and subscription entries go further than other lists: an entry that can't be
		// parsed is logged and skipped instead of failing the whole profile.
		JSONArray subscribersJSON = userData.getJSONArray("subscribers");
		ArrayList<User> subscribers = new ArrayList<User>(subscribersJSON.length());
		for (int i = 0; i < subscribersJSON.length(); i++) {
			JSONObject subscriberData = subscribersJSON.getJSONObject(i);
			try {
				subscribers.add(parseUser(subscriberData));
			} catch (DeletedEntryException ex) {
				/* all deleted users are skipped in the result list */
			} catch (JSONException ex) {
				Logger.error(LOG_TAG, "Failed to parse subscriber user", ex);
			}
		}
		
		JSONArray subscriptionsJSON = userData.getJSONArray("subscriptions");
		ArrayList<User> subscriptions = new ArrayList<User>(subscriptionsJSON.length());
		for (int i = 0; i < subscriptionsJSON.length(); i++) {
			JSONObject subscriptionData = subscriptionsJSON.getJSONObject(i);
			try {
				subscriptions.add(parseUser(subscriptionData));
			} catch (DeletedEntryException ex) {
				/* all deleted users are skipped in the result list */
			} catch (JSONException ex) {
				Logger.error(LOG_TAG, "Failed to parse subscription user", ex);
			}
		}
		
		// Unlike parseUser, avatar is read with getString here, so a profile without it fails with
		// JSONException; the self check uses the field userId, the signed-in user.
		return new UserDetails(
				userData.getString("hash"),
				userData.optString("fb_id"),
				userData.getString("nickname"),
				(userId != null) && (userData.has("is_myself") ?
						userData.getInt("is_myself") != 0 :
						userData.getString("hash").equals(userId)),
				userData.optInt("im_following", 0) != 0,
				userData.getString("avatar"),
				memes,
				subscribers,
				subscriptions
			);
	}
	
	/**
	 * Returns null when the meme is flagged deleted, and callers filter those nulls out. The
	 * blank, comments and likes are parsed before that check, so a broken nested part still throws
	 * even for a deleted meme.
	 */
	private Meme parseMeme(final JSONObject memeData) throws JSONException, ParseException {
		
		JSONObject blankJSON = memeData.optJSONObject("blank");
		Blank blank = null;
		if (blankJSON != null) {
			blank = parseBlank(blankJSON);
		}
		
		JSONArray commentsJSON = memeData.optJSONArray("comments");
		Comment[] comments;
		if (commentsJSON == null) {
			comments = new Comment[0];
		} else {
			comments = parseComments(commentsJSON);
		}
		
		// likes_detailed lists the users who liked the meme; n keeps the full array length,
		// deleted users included, for use as the fallback like count below.
		JSONArray likesDetailedJSON = memeData.optJSONArray("likes_detailed");
		int n;
		if (likesDetailedJSON != null) {
			n = likesDetailedJSON.length();
		} else {
			n = 0;
		}
		ArrayList<User> likesDetailed = new ArrayList<User>(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				JSONObject userData = likesDetailedJSON.getJSONObject(i);
				try {
					likesDetailed.add(parseUser(userData));
				} catch (DeletedEntryException ex) {
					/* skip deleted users in this case */
				}
			}
		}

		// The deleted flag is accepted as several JSON types: number 1, boolean true, or the
		// string "1" or "true" in any case; a null or absent flag keeps the meme.
		if (memeData.has("is_deleted") && !memeData.isNull("is_deleted")) {
            Object deletedFlag = memeData.get("is_deleted");
            boolean skipMeme = deletedFlag instanceof Number ?
                                        ((Number) deletedFlag).intValue() == 1 :
                                deletedFlag instanceof Boolean ?
                                        Boolean.TRUE.equals(deletedFlag) :
                                deletedFlag instanceof String &&
                                        (((String) deletedFlag).equalsIgnoreCase("true") || deletedFlag.equals("1"));
            if (skipMeme) return null;
        }
		
		// A deleted or absent author leaves user null, but the meme itself is still returned.
		User user = null;
		if (memeData.has("user")) {
			try {
				user = parseUser(memeData.getJSONObject("user"));
			} catch (DeletedEntryException ex) {
				/* we will just add null user in this case */
			}
		}
		
		// hash, added, liking and share_url are required. When likes is missing, the count falls
		// back to n: with three likes_detailed entries, one of them a deleted user, the meme
		// reports three likes but holds two users.
		return new Meme(
				memeData.getString("hash"),
				user,
				memeData.optString("title"),
				memeData.optString("label_top"),
				memeData.optString("label_bottom"),
				dateFormat.get().parse(memeData.getString("added")),
				memeData.optString("image_url"),
				memeData.getInt("liking") != 0,
				blank,
				comments,
				likesDetailed.toArray(new User[likesDetailed.size()]),
				memeData.has("likes") ? memeData.getInt("likes") : n,
				memeData.getString("share_url")
			);
	}
	
	/*
	 * Methods - Web Request Utils
	 */
	
	private JSONObject doJSONRequest(final String url, final HttpEntity request, final RequestMethod httpMethod)
			throws IOException, WebServiceException
	{
		// Form-encoded bodies are the default; only the two upload methods pass the multipart
		// type.
		return doJSONRequest(url, request, httpMethod, CONTENT_TYPE_FORM_VALUE);
	}
	
	/**
	 * Turns the HTTP outcome into either a JSON object whose is_success is true or an exception.
	 * 503, 504 and -1 give the no-internet error, 401 gives UnauthorizedWebServiceException, and
	 * any status other than 200 or 201 gives the unavailable error.
	 */
	private JSONObject doJSONRequest(final String url, final HttpEntity request, final RequestMethod httpMethod, final String contentType)
	        throws IOException, WebServiceException
    {
		HttpResponse response = doRequest(url, request, httpMethod, contentType);

		int statusCode = response.getStatusLine().getStatusCode();
		switch (statusCode)
		{
			case HttpURLConnection.HTTP_UNAVAILABLE:
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			case -1:
				throw buildWebServiceError(R.string.webservice_error_nointernet);
				
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
				
				// preserve current session cookie for further invocations
				Header[] headers = response.getHeaders("Set-Cookie");
				// Because doRequest creates a new client for every call, this saved value is the
				// only thing that carries the server session from one call to the next; when
				// several Set-Cookie headers arrive, the last one wins.
				if (headers.length > 0) {
					sessionCookie = headers[headers.length - 1].getValue();
					PropertiesService.setSessionCookie(sessionCookie);
				}
				
				InputStream content = response.getEntity().getContent();
				if (content == null)
				{
					throw buildWebServiceError(R.string.webservice_error_incorrect_response);
				}
				
				// IOUtils.toString(InputStream) decodes with the platform default charset.
				String responseStr = IOUtils.toString(content);
				try
				{
					final JSONObject json = new JSONObject(responseStr);
					// A reply without is_success fails getBoolean and ends up as the
					// incorrect-response error; a false flag uses the server's msg text as the
					// error when it is present and not null.
					if (!json.getBoolean("is_success"))
					{
						if (json.has("msg") && !json.isNull("msg"))
						{
							throw buildWebServiceError(json.getString("msg"));
						}
						else
						{
							throw buildWebServiceError(R.string.webservice_error_incorrect_response);
						}
					}
					
					return json;
				}
				catch (JSONException ex)
				{
					throw handleJSONException(ex);
				}
				
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new UnauthorizedWebServiceException();
				
			default:
				throw buildWebServiceError(R.string.webservice_error_unavailable);
		}
    }
	
	/**
	 * Joins serviceUrl and the relative path, attaches the body for POST and PUT (GET leaves it
	 * off), adds the saved cookie and the content type, and executes on a fresh DefaultHttpClient.
	 */
	private HttpResponse doRequest(final String url, final HttpEntity request, final RequestMethod httpMethod, final String contentType)
			throws IOException
	{
		final String fullUrl = serviceUrl + url;
		HttpRequestBase httpRequest;
		switch (httpMethod)
		{
			case GET:
				httpRequest = new HttpGet(fullUrl);
				break;

			case POST:
				httpRequest = new HttpPost(fullUrl);
				((HttpPost) httpRequest).setEntity(request);
				break;
				
			case PUT:
				httpRequest = new HttpPut(fullUrl);
				((HttpPut) httpRequest).setEntity(request);
				break;

			default:
				throw new IllegalArgumentException("Unsupported request method: " + httpMethod);
		}
		httpRequest.addHeader("Cookie", sessionCookie);
		if (contentType.equals(CONTENT_TYPE_MULTIPART_VALUE)) {
			// multipart entity provides its own content type header including the boundary
			httpRequest.addHeader(request.getContentType());
		} else {
			httpRequest.setHeader(new BasicHeader(CONTENT_TYPE_KEY, contentType));
		}

		DefaultHttpClient client = new DefaultHttpClient();
		return client.execute(httpRequest);
	}
	
	private WebServiceException buildWebServiceError(final String errorMsg) {
		return new WebServiceException(errorMsg);
	}
	
	/**
	 * Looks the message up through App, so errors carry the localized text of the given string
	 * resource.
	 */
	private WebServiceException buildWebServiceError(final int errorMsgId) {
		return buildWebServiceError(App.getResourceString(errorMsgId));
	}

	/**
	 * A SocketException maps to the bad-connection message; any other I/O failure, including a
	 * body that can't be read, maps to the incorrect-response message.
	 */
	private WebServiceException handleIOException(IOException ex) {
		return ex instanceof SocketException ?
				buildWebServiceError(R.string.webservice_error_bad_connection) :
				buildWebServiceError(R.string.webservice_error_incorrect_response);
	}
	
	/**
	 * The JSON and date handlers ignore the cause and give the same incorrect-response message, so
	 * callers can't tell which part of a reply was malformed.
	 */
	private WebServiceException handleJSONException(JSONException ex) {
		return buildWebServiceError(R.string.webservice_error_incorrect_response);
	}
	
	private WebServiceException handleDateParseException(ParseException ex) {
		return buildWebServiceError(R.string.webservice_error_incorrect_response);
	}
	
	/*
	 * Types
	 */
	public enum RequestMethod
	{
		/**
		 * Every call in this class uses POST; a GET would go out without a body, because doRequest
		 * attaches the entity only for POST and PUT.
		 */
		GET,
		POST,
		PUT
	};

}
