/*
 * Lets the user watch rewarded ads for diamonds, up to a daily limit set by the server.
 * loadAdStatus runs in onCreate and on every resume. It fetches the reward size, the limit, the
 * number watched today and can_watch, and bindAdStatus turns these into labels, a percentage
 * progress bar and a choice between the watch button and the limit notice. watchAd disables the
 * button and asks UnityAdManager for a rewarded ad. Only when the reward is earned does
 * watchAdRewardCallback POST the credentials, then update the stored balance and screen from the
 * reply, or reload the status if the server refuses.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.classes.UnityAdManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DiamondDepositActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    private SessionManager sessionManager;

    private TextView tvDiamondsBalance, tvRewardPerAd, tvAdsWatchedCount;
    private ProgressBar progressAdsToday, adLoadingIndicator;
    private MaterialButton btnWatchAd;
    private View limitReachedNotice;

    /**
     * Both are overwritten by every status response. currentReward feeds only the reward label.
     */
    private double currentReward = 0.0;
    private int dailyLimit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond_deposit);

        sessionManager = new SessionManager(this);
        requestQueue   = Volley.newRequestQueue(this);

        tvDiamondsBalance  = findViewById(R.id.tvDiamondsBalance);
        tvRewardPerAd      = findViewById(R.id.tvRewardPerAd);
        tvAdsWatchedCount  = findViewById(R.id.tvAdsWatchedCount);
        progressAdsToday   = findViewById(R.id.progressAdsToday);
        adLoadingIndicator = findViewById(R.id.adLoadingIndicator);
        btnWatchAd         = findViewById(R.id.btnWatchAd);
        limitReachedNotice = findViewById(R.id.limitReachedNotice);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnWatchAd.setOnClickListener(v -> watchAd());

        // The locally stored balance is shown at once, and it changes only after a successful
        // reward response.
        tvDiamondsBalance.setText(String.format(Locale.getDefault(),
                "%.2f", sessionManager.getDiamonds()));

        loadAdStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counts are refreshed each time the activity resumes, and resume also follows
        // onCreate.
        loadAdStatus();
    }

    // ─── Load current ad status ────────────────────────────────────────────

    private void loadAdStatus() {
        String url = ApiConfig.GET_AD_STATUS_URL
                + "?user_id="        + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts="            + System.currentTimeMillis();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            bindAdStatus(response.getJSONObject("data"));
                        } else {
                            // A false success hides the watch button and shows the limit notice,
                            // whatever the message says.
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            setLimitReached(true);
                        }
                    } catch (JSONException ignored) { }
                },
                error -> Toast.makeText(this, "Failed to load ad status", Toast.LENGTH_SHORT).show()
        );

        // Caching is off and the URL carries a timestamp, so each call returns current counts.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void bindAdStatus(JSONObject data) throws JSONException {
        currentReward = data.getDouble("diamond_reward");
        dailyLimit    = data.getInt("daily_limit");
        int watchedToday = data.getInt("watched_today");
        boolean canWatch = data.getBoolean("can_watch");

        tvRewardPerAd.setText("Earn " + formatDiamonds(currentReward) + " diamonds per ad");
        tvAdsWatchedCount.setText(watchedToday + " / " + dailyLimit);

        // A limit of zero gives 0 and avoids dividing by zero. Otherwise the result is truncated,
        // so 2 of 3 gives 66.66 and the bar shows 66.
        int progress = dailyLimit > 0
                ? (int) ((watchedToday / (float) dailyLimit) * 100) : 0;
        progressAdsToday.setProgress(progress);

        // The server's can_watch flag decides the button, not the counts computed here.
        setLimitReached(!canWatch);
    }

    private void setLimitReached(boolean reached) {
        btnWatchAd.setVisibility(reached ? View.GONE : View.VISIBLE);
        limitReachedNotice.setVisibility(reached ? View.VISIBLE : View.GONE);
    }

    // ─── Watch ad then POST reward ─────────────────────────────────────────

    private void watchAd() {
        btnWatchAd.setEnabled(false);
        adLoadingIndicator.setVisibility(View.VISIBLE);

        UnityAdManager.showRewardedAd(this, false, new UnityAdManager.AdRewardListener() {
            @Override
            public void onRewardEarned() {
                // The reward POST is sent only from this callback, so an ad that fails never
                // reaches the server.
                watchAdRewardCallback();
            }

            @Override
            public void onAdFailed() {
                // A failed ad restores the button and hides the spinner so the user can retry.
                resetButton();
                Toast.makeText(DiamondDepositActivity.this, "Failed to load ad. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Called after ad SDK confirms the reward. */
    private void watchAdRewardCallback() {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id",        sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
        }
        catch (JSONException e) { resetButton(); return; }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, ApiConfig.WATCH_AD_REWARD_URL, body,
                response -> {
                    // The button is restored before parsing, so it comes back even when the reply
                    // is malformed.
                    resetButton();
                    try {
                        boolean success = response.getBoolean("success");
                        String message  = response.getString("message");

                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                        if (success) {
                            JSONObject data = response.getJSONObject("data");
                            double newDiamonds = data.getDouble("new_diamonds_balance");
                            int watchedToday   = data.getInt("watched_today");
                            int limit          = data.getInt("daily_limit");
                            // Whether the user can watch again comes from remaining_today: 0 hides
                            // the button and shows the notice, and 1 or more keeps the button.
                            boolean canWatchAgain = data.getInt("remaining_today") > 0;

                            // The stored balance is replaced by the server's total, and the screen
                            // is updated without another status request.
                            sessionManager.updateDiamonds(newDiamonds);
                            tvDiamondsBalance.setText(String.format(Locale.getDefault(), "%.2f", newDiamonds));
                            tvAdsWatchedCount.setText(watchedToday + " / " + limit);
                            // Same formula as bindAdStatus but using the response's limit, so 5 of
                            // 10 gives 50.
                            int progress = limit > 0 ? (int)((watchedToday / (float) limit) * 100) : 0;
                            progressAdsToday.setProgress(progress);
                            setLimitReached(!canWatchAgain);
                        } else {
                            // Server rejected — refresh status to sync state
                            loadAdStatus();
                        }
                    } catch (JSONException ignored) { }
                },
                error -> {
                    resetButton();
                    Toast.makeText(this, "Failed to grant reward. Try again.", Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(request);
    }

    /**
     * Each path that ends a watch attempt calls this: ad failure, body failure, server reply and
     * network error.
     */
    private void resetButton() {
        btnWatchAd.setEnabled(true);
        adLoadingIndicator.setVisibility(View.GONE);
    }

    private String formatDiamonds(double amount) {
        return String.format(Locale.getDefault(), "%.2f", amount);
    }
}
