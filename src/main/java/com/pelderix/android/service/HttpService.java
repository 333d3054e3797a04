package com.pelderix.android.service;

import com.pelderix.android.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

/**
 * Simplify HttpWebServices using Apache Http framework
 */
public abstract class HttpService {

    protected static final String LOG_TAG = "WebService";

    /**
     * Instance field read once when the service is constructed; changing the logger level later
     * does not affect an existing service.
     */
    protected final boolean IS_DEBUG = Logger.isDebugEnabled();

    protected HttpService() {

    }

    /**
     * Encodes as form-urlencoded text in UTF-8, so a space becomes '+', e.g. "a b&c" gives
     * "a+b%26c".
     */
    public static String encode(String encode) {
        try {
            return URLEncoder.encode(encode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // cannot fail, this is just to avoid the mandatory try/catch
            return URLEncoder.encode(encode);
        }
    }

    public static String decode(String decode) {
        try {
            return URLDecoder.decode(decode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // cannot fail, this is just to avoid the mandatory try/catch
            return URLDecoder.decode(decode);
        }
    }

    /**
     * Perform a web request to the provided address and method
     * 
     * @param url the url of the service
     * @param type the type of the request, consult {@link RequestType} documentation for available
     *            options
     * @return an HttpResponse from executing the request
     */
    protected HttpResponse executeRequest(String url, RequestType type) throws IOException {
        HttpRequestBase request = createRequest(url, type, null);
        return executeRequest(request);
    }

    /**
     * Perform a web request to the provided address and method
     * 
     * @param url the url of the service
     * @param type the type of the request, consult {@link RequestType} documentation for available
     *            options
     * @param params the {@link String} keyed params array where values can be Object or String[]
     *            for a parameter array, the key will take "[]" appended to it
     * @return an HttpResponse from executing the request
     */
    protected HttpResponse executeRequest(String url, RequestType type, Map<String, Object> params)
            throws IOException {
        HttpRequestBase request = createRequest(url, type, params);
        return executeRequest(request);
    }

    /**
     * Execute the provided HttpRequest
     * 
     * @param request the HttpRequest
     * @return the HttpResponse from the request
     */
    protected HttpResponse executeRequest(HttpRequestBase request) throws IOException {
        // A new client comes from createHttpClient on every call, so by default no connection
        // state is shared between requests.
        HttpClient client = createHttpClient(request);
        // HTTP/1.1 is forced on whichever client is returned, replacing any protocol version an
        // override set.
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        return client.execute(request);
    }

    /**
     * Create the HttpClient used in all request
     * 
     * @param request the request to be executed
     * @return the HttpClient
     */
    protected HttpClient createHttpClient(HttpRequestBase request) {
        return new DefaultHttpClient();
    }

    /**
     * Create the HttpRequest for the provided url based service call
     * 
     * @param url the full url including any non parameter values (i.e. authentication)
     * @param type the http method type
     * @return the filled http request
     */
    protected HttpRequestBase createRequest(String url, RequestType type) throws IOException {
        return createRequest(url, type, null);
    }

    /**
     * Create the HttpRequest for the provided url based service call
     * 
     * @param url the full url including any non parameter values (i.e. authentication)
     * @param type the http method type
     * @param params the parameters to be serialized correctly for the specified request method.
     * @return the filled http request
     */
    protected HttpRequestBase createRequest(String url, RequestType type,
            Map<String, Object> params) throws IOException {

        HttpRequestBase request;
        // Generic HttpRequestBase used to share logic after creation

        if (type.isEntityBased()) {
            // Entity based request
            HttpEntityEnclosingRequestBase entityRequest;
            // The default branch throws, so entityRequest is always assigned once the switch
            // completes; case order does not matter.
            switch (type) {
                default:
                    throw new IllegalArgumentException("Unsupported entity based request type");
                case POST:
                    request = entityRequest = new HttpPost(url);
                    break;
                case PUT:
                    request = entityRequest = new HttpPut(url);
                    break;
            }

            List<NameValuePair> nvps = buildNamedParams(params);
            // Without parameters no entity is set, so the POST or PUT goes out with no body.
            if (nvps != null && nvps.size() != 0) {
                try {
                    // Parameters travel as a form-urlencoded body in UTF-8.
                    entityRequest.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e1) {
                    // this will never occur since UTF-8 is hard coded
                }
            }

        } else {
            // URL based request
            url = buildUrlParams(url, params);
            // Construct the correct HttpMethod and apply params
            switch (type) {
                default:
                    throw new IllegalArgumentException("Unsupported url based request type");
                case GET:
                    request = new HttpGet(url);
                    break;
                case DELETE:
                    request = new HttpDelete(url);
                    break;
                case HEAD:
                    request = new HttpHead(url);
                    break;
                case TRACE:
                    request = new HttpTrace(url);
                    break;
                case OPTIONS:
                    // Last case, so the missing break has no effect.
                    request = new HttpOptions(url);
            }
        }
        // Ensure request is in proper state
        setupRequestHeaders(type, request);
        // Logging runs after setupRequestHeaders so the verbose header dump includes the headers
        // added there.
        if (IS_DEBUG) {
            Logger.debug(LOG_TAG,
                    MessageFormat.format("Request [{0}] {1}", type.name(), request.getURI()
                            .toString()));
            // Entity requests carry params in the body, not the URI, so they are logged
            // separately; URL-based requests already show them in the logged URI.
            if (request instanceof HttpEntityEnclosingRequest && params != null && params.size() != 0) {
                StringBuilder p = new StringBuilder(params.size() * 64);
                p.append("Params [").append(params.size()).append("]: ");
                for (String k : params.keySet()) {
                    Object v = params.get(k);
                    p.append(k).append((v instanceof String[]) ? "[]" : "").append('=').append(v)
                            .append('&');
                }
                // Drops the trailing '&' left after the last pair; the loop runs at least once
                // because params is not empty.
                p.setLength(p.length() - 1);
                Logger.debug(LOG_TAG, p.toString());
            }
            if (Logger.isVerboseEnabled()) {
                Header[] headers = request.getAllHeaders();
                StringBuilder h = new StringBuilder(headers.length * 64);
                h.append("Headers: ").append(headers.length);
                for (Header header : headers) {
                    h.append("\nHeader: ").append(header.getName()).append(": ").append(
                            header.getValue());
                }
                Logger.verbose(LOG_TAG, h.toString());
            }
        }
        return request;
    }

    /**
     * Process the request before it is returned. Use this to add cookies or headers, etc. to the
     * request as needed.
     * 
     * @param type the http method type
     * @param request the request created
     */
    protected void setupRequestHeaders(RequestType type, HttpRequestBase request) {
        // An override replaces these defaults unless it calls super.
        request.addHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
        request.addHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
    }

    /**
     * Convert the provided parameters map into a {@link NameValuePair} list. Null does not
     * break this method.
     * 
     * @param params the {@link String} keyed params where values can be Object or String[]
     * @return the list of named value pairs
     */
    @SuppressWarnings("unchecked")
    protected List<NameValuePair> buildNamedParams(Map<String, Object> params) {

        // Generate the correct HttpParms list
        List<NameValuePair> nvps;
        if (params == null || params.size() == 0) {
            // The shared empty list is immutable; callers must not add to the list returned for
            // null or empty params.
            nvps = Collections.EMPTY_LIST;
        } else {
            nvps = new ArrayList<NameValuePair>(params.size());
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof String[]) {
                    // Array values expand to one pair per element under the same key, e.g. {"id":
                    // ["1","2"]} gives id[]=1 and id[]=2; null elements become empty strings.
                    key = key + "[]";
                    String[] values = (String[]) value;
                    for (String v : values) {
                        if (v == null) {
                            v = "";
                        }
                        nvps.add(new BasicNameValuePair(key, v));
                    }
                } else {
                    // A null scalar value is sent as an empty string.
                    nvps.add(new BasicNameValuePair(key, value != null ? value.toString() : ""));
                }
            }
        }
        return nvps;
    }

