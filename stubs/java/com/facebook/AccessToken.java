// Stand-in for the Facebook SDK's AccessToken: the device's current Facebook token, none unless a test sets one.
package com.facebook;

public final class AccessToken
{
    /** Set by tests only: the token the stand-in sign-in answers with; null means the sign-in is cancelled. */
    public static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token)
    {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return currentAccessToken;
    }

    public String getToken()
    {
        return token;
    }
}
