/*
 * Registers a user in two steps: the form is checked locally, an email/password account is created
 * with Firebase Auth, and its uid plus the profile fields are posted as JSON to
 * ApiConfig.REGISTER_URL through Volley. A successful server reply is stored with SessionManager,
 * the OneSignal user is logged in with the server's id, and the dashboard replaces every activity
 * in the task. Any server-side failure signs the Firebase user out again, and setLoading keeps the
 * button disabled from the Firebase call until a result arrives.
 */
package com.bravomex.snbattlezone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the Firebase account, then the platform account through register.php, saves the
 * session and opens the dashboard.
 */
public class RegisterActivity extends AppCompatActivity {

    private TextInputLayout tilFullName, tilUsername, tilEmail, tilPassword, tilConfirmPassword;
    private TextInputEditText etFullName, etUsername, etEmail, etPassword, etConfirmPassword;
    private MaterialButton btnRegister;
    private ProgressBar pbLoading;

    private FirebaseAuth mAuth;
    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_register);

        mAuth = FirebaseAuth.getInstance();
        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        tilFullName = findViewById(R.id.tilFullName);
        tilUsername = findViewById(R.id.tilUsername);
        tilEmail = findViewById(R.id.tilEmail);
        tilPassword = findViewById(R.id.tilPassword);
        tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        etFullName = findViewById(R.id.etFullName);
        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnRegister = findViewById(R.id.btnRegister);
        pbLoading = findViewById(R.id.pbLoading);

        // The button is the only way into registration; each tap re-runs every check.
        btnRegister.setOnClickListener(v -> handleRegister());
        // Finishes this activity, going back to whichever one sits beneath it in the back stack.
        findViewById(R.id.tvGoToLogin).setOnClickListener(v -> finish());
    }

    /**
     * A null Editable gives "", and surrounding spaces are trimmed, so the password is also
     * checked and sent trimmed.
     */
    private static String text(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    private void handleRegister() {
        // Errors from a previous attempt are cleared first; every check then runs, so all invalid
        // fields show at once rather than only the first.
        tilFullName.setError(null);
        tilUsername.setError(null);
        tilEmail.setError(null);
        tilPassword.setError(null);
        tilConfirmPassword.setError(null);

        String fullName = text(etFullName);
        String username = text(etUsername);
        String email = text(etEmail);
        String password = text(etPassword);
        String confirm = text(etConfirmPassword);

        boolean valid = true;
        if (fullName.length() < 3) {
            tilFullName.setError("Enter your full name");
            valid = false;
        }
        // 3 to 20 letters, digits or underscores: "player_1" passes, while "ab" and "user-1" fail.
        if (!username.matches("[A-Za-z0-9_]{3,20}")) {
            tilUsername.setError("3-20 letters, digits or _");
            valid = false;
        }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setError("Enter a valid email");
            valid = false;
        }
        // Measured after trimming, so "  12345 " counts as 5 characters and fails.
        if (password.length() < 6) {
            tilPassword.setError("At least 6 characters");
            valid = false;
        }
        if (!confirm.equals(password)) {
            tilConfirmPassword.setError("Passwords do not match");
            valid = false;
        }
        if (!valid) return;

        setLoading(true);
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful() && mAuth.getCurrentUser() != null) {
                        registerWithServer(mAuth.getCurrentUser().getUid(), fullName, username, email);
                    } else {
                        setLoading(false);
                        // An email already in use is shown on the email field; any other failure
                        // only shows a toast.
                        if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                            tilEmail.setError("This email is already registered");
                        } else {
                            Toast.makeText(this, "Registration failed. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Runs only after Firebase has created and signed in the user; the server account is keyed by
     * that uid.
     */
    private void registerWithServer(String uid, String fullName, String username, String email) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", uid);
            body.put("full_name", fullName);
            body.put("username", username);
            body.put("email", email);
        } catch (JSONException e) {
            setLoading(false);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiConfig.REGISTER_URL, body,
                response -> {
                    // Loading is turned off before the body is parsed, so every branch below,
                    // success included, ends with the button enabled.
                    setLoading(false);
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // A missing or mistyped field throws JSONException here, skipping
                            // navigation and landing in the catch, which signs the user out.
                            sessionManager.saveSession(
                                    data.getInt("id"),
                                    data.getString("username"),
                                    data.getString("full_name"),
                                    data.getString("email"),
                                    data.getString("remember_token"),
                                    data.getDouble("wallet_balance"),
                                    data.getDouble("diamonds"));
                            // The server's numeric id becomes the OneSignal external id as text,
                            // e.g. 42 gives "42".
                            OneSignal.login(String.valueOf(data.getInt("id")));
                            Intent intent = new Intent(this, DashboardActivity.class);
                            // The dashboard becomes the only activity in a new task, so Back does
                            // not return to this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(this, response.optString("message", "Registration failed"), Toast.LENGTH_SHORT).show();
                            // The Firebase user created above is signed out but not deleted.
                            mAuth.signOut();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Unexpected response from server", Toast.LENGTH_SHORT).show();
                        mAuth.signOut();
                    }
                },
                error -> {
                    // Volley sends network failures and error status replies here, and the
                    // Firebase user is signed out as in the other failure paths.
                    setLoading(false);
                    Toast.makeText(this, "Couldn't connect to server. Please check your internet connection.", Toast.LENGTH_LONG).show();
                    mAuth.signOut();
                });
        requestQueue.add(request);
    }

    private void setLoading(boolean loading) {
        btnRegister.setEnabled(!loading);
        // The label is emptied while loading and restored from R.string.btn_register afterwards.
        btnRegister.setText(loading ? "" : getString(R.string.btn_register));
        pbLoading.setVisibility(loading ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }
}
