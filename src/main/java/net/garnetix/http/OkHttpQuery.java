package net.garnetix.http;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;

import net.garnetix.R;
import net.garnetix.listener.HttpResponseListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the server: a POST when it has a body, else a GET. The listener is called on the
 * main thread. When a view is given, its "progress" child shows while the request runs and its
 * "error_view" child is hidden when the request starts.
 */
public class OkHttpQuery {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private final HttpResponseListener listener;
    private final RequestBody body;
    private final View view;

    public OkHttpQuery(String url, HttpResponseListener listener) {
        this(url, listener, null, null);
    }

    public OkHttpQuery(String url, HttpResponseListener listener, View view) {
        this(url, listener, null, view);
    }

    public OkHttpQuery(String url, HttpResponseListener listener, RequestBody body, View view) {
        this.url = url;
        this.listener = listener;
        this.body = body;
        this.view = view;
    }

    public void execute() {
        setChildVisibility(R.id.error_view, View.GONE);
        setChildVisibility(R.id.progress, View.VISIBLE);
        Request.Builder request = new Request.Builder().url(url);
        if (body != null) request.post(body);
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> finish(e.getMessage(), 0, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                mainHandler.post(() -> finish(null, response.code(), text));
            }
        });
    }

    /**
     * A 2xx JSON answer goes to onAnswerReceived. Anything else goes to onError, with the answer's
     * "message" when it has one.
     */
    private void finish(String failure, int code, String text) {
        setChildVisibility(R.id.progress, View.GONE);
        if (text == null) {
            listener.onError(failure, code);
            return;
        }
        try {
            JSONObject answer = new JSONObject(text);
            if (code / 100 == 2) {
                listener.onAnswerReceived(answer);
            } else {
                listener.onError(answer.optString("message", null), code);
            }
        } catch (JSONException e) {
            listener.onError(e.getMessage(), code);
        }
    }

    private void setChildVisibility(int id, int visibility) {
        View child = view == null ? null : view.findViewById(id);
        if (child != null) child.setVisibility(visibility);
    }
}
