// Stand-in for the Facebook SDK's FacebookSdk. No sign-in service is rebuilt: a test's own call to
// setTestAccount names the one account the stand-in signs in; with none set a login is cancelled.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSdk {

    static JSONObject account;

    public static void sdkInitialize(android.content.Context context) {
        // Nothing to set up: the account and the token live in memory only.
    }

    /** Sets the account the next login signs in; a null id clears it (the login is then cancelled). */
    public static void setTestAccount(String id, String name, String email, String gender, String birthday, String pictureUrl) {
        if (id == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("name", name).put("email", email)
                    .put("gender", gender).put("birthday", birthday).put("picture", pictureUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONObject getTestAccount() {
        return account;
    }
}
