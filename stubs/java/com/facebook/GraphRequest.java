// Stand-in for the Facebook SDK's GraphRequest: answers the "me" request from the account that
// FacebookSdk.setTestAccount set, for the fields asked ("picture..." gives picture.data.url).
// A token that is not that account's gives a null object, as a failed request does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Facebook SDK, whose executeAsync asks the Graph API over the network, this stub
 * answers from FacebookSdk's test account in memory and posts the callback to the main looper.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = answerMe();
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }

    private JSONObject answerMe() {
        JSONObject account = FacebookSdk.account;
        if (account == null || accessToken == null
                || !accessToken.getToken().equals("fbtoken-" + account.optString("id")))
            return null;
        try {
            JSONObject me = new JSONObject().put("id", account.getString("id"));
            for (String field : parameters.getString("fields", "").split(",")) {
                String name = field.split("\\.")[0].trim();
                if (name.equals("picture"))
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.opt("picture"))));
                else if (account.has(name))
                    me.put(name, account.get(name));
            }
            return me;
        } catch (JSONException e) {
            return null;
        }
    }
}
