/*
 * Stand-in for com.google.firebase.database.ValueEventListener of the Firebase Realtime Database
 * client, which no registry here serves. Called on the main thread.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
