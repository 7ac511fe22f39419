package com.google.firebase.auth;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Authentication's FirebaseAuth (a sign-in service is not rebuilt): one
 * instance with the current user (null while no one is signed in; nothing in this app signs in to
 * Firebase), signOut, and auth state listeners called when added and on every sign-out.
 */
public class FirebaseAuth {
    public static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    public volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }
}
