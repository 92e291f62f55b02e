// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthException): a failed token request (GoogleAuthUtil here never fails).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
