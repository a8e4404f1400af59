/*
 * Thin wrappers over the Facebook SDK's current access token and login state.
 */
package app.util;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class FacebookUtil {
	
	public static void clearAccessToken() {
    	try {
		    // Any Throwable from logout is swallowed.
		    LoginManager.getInstance().logOut();
    	} catch (Throwable e) {    		
    	}		
	}
	
	/**
	 * True whenever a token exists, even an expired one.
	 */
	public static boolean isFacebookOpen() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null;
	}
	
	public static String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		String accessTokenValue = null;
		if (accessToken != null) {
			accessTokenValue = accessToken.getToken();
		}
		return accessTokenValue;
	}
	
	/**
	 * Without a token this returns false, the same answer as for a valid token.
	 */
	public static boolean isAccessTokenExpired() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean expired = false;
		if (accessToken != null) {
			expired = accessToken.isExpired();
		}
		return expired;
	}
}
