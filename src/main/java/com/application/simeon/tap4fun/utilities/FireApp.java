/*
 * Initializes Firebase when the application process starts, before any activity code uses it.
 */
package com.application.simeon.tap4fun.utilities;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class FireApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
