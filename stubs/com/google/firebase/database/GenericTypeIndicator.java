// Stand-in for Firebase Realtime Database: names a generic type for DataSnapshot.getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
