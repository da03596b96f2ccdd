/*
 * Stand-in for com.google.firebase.database.DatabaseError of the Firebase Realtime Database
 * client, which no registry here serves. The in-memory database never fails, so nothing here
 * creates one today; it exists for the callers' onCancelled and onComplete signatures.
 */
package com.google.firebase.database;

public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
