package net.garnetix.listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the outcome of an OkHttpQuery on the main thread.
 */
public interface HttpResponseListener {
    void onAnswerReceived(JSONObject response) throws JSONException;

    /**
     * The cause is the server's message or the failure's, and code is the HTTP status (0 when no
     * answer came).
     */
    void onError(String cause, int code);
}
