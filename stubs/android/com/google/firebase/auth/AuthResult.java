package com.google.firebase.auth;

// Stands in for Firebase Authentication's sign-in result (firebase-auth is not served); the screens
// read nothing from it.

public interface AuthResult {
}
