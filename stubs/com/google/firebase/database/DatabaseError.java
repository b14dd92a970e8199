// Replacement for the Firebase Realtime Database, which no registry here serves: handed to onCancelled when the data
// file can't be read.
package com.google.firebase.database;

public class DatabaseError {
}
