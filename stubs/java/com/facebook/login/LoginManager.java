// Stand-in for the Facebook SDK's LoginManager: a sign-in succeeds with the device's current access token
// when one is set, else it is cancelled.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager
{
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance()
    {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        if (AccessToken.getCurrentAccessToken() != null)
        {
            callback.onSuccess(new LoginResult());
        }
        else
        {
            callback.onCancel();
        }
    }
}
