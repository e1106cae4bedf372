// Stand-in for Firebase Realtime Database: value listener, called on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /**
     * Never called by the stand-in.
     */
    void onCancelled(DatabaseError databaseError);
}
