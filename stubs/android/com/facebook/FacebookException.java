package com.facebook;

// Stands in for Facebook Login's error (a sign-in service that can't be had here); the stand-in
// login never fails.

public class FacebookException extends RuntimeException {
}
