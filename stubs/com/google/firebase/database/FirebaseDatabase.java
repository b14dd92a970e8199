// Replacement for the Firebase Realtime Database, which no registry here serves: the data is a JSON tree read from the
// file that the system property firebase.database names, by default stubs/firebase-database.json.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty("firebase.database", "stubs/firebase-database.json"),
                new String[0]);
    }
}
