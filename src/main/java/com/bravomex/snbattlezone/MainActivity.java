/*
 * Splash screen that picks the first real screen at launch. Without a stored session it goes to
 * login; otherwise it first checks the stored user id and token with the server. A success
 * refreshes the saved profile and opens the dashboard, a rejection logs out and opens login, a
 * block shows the dialog without moving on, and a network error opens the dashboard with the
 * session as stored. Every route goes through navigateAfterMinDelay, which keeps the splash up for
 * at least MIN_SPLASH_TIME_MS from onCreate.
 */
package com.bravomex.snbattlezone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.BlockManager;
import com.bravomex.snbattlezone.classes.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final long MIN_SPLASH_TIME_MS = 1500;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    private long startTime;

    private TextView tvVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        tvVersion = findViewById(R.id.tvVersion);
        if (tvVersion != null) {
            tvVersion.setText("v1.2.5");
        }
        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);
        startTime = System.currentTimeMillis();

        if (sessionManager.isLoggedIn()) {
            verifySessionWithServer();
        } else {
            navigateAfterMinDelay(LoginActivity.class);
        }
    }

    private void verifySessionWithServer() {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
        } catch (JSONException e) {
            navigateAfterMinDelay(LoginActivity.class);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiConfig.VERIFY_SESSION_URL,
                body,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            JSONObject data = response.getJSONObject("data");

                            if (data.optInt("is_blocked", 0) == 1) {
                                BlockManager.showBlockDialog(this,
                                        data.optString("block_reason", ""));
                                return;
                            }

                            // The stored token is kept; only profile fields and balances are taken
                            // from the reply.
                            sessionManager.saveSession(
                                    data.getInt("id"),
                                    data.getString("username"),
                                    data.getString("full_name"),
                                    data.getString("email"),
                                    sessionManager.getToken(),
                                    data.getDouble("wallet_balance"),
                                    data.getDouble("diamonds")
                            );
                            navigateAfterMinDelay(DashboardActivity.class);
                        } else {
                            sessionManager.logout();
                            navigateAfterMinDelay(LoginActivity.class);
                        }
                    } catch (JSONException e) {
                        navigateAfterMinDelay(LoginActivity.class);
                    }
                },
                error -> navigateAfterMinDelay(DashboardActivity.class)
        );

        requestQueue.add(request);
    }

    /**
     * Waits only for what is left of the minimum time: a reply after 400 ms waits 1100 ms more,
     * while one after 2000 ms gives a negative value that max turns into 0, so navigation is
     * immediate.
     */
    private void navigateAfterMinDelay(Class<?> destination) {
        long elapsed = System.currentTimeMillis() - startTime;
        long remaining = Math.max(0, MIN_SPLASH_TIME_MS - elapsed);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(this, destination);
            // Clearing the task removes the splash from the back stack before the destination
            // opens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }, remaining);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
