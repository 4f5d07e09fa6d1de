/*
 * Stand-in for the Facebook SDK's LoginManager, compiled with the app: with no sign-in here,
 * logging out has nothing to end.
 */
package com.facebook.login;

public final class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
