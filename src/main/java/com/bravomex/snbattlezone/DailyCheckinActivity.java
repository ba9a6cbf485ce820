/*
 * Shows the user's check-in streak and reward grid, and lets them claim today's reward. loadStatus
 * sends a GET with the user id, token and a timestamp, and bindStatus rebuilds one card per reward
 * entry and sets the claim button from already_claimed_today. claimReward POSTs the same
 * credentials. On success it stores the new diamond balance in SessionManager, asks UnityAdManager
 * to show a rewarded ad, and calls loadStatus again so the grid and button reflect the claim. The
 * claim button is disabled while a claim is pending and re-enabled when the claim fails.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.classes.UnityAdManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCheckinActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    private SessionManager sessionManager;

    private View loadingIndicator;
    private View scrollContent;
    private GridLayout checkinGrid;
    private TextView tvStreakCount;
    private MaterialButton btnClaimReward;

    /** True once today's reward has been claimed — controls button state. */
    private boolean alreadyClaimedToday = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_checkin);

        sessionManager = new SessionManager(this);
        requestQueue   = Volley.newRequestQueue(this);

        loadingIndicator = findViewById(R.id.loadingIndicator);
        scrollContent    = findViewById(R.id.scrollContent);
        checkinGrid      = findViewById(R.id.checkinGrid);
        tvStreakCount    = findViewById(R.id.tvStreakCount);
        btnClaimReward   = findViewById(R.id.btnClaimReward);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Taps go straight to claimReward, and bindStatus decides whether the button is enabled.
        btnClaimReward.setOnClickListener(v -> claimReward());

        loadStatus();
    }

    // ─── Load status on open ───────────────────────────────────────────────

    private void loadStatus() {
        // The content is hidden until a response arrives, so the grid is never shown half-built.
        // The error callback does not show it again, so it stays hidden after a failed load.
        loadingIndicator.setVisibility(View.VISIBLE);
        scrollContent.setVisibility(View.GONE);

        // Append a timestamp so every request URL is unique.
        String url = ApiConfig.GET_CHECKIN_STATUS_URL
                + "?user_id="        + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts="            + System.currentTimeMillis();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    loadingIndicator.setVisibility(View.GONE);
                    scrollContent.setVisibility(View.VISIBLE);
                    try {
                        // When success is true the data object is bound. When it is false the
                        // server's message is shown. A missing key throws JSONException, which is
                        // dropped, and by then the content is already visible.
                        if (response.getBoolean("success")) {
                            bindStatus(response.getJSONObject("data"));
                        } else {
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ignored) { }
                },
                error -> {
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(this, "Failed to load check-in status", Toast.LENGTH_SHORT).show();
                }
        );

        // Disable Volley caching — always fetch a fresh response from the server
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Expects current_streak, already_claimed_today and a rewards array, each entry holding
     * day_number, diamond_reward, is_claimed and is_today. A missing key throws partway through,
     * possibly after some cards are already added and before the button is updated.
     * alreadyClaimedToday is assigned before the grid is built.
     */
    private void bindStatus(JSONObject data) throws JSONException {
        int currentStreak    = data.getInt("current_streak");
        alreadyClaimedToday  = data.getBoolean("already_claimed_today");

        // The denominator is fixed at 7, so a streak of 3 reads "3 / 7 days".
        tvStreakCount.setText(currentStreak + " / 7 days");

        JSONArray rewards = data.getJSONArray("rewards");
        // The grid is cleared first because loadStatus runs again after each successful claim.
        // Without this, a second bind would append a second set of cards.
        checkinGrid.removeAllViews();

        for (int i = 0; i < rewards.length(); i++) {
            JSONObject r = rewards.getJSONObject(i);

            int     dayNum      = r.getInt("day_number");
            double  diamonds    = r.getDouble("diamond_reward");
            boolean isClaimed   = r.getBoolean("is_claimed");
            boolean isToday     = r.getBoolean("is_today");

            // Inflate card from XML
            View card = getLayoutInflater().inflate(
                    R.layout.item_checkin_day, checkinGrid, false);

            TextView tvDayLabel  = card.findViewById(R.id.tvDayLabel);
            TextView tvDayReward = card.findViewById(R.id.tvDayReward);
            ImageView ivDayIcon  = card.findViewById(R.id.ivDayIcon);

            tvDayLabel.setText("DAY " + dayNum);
            // Two decimals in the device locale, so 1.5 shows as "1.50", or as "1,50" where the
            // locale uses a decimal comma.
            tvDayReward.setText(String.format(Locale.getDefault(), "%.2f", diamonds));
            // Always show the reward coin icon
            ivDayIcon.setVisibility(View.VISIBLE);

            // Claimed is checked before today, so a card that is both gets the claimed style. Days
            // that are neither get the locked style.
            if (isClaimed) {
                card.setBackgroundResource(R.drawable.bg_checkin_day_claimed);
                tvDayLabel.setTextColor(ContextCompat.getColor(this, R.color.success));
                tvDayReward.setTextColor(ContextCompat.getColor(this, R.color.success));
            } else if (isToday) {
                card.setBackgroundResource(R.drawable.bg_checkin_day_today);
                tvDayLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvDayReward.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                card.setBackgroundResource(R.drawable.bg_checkin_day_locked);
                tvDayLabel.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                tvDayReward.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            }

            // Set layout params: width 79dp, height wrap_content
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Width and margins go through dpToPx, so each cell takes 79dp plus 3dp on each side,
            // 85dp in all. At density 2.0 that is a 158px card with 6px margins.
            lp.width  = dpToPx(79);
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
            card.setLayoutParams(lp);

            checkinGrid.addView(card);
        }

        // The button follows the server's already_claimed_today flag, not the per-card flags.
        if (alreadyClaimedToday) {
            // Already claimed today — button stays disabled, shows message
            btnClaimReward.setEnabled(false);
            btnClaimReward.setText("COME BACK TOMORROW");
        } else {
            btnClaimReward.setEnabled(true);
            btnClaimReward.setText("CLAIM REWARD");
        }
    }

    // ─── Claim today's reward ──────────────────────────────────────────────

    private void claimReward() {
        // The button is disabled before the request is built, so repeated taps cannot queue a
        // second claim while this one is pending.
        btnClaimReward.setEnabled(false);
        btnClaimReward.setText("CLAIMING...");

        JSONObject body = new JSONObject();
        try {
            // If the body cannot be built, the button is re-enabled and nothing is sent.
            body.put("user_id",        sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
        }
        catch (JSONException e) { btnClaimReward.setEnabled(true); return; }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, ApiConfig.CLAIM_CHECKIN_REWARD_URL, body,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        String message = response.getString("message");

                        // The server's message is shown for both success and rejection.
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        if (success) {
                            JSONObject data = response.getJSONObject("data");
                            double newDiamonds = data.getDouble("new_diamonds_balance");
                            // The stored balance is replaced with the server's figure, not
                            // incremented locally.
                            sessionManager.updateDiamonds(newDiamonds);

                            // The rewarded ad is requested only after the server has granted the
                            // check-in, and its outcome does not change the claim. onAdFailed does
                            // nothing.
                            UnityAdManager.showRewardedAd(this, new UnityAdManager.AdRewardListener() {
                                @Override
                                public void onRewardEarned() {
                                    Toast.makeText(DailyCheckinActivity.this, "Bonus earned!", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onAdFailed() {
                                }
                            });

                            // Reload to show updated streak and grey-out today's button
                            loadStatus();
                        } else {
                            // On rejection the button and its label are restored so the user can
                            // try again.
                            btnClaimReward.setEnabled(true);
                            btnClaimReward.setText("CLAIM REWARD");
                        }
                    } catch (JSONException ignored) {
                        // A response missing success, message or data also restores the button.
                        btnClaimReward.setEnabled(true);
                        btnClaimReward.setText("CLAIM REWARD");
                    }
                },
                error -> {
                    btnClaimReward.setEnabled(true);
                    btnClaimReward.setText("CLAIM REWARD");
                    Toast.makeText(this, "Failed to claim reward. Try again.", Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(request);
    }

    private int dpToPx(int dp) {
        // The cast truncates toward zero, so 79dp at density 2.625 is 207.375 and becomes 207px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
