/*
 * Stand-in for the Facebook SDK's AccessToken, compiled with the app: the real SDK would reach
 * outside hosts. Nobody signs in through it here, so there is never a current token.
 */
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
