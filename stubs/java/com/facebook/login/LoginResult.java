// Stand-in for the Facebook SDK's LoginResult: a successful sign-in (the app reads none of it).
package com.facebook.login;

public final class LoginResult
{
    LoginResult()
    {
    }
}
