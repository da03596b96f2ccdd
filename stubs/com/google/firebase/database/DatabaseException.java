/*
 * Stand-in for com.google.firebase.database.DatabaseException of the Firebase Realtime Database
 * client, which no registry here serves. Thrown for bad paths and for values that cannot be
 * converted to or from the stored form.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
