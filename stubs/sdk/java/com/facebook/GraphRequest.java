// Stand-in for the Facebook SDK's com.facebook.GraphRequest: reads "me" and "me/friends" from the stand-in
// server (System property "standin.facebook.graph", default http://localhost:18080/graph) with a plain HTTP GET.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String path;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String path, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.path = path;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK's executeAsync returns a GraphRequestAsyncTask; this stub returns nothing and runs
     * the read on a plain thread.
     */
    public void executeAsync() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject json = null;
            FacebookException error = null;
            try {
                json = new JSONObject(get());
                if (arrayCallback != null && json.optJSONArray("data") == null) {
                    throw new FacebookException("no data in Graph reply");
                }
            } catch (Exception e) {
                json = null;
                error = e instanceof FacebookException ? (FacebookException) e : new FacebookException(e);
            }
            final JSONObject result = json;
            // The SDK's GraphResponse.getError gives a FacebookRequestError; here every failure,
            // such as a non-200 status, a body that is not JSON or a friends reply without a data
            // array, becomes a FacebookException.
            final GraphResponse response = new GraphResponse(error);
            main.post(() -> {
                if (objectCallback != null) {
                    objectCallback.onCompleted(result, response);
                } else {
                    arrayCallback.onCompleted(result == null ? null : result.optJSONArray("data"), response);
                }
            });
        }).start();
    }

    private String get() throws Exception {
        Uri.Builder uri = Uri.parse(System.getProperty("standin.facebook.graph", "http://localhost:18080/graph") + path).buildUpon()
                .appendQueryParameter("access_token", accessToken.getToken());
        for (String key : parameters.keySet()) {
            uri.appendQueryParameter(key, parameters.getString(key));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FacebookException("Graph HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
