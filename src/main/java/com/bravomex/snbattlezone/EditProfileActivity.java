/*
 * Edits the user's full name and phone number. loadCurrentProfile sets an avatar letter from the
 * stored username, then sends a GET for the full profile to fill the two fields and the read-only
 * email. saveProfile checks the input locally, disables the button, POSTs the credentials with the
 * new values, and closes the screen when the server reports success. resetButton restores the
 * button after every reply, after a network error, and when the body cannot be built.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    private SessionManager sessionManager;

    private TextInputEditText etFullName, etPhone;
    private TextView tvAvatarInitial, tvEmailReadonly;
    private MaterialButton btnSaveProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        sessionManager = new SessionManager(this);
        requestQueue   = Volley.newRequestQueue(this);

        etFullName       = findViewById(R.id.etFullName);
        etPhone          = findViewById(R.id.etPhone);
        tvAvatarInitial  = findViewById(R.id.tvAvatarInitial);
        tvEmailReadonly  = findViewById(R.id.tvEmailReadonly);
        btnSaveProfile   = findViewById(R.id.btnSaveProfile);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSaveProfile.setOnClickListener(v -> saveProfile());

        loadCurrentProfile();
    }

    private void loadCurrentProfile() {
        // Avatar initial from the stored username
        String username = sessionManager.getUsername();
        // The letter is set only when a username is stored, so "player" gives "P". Otherwise the
        // view keeps its layout value.
        if (!username.isEmpty()) {
            tvAvatarInitial.setText(String.valueOf(Character.toUpperCase(username.charAt(0))));
        }

        // Fetch live data from API
        String url = ApiConfig.GET_PROFILE_FULL_URL
                + "?user_id="        + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts="            + System.currentTimeMillis();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // optString with an empty default means a missing field shows as blank
                            // instead of throwing. When success is false, the fields are left
                            // unchanged.
                            String fullName = data.optString("full_name", "");
                            etFullName.setText(fullName);
                            etPhone.setText(data.optString("phone", ""));
                            tvEmailReadonly.setText(data.optString("email", ""));
                        }
                    } catch (JSONException ignored) { }
                },
                error -> Toast.makeText(this, "Failed to load profile", Toast.LENGTH_SHORT).show()
        );
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void saveProfile() {
        // getText can return null, so it is guarded, and trimming means input made only of spaces
        // counts as empty.
        String fullName = etFullName.getText() != null
                ? etFullName.getText().toString().trim() : "";
        String phone = etPhone.getText() != null
                ? etPhone.getText().toString().trim() : "";

        // Basic validation
        if (fullName.length() < 2) {
            etFullName.setError("Enter a valid name");
            return;
        }
        // The phone is optional, but a non-empty value must be exactly ten digits 0-9. "98765
        // 43210" fails because of the inner space, and a leading "+" also fails.
        if (!phone.isEmpty() && !phone.matches("^[0-9]{10}$")) {
            etPhone.setError("Enter a valid 10-digit number");
            return;
        }

        // The button is disabled so a second tap cannot send a duplicate save while the first is
        // pending.
        btnSaveProfile.setEnabled(false);
        btnSaveProfile.setText("SAVING...");

        JSONObject body = new JSONObject();
        try {
            body.put("user_id",        sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
            body.put("full_name",      fullName);
            // An empty phone is sent as an empty string, not left out of the body.
            body.put("phone",          phone);
        }
        catch (JSONException e) { resetButton(); return; }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, ApiConfig.UPDATE_PROFILE_URL, body,
                response -> {
                    // The button is restored before parsing, so it recovers even if the reply
                    // lacks message or success.
                    resetButton();
                    try {
                        String message = response.getString("message");
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                        // The server's message is shown either way, but the screen closes only
                        // when success is true.
                        if (response.getBoolean("success")) {
                            // Profile saved; close this screen
                            finish();
                        }
                    } catch (JSONException ignored) { }
                },
                error -> {
                    resetButton();
                    Toast.makeText(this, "Failed to update profile", Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(request);
    }

    private void resetButton() {
        btnSaveProfile.setEnabled(true);
        btnSaveProfile.setText("SAVE CHANGES");
    }
}
