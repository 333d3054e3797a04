package com.pelderix.android.service;

import com.pelderix.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Extension of HttpService which now simplifies handling the request and response tasks. When
 * a request is performed, the HttpResponse will be checked to determine if it is an accepted
 * status code, and if not the buildError method is called to convert it into an appropriate
 * ERROR exception which is thrown.
 * 
 * @param <ERROR> the type of application errors thrown when requests fail
 */
public abstract class HttpWebService<ERROR extends Exception> extends HttpService {

    /**
     * Perform a binary web request to the provided address and method
     * 
     * @param url the url of the service
     * @param type the type of the request, consult {@link RequestType} documentation for available
     *            options
     * @param params the {@link String} keyed params array where values can be Object or String[]
     *            for a parameter array, the key will take "[]" appended to it
     * @return the InputStream representing the response data of the request.
     * @throws ERROR if any error occurs
     */
    protected InputStream doResponseRequest(String url, RequestType type, Map<String, Object> params)
            throws ERROR {
        // The caller owns the returned stream and must close it. It is never null, because a
        // missing body is reported as ERROR.
        HttpEntity response = doRequest(url, type, params);
        final InputStream responseStream;
        // get the InputStream and throw error if it cannot be opened
        try {
            responseStream = response.getContent();
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        }
        // A response with no content stream is treated as a failure even when its status was
        // accepted.
        if (responseStream == null) {
            throw buildError(url, type, params, new IOException(
                    "Web service response required for this request"));
        }
        return responseStream;
    }

    /**
     * Perform a binary web request to the provided address and method and return the HttpEntity
     * which contains the data.
     * 
     * @param url the url of the service
     * @param type the type of the request, consult {@link RequestType} documentation for available
     *            options
     * @param params the {@link String} keyed params array where values can be Object or String[]
     *            for a parameter array, the key will take "[]" appended to it
     * @return the HttpEntity representing the response data of the request.
     * @throws ERROR if any error occurs
     */
    protected HttpEntity doRequest(String url, RequestType type, Map<String, Object> params)
            throws ERROR {

        final HttpResponse response;
        // execute the request and throw error if the request fails
        try {
            // Creation and execution failures both arrive as IOException here and are reported
            // with the request context.
            HttpRequestBase request = createRequest(url, type, params);
            response = executeRequest(request);
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        }
        // test the response for valid status code
        int code = response.getStatusLine().getStatusCode();
        if (IS_DEBUG) {
            Logger.verbose(LOG_TAG, "Response status code: " + code);
        }
        // Rejected statuses are converted before the entity is read, so buildError(int,
        // HttpResponse) receives the response with its body untouched.
        if (!isResponseStatusAccepted(code)) {
            throw buildError(code, response);
        }
        // The entity is not closed here; reading and releasing it is left to the caller.
        return response.getEntity();
    }

    /**
     * Determine if the status code from the response is accepted or should be considered a failed
     * request comparable to a 500 error code
     * 
     * @param statusCode the response status code to be accepted
     * @return true, indicating this request is a success, false otherwise for error codes
     */
    protected boolean isResponseStatusAccepted(int statusCode) {
        // Only 200, 201 and 202 count as success; every other code, including 204, becomes an
        // ERROR. Override to widen the set.
        switch (statusCode) {
            case HttpStatus.SC_ACCEPTED:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_OK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Build the error to be thrown from the provided status code. This call is not needed when
     * executing a request. That call calls this method
     * 
     * @param statusCode the status code of the request
     * @param response the response of the request - it should only be used to build the error
     *            (not parsed into data).
     * @return the error built (not thrown)
     */
    protected abstract ERROR buildError(int statusCode, HttpResponse response);

    /**
     * Called when a {@link IOException} is thrown when performing a request to the provided URL.
     * This allows for the generic conversion of the {@link IOException} into the application
     * specific ERROR.
     * 
     * @param url the url of the request
     * @param type the RequestType of the request
     * @param params the key/value parameter pairs included with the request
     * @param e the IOException thrown during processing
     * @return the application specific ERROR
     */
    protected abstract ERROR buildError(String url, RequestType type, Map<String, Object> params,
            IOException e);

}
