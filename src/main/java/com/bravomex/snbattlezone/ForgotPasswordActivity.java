/*
 * Lets a user request a password-reset email for the account behind an entered address. A tap on
 * the send button validates the trimmed email locally, then hands it to Firebase Authentication's
 * sendPasswordResetEmail. While the request is pending, setLoading swaps the button label for a
 * progress bar. On success, showSuccessState reveals a confirmation panel and leaves the send
 * button dimmed. On failure, the exception type picks a toast message.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;

public class ForgotPasswordActivity extends AppCompatActivity {

    private static final String TAG = "ForgotPassword";

    private FirebaseAuth mAuth;

    private TextInputLayout tilResetEmail;
    private TextInputEditText etResetEmail;
    private MaterialButton btnSendReset;
    private MaterialButton btnBackToLogin;
    private ProgressBar pbLoading;

    // Success state
    private View successState;
    private TextView tvSuccessEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mAuth = FirebaseAuth.getInstance();

        tilResetEmail   = findViewById(R.id.tilResetEmail);
        etResetEmail    = findViewById(R.id.etResetEmail);
        btnSendReset = findViewById(R.id.btnSendReset);
        btnBackToLogin  = findViewById(R.id.btnBackToLogin);
        pbLoading       = findViewById(R.id.pbLoading);
        successState    = findViewById(R.id.successState);
        tvSuccessEmail  = findViewById(R.id.tvSuccessEmail);

        // Both back controls just finish the activity, returning to whatever screen launched it.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        btnSendReset.setOnClickListener(v -> attemptSendReset());
        btnBackToLogin.setOnClickListener(v -> finish());
    }

    private void attemptSendReset() {
        // Clears the previous error first, so a corrected entry doesn't keep showing a stale
        // message.
        tilResetEmail.setError(null);

        String email = etResetEmail.getText() != null
                ? etResetEmail.getText().toString().trim() : "";

        // Invalid input returns here, before any network request is made.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilResetEmail.setError("Enter a valid email address");
            return;
        }

        // Disables the button before the request starts, so repeated taps can't send several reset
        // emails.
        setLoading(true);

        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(task -> {
                    // Loading is cleared before showSuccessState runs, because that method
                    // disables the button again. Reversing the order would leave the button
                    // enabled after success.
                    setLoading(false);
                    if (task.isSuccessful()) {
                        showSuccessState(email);
                    } else {
                        Exception e = task.getException();
                        String message;
                        // A null exception and any unlisted type fall through to the generic
                        // message.
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            message = "This email address is not valid";
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            message = "Too many attempts. Please wait a bit and try again.";
                        } else {
                            message = "Couldn't send reset email. Please try again.";
                        }
                        // The raw error goes only to the log; the user sees the friendlier
                        // message.
                        Log.e(TAG, "Reset email failed: " + (e != null ? e.getMessage() : "unknown"));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener(e -> {
                    setLoading(false);
                    Log.e(TAG, "Reset email network failure: " + e.getMessage());
                    Toast.makeText(this, "Network error. Check your connection and try again.", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Nothing in this class re-enables the button, so one success ends sending for this activity
     * instance.
     */
    private void showSuccessState(String email) {
        tvSuccessEmail.setText("We've sent instructions to " + email);
        successState.setVisibility(View.VISIBLE);
        btnSendReset.setEnabled(false);
        btnSendReset.setAlpha(0.5f);
    }

    private void setLoading(boolean loading) {
        btnSendReset.setEnabled(!loading);
        // The label is blanked while loading so the progress bar stands in for it.
        btnSendReset.setText(loading ? "" : "SEND RESET LINK");
        pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
