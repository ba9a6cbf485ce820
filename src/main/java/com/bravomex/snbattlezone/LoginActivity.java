/*
 * Signs a user in with Firebase email and password, then registers that sign-in with the app's own
 * server, and only a successful, unblocked server reply creates the local session and opens the
 * dashboard. handleLogin checks the fields and calls Firebase; on success syncUserWithServer POSTs
 * the Firebase uid and email, and handleServerResponse saves the session, links the OneSignal user
 * and navigates. The server error, rejection, block and malformed-reply paths sign the Firebase
 * user back out. setLoading brackets the whole exchange by disabling the button and showing the
 * spinner.
 */
package com.bravomex.snbattlezone;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.BlockManager;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.onesignal.OneSignal;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private TextInputLayout tilEmail, tilPassword;
    private TextInputEditText etEmail, etPassword;
    private MaterialButton btnLogin;
    private ProgressBar pbLoading;
    private TextView tvGoToRegister;

    private FirebaseAuth mAuth;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);


        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        // A stored session skips the form entirely; the return keeps the views and listeners from
        // being set up on an activity that is already finishing.
        if (sessionManager.isLoggedIn()) {
            goToDashboard();
            return;
        }

        tilEmail = findViewById(R.id.tilEmail);
        tilPassword = findViewById(R.id.tilPassword);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        pbLoading = findViewById(R.id.pbLoading);
        tvGoToRegister = findViewById(R.id.tvGoToRegister);

        btnLogin.setOnClickListener(v -> handleLogin());

        tvGoToRegister.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));

        findViewById(R.id.tvForgotPassword).setOnClickListener(v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));

        setupTermsText();
    }

    /**
     * Makes the two policy phrases in the terms string tappable. Only the first occurrence of each
     * is linked, and a phrase missing from the resource text, for example in a translation, gets
     * no span because indexOf returns -1.
     */
    private void setupTermsText() {
        TextView tvTerms = findViewById(R.id.tvTerms);
        String fullText = getString(R.string.login_terms_text);
        SpannableString spannableString = new SpannableString(fullText);

        String termsPart = "Terms of Service";
        String privacyPart = "Privacy Policy";

        int termsStartIndex = fullText.indexOf(termsPart);
        int privacyStartIndex = fullText.indexOf(privacyPart);

        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                openWebPage(ApiConfig.TERMS_CONDITIONS_URL, "Terms of Service");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from super but swaps the underline for bold text.
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                openWebPage(ApiConfig.PRIVACY_POLICY_URL, "Privacy Policy");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };

        if (termsStartIndex != -1) {
            spannableString.setSpan(clickableSpanTerms, termsStartIndex, termsStartIndex + termsPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (privacyStartIndex != -1) {
            spannableString.setSpan(clickableSpanPrivacy, privacyStartIndex, privacyStartIndex + privacyPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvTerms.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The page address and heading reach WebActivity as the extras named url and title.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void handleLogin() {
        tilEmail.setError(null);
        tilPassword.setError(null);

        // Both values are trimmed, so spaces typed around the password are not sent to Firebase.
        String email = Objects.requireNonNull(etEmail.getText()).toString().trim();
        String password = Objects.requireNonNull(etPassword.getText()).toString().trim();

        boolean valid = true;

        // Both fields are checked before returning, so the user sees every field error at once.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setError("Enter a valid email");
            valid = false;
        }
        if (TextUtils.isEmpty(password)) {
            tilPassword.setError("Enter your password");
            valid = false;
        }
        if (!valid) return;

        // Disabling the button here stops a second tap from starting another sign-in while this
        // one runs.
        setLoading(true);

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser firebaseUser = mAuth.getCurrentUser();
                        if (firebaseUser != null) {
                            syncUserWithServer(firebaseUser.getUid(), email);
                        }
                    } else {
                        setLoading(false);
                        Exception error = task.getException();
                        String message;
                        // An unknown account and a wrong password give the same message, and every
                        // other failure gets a generic one.
                        if (error instanceof FirebaseAuthInvalidUserException
                                || error instanceof FirebaseAuthInvalidCredentialsException) {
                            message = "Incorrect email or password";
                        } else {
                            message = "Login failed. Please try again.";
                        }
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the Firebase uid and the typed email as the JSON body; the session itself comes from
     * the server's reply, not from Firebase.
     */
    private void syncUserWithServer(String uid, String email) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", uid);
            body.put("email", email);
        } catch (JSONException e) {
            setLoading(false);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiConfig.LOGIN_URL,
                body,
                response -> {
                    setLoading(false);
                    handleServerResponse(response);
                },
                error -> {
                    setLoading(false);
                    String msg;
                    // A networkResponse means the server answered with an HTTP error, shown with
                    // its code, for example Server error (500); without one no reply arrived at
                    // all.
                    if (error.networkResponse != null) {
                        msg = "Server error (" + error.networkResponse.statusCode + "). Please try again.";
                    } else {
                        msg = "Couldn't connect to server. Please check your internet connection.";
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Volley error: " + error.getMessage());
                    mAuth.signOut();
                }
        );

        // Starts with a 15 second timeout and uses Volley's default retry count and backoff
        // multiplier, so the one retry waits 30 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15_000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        requestQueue.add(request);
    }

    private void handleServerResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            // message is read before success is checked, so even a successful reply without a
            // message throws and is handled as an unexpected response.
            String message = response.getString("message");

            if (success) {
                JSONObject data = response.getJSONObject("data");

                // A missing is_blocked counts as 0. A blocked account gets the dialog and is
                // signed out before any session is saved.
                if (data.optInt("is_blocked", 0) == 1) {
                    BlockManager.showBlockDialog(this,
                            data.optString("block_reason", ""));
                    mAuth.signOut();
                    return;
                }

                // The stored id and remember_token are the server's values, which later requests
                // send back instead of the Firebase uid.
                sessionManager.saveSession(
                        data.getInt("id"),
                        data.getString("username"),
                        data.getString("full_name"),
                        data.getString("email"),
                        data.getString("remember_token"),
                        data.getDouble("wallet_balance"),
                        data.getDouble("diamonds")
                );

                // Links this device's OneSignal user to the server id, then sets a tag named
                // user_id to the username.
                OneSignal.login(String.valueOf(data.getInt("id")));
                OneSignal.getUser().addTag("user_id", data.getString("username"));
                
                goToDashboard();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                mAuth.signOut();
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Unexpected response from server", Toast.LENGTH_SHORT).show();
            mAuth.signOut();
        }
    }

    private void setLoading(boolean loading) {
        btnLogin.setEnabled(!loading);
        // The label is cleared while loading so the spinner shows in its place, then restored from
        // the string resource.
        btnLogin.setText(loading ? "" : getString(R.string.btn_login));
        pbLoading.setVisibility(loading ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    private void goToDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // Clearing the task means Back from the dashboard leaves the app instead of returning
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
