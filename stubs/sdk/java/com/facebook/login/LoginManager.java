// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: signing in gives a stand-in account at once
// (token, profile) and reports onSuccess to the registered callback on the main Looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    public static final String STAND_IN_USER_ID = "1000000000000001";
    public static final String STAND_IN_USER_NAME = "Stand-in Facebook User";
    public static final String STAND_IN_TOKEN = "standin-facebook-token";

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Ignores the CallbackManager, through whose onActivityResult the SDK delivers sign-in results
     * to this callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Shows no sign-in screen; activity and permissions are ignored.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken(STAND_IN_TOKEN);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(STAND_IN_USER_ID, STAND_IN_USER_NAME));
        FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(new LoginResult(token)));
        }
    }
}
