// Stand-in for Play services' GoogleAuthException (thrown by the GoogleAuthUtil stand-in).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
