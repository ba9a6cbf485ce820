// Stand-in for Firebase Authentication's sign-in result (see FirebaseAuth); the signed-in user
// is read from FirebaseAuth.getCurrentUser.
package com.google.firebase.auth;

public class AuthResult {
}