    /**
     * Build the proper url matching the input url param with the input params
     * 
     * @param url The url template
     * @param params the url params
     * @return the final url
     */
    protected String buildUrlParams(String url, Map<String, Object> params) {

        // With null or empty params the url is returned unchanged.
        if (params != null && params.size() != 0) {
            StringBuilder urlOut = new StringBuilder(url.length() + params.size() * 64);
            // Add the url and query param/parm separator
            urlOut.append(url).append(url.indexOf('?') == -1 ? '?' : '&');
            // The separator is '&' when the url already has a query, e.g. "/a?x=1" with {y: 2}
            // gives "/a?x=1&y=2".
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof String[]) {
                    // Keys are appended without encoding; only values pass through encode. Array
                    // values repeat the key with "[]", e.g. tags[]=a&tags[]=b.
                    key = key + "[]";
                    String[] values = (String[]) value;
                    for (String v : values) {
                        urlOut.append(key).append('=').append(v != null ? encode(v) : "")
                                .append('&');
                    }
                } else {
                    urlOut.append(key).append('=').append(
                            value != null ? encode(value.toString()) : "").append('&');
                }
            }
            // truncate the final &separator
            urlOut.setLength(urlOut.length() - 1);
            url = urlOut.toString();
        }
        return url;
    }

    /**
     * POST and PUT send params as a form body; all other types append them to the url.
     */
    protected enum RequestType {
        /** GET request for web service method **/
        GET,
        /** POST request for web service method **/
        POST,
        /** PUT request for web service method **/
        PUT,
        /** DELETE request for web service method **/
        DELETE,
        /** HEAD request for web service method **/
        HEAD,
        /** TRACE request for web service method **/
        TRACE,
        /** OPTIONS request for web service method **/
        OPTIONS;

        public boolean isEntityBased() {
            return this == POST || this == PUT;
        }
    }
}
