package com.pelderix.android.service;

import com.pelderix.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extension of HttpWebService which simplifies parsing of JSON data
 * 
 * @param <ERROR>
 *            the type of application errors thrown when requests fail
 */
public abstract class HttpJSONWebService<ERROR extends Exception> extends HttpWebService<ERROR> {

    /**
     * Perform a binary web request to the provided address and method and return a JSONObject
     * 
     * @param url the url of the service
     * @param type the type of the request, consult {@link HttpService} documentation for available
     *            options
     * @param params the {@link String} keyed params array where values can be Object or String[]
     *            for a parameter array, the key will take "[]" appended to it
     * @return the JSONObject representing the response data of the request
     * @throws ERROR if any error occurs
     */
    protected JSONObject doJSONRequest(String url, RequestType type, Map<String, Object> params)
            throws ERROR {
        // The stream returned here belongs to this method; the finally block closes it on success
        // and on every failure path.
        InputStream response = doResponseRequest(url, type, params);
        try {
            // The whole body is read into memory before parsing, so the debug log shows exactly
            // the text that was parsed.
            String result = IOUtils.toString(response);
            if (IS_DEBUG) {
                Logger.debug(LOG_TAG, "Response: " + result);
            }
            return new JSONObject(result);
        } catch (IOException e) {
            // Read failures keep the request context (url, type, params) for the error; malformed
            // JSON goes through the parse-only buildError instead.
            throw buildError(url, type, params, e);
        } catch (JSONException e) {
            throw buildError(e);
        } finally {
            IOUtils.closeQuietly(response);
        }
    }

    /**
     * Perform a binary web request to the provided address and method and return a JSONArray
     * 
     * @param url the url of the service
     * @param type the type of the request, consult {@link HttpService} documentation for available
     *            options
     * @param params the {@link String} keyed params array where values can be Object or String[]
     *            for a parameter array, the key will take "[]" appended to it
     * @return the JSONArray representing the response data of the request
     * @throws ERROR if any error occurs
     */
    protected JSONArray doJSONArrayRequest(String url, RequestType type, Map<String, Object> params)
            throws ERROR {
        InputStream response = doResponseRequest(url, type, params);
        try {
            String result = IOUtils.toString(response);
            if (IS_DEBUG) {
                Logger.debug(LOG_TAG, "Response: " + result);
            }
            // Same flow as doJSONRequest, but the body must be a top-level JSON array; an object
            // body fails as a JSONException.
            return new JSONArray(result);
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        } catch (JSONException e) {
            throw buildError(e);
        } finally {
            IOUtils.closeQuietly(response);
        }
    }

    /**
     * Required field: a missing key or a value that cannot be read as this type becomes ERROR
     * through buildError(JSONException). The other getters without a default follow the same rule.
     */
    protected String getString(JSONObject json, String key) throws ERROR {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * Falls back to defaultValue when the key is absent or holds JSON null, like the other
     * defaulted getters.
     */
    protected String getString(JSONObject json, String key, String defaultValue) throws ERROR {
        if (json.has(key) && !json.isNull(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defaultValue;
    }

    protected boolean getBoolean(JSONObject json, String key) throws ERROR {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * Defaulted getter: defaultValue is returned when the key is missing or holds JSON null. A
     * present value of the wrong type still raises ERROR instead of using the default.
     */
    protected boolean getBoolean(JSONObject json, String key, boolean defaultValue) throws ERROR {
        if (json.has(key) && !json.isNull(key)) {
            try {
                return json.getBoolean(key);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defaultValue;
    }

    protected int getInt(JSONObject json, String key) throws ERROR {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected int getInt(JSONObject json, String key, int defaultValue) throws ERROR {
        if (json.has(key) && !json.isNull(key)) {
            try {
                return json.getInt(key);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defaultValue;
    }

    protected long getLong(JSONObject json, String key) throws ERROR {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected long getLong(JSONObject json, String key, long defaultValue) throws ERROR {
        if (json.has(key) && !json.isNull(key)) {
            try {
                return json.getLong(key);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defaultValue;
    }

    protected double getDouble(JSONObject json, String key) throws ERROR {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected double getDouble(JSONObject json, String key, double defaultValue) throws ERROR {
        if (json.has(key) && !json.isNull(key)) {
            try {
                return json.getDouble(key);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defaultValue;
    }

    protected JSONObject getJSONObject(JSONObject json, String key) throws ERROR {
        try {
            return json.getJSONObject(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * Index-based variant for arrays; an out-of-range index or a non-object element raises ERROR.
     */
    protected JSONObject getJSONObject(JSONArray json, int index) throws ERROR {
        try {
            return json.getJSONObject(index);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected JSONArray getJSONArray(JSONObject json, String key) throws ERROR {
        try {
            return json.getJSONArray(key);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * Called when a {@link JSONException} is thrown when reading data out of the response. This
     * allows for the generic conversion of the {@link JSONException} into the application specific
     * ERROR.
     * 
     * @param e the JSONException thrown during parsing
     * @return the application specific ERROR
     */
    protected abstract ERROR buildError(JSONException e);
}
