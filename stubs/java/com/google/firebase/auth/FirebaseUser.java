package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FirebaseUser: the type of FirebaseAuth's current user;
 * callers only test it for null.
 */
public abstract class FirebaseUser {
}
