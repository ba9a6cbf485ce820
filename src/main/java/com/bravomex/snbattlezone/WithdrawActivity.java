/*
 * Lets the user redeem wallet balance for a gift card of a chosen type and lists their past
 * redemption requests. The limits start at 500 and 50000 and are replaced by server settings when
 * those arrive. The balance shown at first is the one SessionManager cached, which WalletActivity
 * writes. submitWithdrawal checks the typed amount against the limits and that cached balance,
 * posts it with the selected card type, then stores the returned new balance and reloads the
 * history.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bravomex.snbattlezone.adapters.WithdrawalHistoryAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    private TextView tvAvailableBalance, tvConversionPreview, tvWithdrawLimitsNote;
    private TextInputLayout tilWithdrawAmount;
    /**
     * These four cards work as a single-choice group managed by selectCard. Exactly one of them
     * carries the selected style at any time.
     */
    private TextView cardAmazon, cardGooglePlay, cardFlipkart, cardSteam;
    private TextView selectedChip;
    private TextInputEditText etWithdrawAmount;
    private MaterialButton btnSubmitWithdrawal;
    private RecyclerView rvWithdrawals;

    /**
     * This is sent as gift_card_type. selectCard keeps it in step with selectedChip.
     */
    private String selectedGiftCard = "AMAZON";
    /**
     * These defaults apply until loadWithdrawSettings succeeds, and they remain in force if it
     * fails or the keys are absent.
     */
    private double minWithdrawLimit = 500.0;
    private double maxWithdrawLimit = 50000.0;
    
    private static final double CONVERSION_RATE = 10.0; // 10 Wallet Balance = ₹1

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        sessionManager = new SessionManager(this);
        requestQueue   = Volley.newRequestQueue(this);

        tvAvailableBalance = findViewById(R.id.tvAvailableBalance);
        tvConversionPreview = findViewById(R.id.tvConversionPreview);
        tvWithdrawLimitsNote = findViewById(R.id.tvWithdrawLimitsNote);
        tilWithdrawAmount = findViewById(R.id.tilWithdrawAmount);

        cardAmazon     = findViewById(R.id.cardAmazon);
        cardGooglePlay = findViewById(R.id.cardGooglePlay);
        cardFlipkart   = findViewById(R.id.cardFlipkart);
        cardSteam      = findViewById(R.id.cardSteam);

        etWithdrawAmount     = findViewById(R.id.etWithdrawAmount);
        btnSubmitWithdrawal  = findViewById(R.id.btnSubmitWithdrawal);
        rvWithdrawals        = findViewById(R.id.rvWithdrawals);

        rvWithdrawals.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        cardAmazon.setOnClickListener(v -> selectCard(cardAmazon, "AMAZON"));
        cardGooglePlay.setOnClickListener(v -> selectCard(cardGooglePlay, "GOOGLE_PLAY"));
        cardFlipkart.setOnClickListener(v -> selectCard(cardFlipkart, "FLIPKART"));
        cardSteam.setOnClickListener(v -> selectCard(cardSteam, "STEAM"));

        btnSubmitWithdrawal.setOnClickListener(v -> submitWithdrawal());

        etWithdrawAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The preview is recomputed on every keystroke from the full current text.
                updateConversionPreview(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // selectedChip is still null on this first call, so nothing is restored, and Amazon starts
        // highlighted as the default type.
        selectCard(cardAmazon, "AMAZON");
        // Shows the balance cached in the session rather than fetching it. It is updated again
        // only after a successful withdrawal.
        tvAvailableBalance.setText(String.format(Locale.getDefault(), "%.2f", sessionManager.getWalletBalance()));
        
        // An empty string fails to parse and is treated as 0, so the preview starts at ₹0.00.
        updateConversionPreview("");
        
        loadWithdrawSettings();
        loadHistory();
    }

    private void loadWithdrawSettings() {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, ApiConfig.GET_SETTINGS_URL, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // optDouble falls back to the same defaults when a key is missing.
                            // Request errors and malformed JSON are ignored, leaving the earlier
                            // limits in place.
                            minWithdrawLimit = data.optDouble("min_withdraw_amount", 500.0);
                            maxWithdrawLimit = data.optDouble("max_withdraw_amount", 50000.0);
                            updateLimitUI();
                        }
                    } catch (JSONException e) { }
                },
                error -> { });
        requestQueue.add(req);
    }

    private void updateLimitUI() {
        // The pattern drops trailing zeros and keeps at most two decimals; for example, 500.0
        // shows as 500 and 250.5 shows as 250.5.
        DecimalFormat df = new DecimalFormat("0.##");
        if (tilWithdrawAmount != null) {
            tilWithdrawAmount.setHint("Redeem amount (min " + df.format(minWithdrawLimit) + ")");
        }
        if (tvWithdrawLimitsNote != null) {
            tvWithdrawLimitsNote.setText("Min: " + df.format(minWithdrawLimit) + " | Max: " + df.format(maxWithdrawLimit));
        }
    }

    private void updateConversionPreview(String amountStr) {
        // Text that cannot be parsed keeps the amount at 0. For example, typing 750 gives 750 / 10
        // = 75, shown as ₹75.00.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) { }
        
        double rupees = amount / CONVERSION_RATE;
        tvConversionPreview.setText("₹" + String.format(Locale.getDefault(), "%.2f", rupees));
    }

    private void selectCard(TextView card, String type) {
        // Resets the previously chosen card to the unselected style before highlighting the new
        // one, so that only one card appears selected.
        if (selectedChip != null) {
            selectedChip.setBackgroundResource(R.drawable.bg_slot_available);
            selectedChip.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
        card.setBackgroundResource(R.drawable.bg_slot_selected);
        card.setTextColor(ContextCompat.getColor(this, R.color.background));
        selectedChip    = card;
        selectedGiftCard = type;
    }

    private void submitWithdrawal() {
        String amtStr = etWithdrawAmount.getText() != null
                ? etWithdrawAmount.getText().toString().trim() : "";
        if (amtStr.isEmpty()) { Toast.makeText(this, "Enter an amount", Toast.LENGTH_SHORT).show(); return; }

        double amt;
        try { amt = Double.parseDouble(amtStr); }
        catch (NumberFormatException e) { Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show(); return; }

        // The checks run in order: minimum, maximum, then balance. With the default minimum of
        // 500, an input of 400 stops at the first check and nothing is sent.
        if (amt < minWithdrawLimit) {
            Toast.makeText(this, "Minimum withdrawal is " + minWithdrawLimit + " balance", Toast.LENGTH_SHORT).show(); return;
        }
        if (amt > maxWithdrawLimit) {
            Toast.makeText(this, "Maximum withdrawal is " + maxWithdrawLimit + " balance", Toast.LENGTH_SHORT).show(); return;
        }
        // Compares against the cached session balance, which WalletActivity or the last successful
        // withdrawal set.
        if (amt > sessionManager.getWalletBalance()) { 
            Toast.makeText(this, "Insufficient wallet balance", Toast.LENGTH_SHORT).show(); return; 
        }

        // The button stays disabled until the response or error callback calls resetSubmitButton,
        // which blocks duplicate submissions.
        btnSubmitWithdrawal.setEnabled(false);
        btnSubmitWithdrawal.setText("SUBMITTING...");

        JSONObject body = new JSONObject();
        try {
            body.put("user_id",        sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
            body.put("gift_card_type", selectedGiftCard);
            body.put("wallet_amount",  amt);
        } catch (JSONException e) { resetSubmitButton(); return; }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ApiConfig.REQUEST_WITHDRAWAL_URL, body,
                response -> {
                    // The button is restored first so it is usable again whatever the response
                    // contains.
                    resetSubmitButton();
                    try {
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                        if (response.getBoolean("success")) {
                            // Uses the balance returned by the server, not a local subtraction,
                            // and writes it to the session so later checks and WalletActivity see
                            // it.
                            double newBal = response.getJSONObject("data").getDouble("new_wallet_balance");
                            sessionManager.updateWalletBalance(newBal);
                            tvAvailableBalance.setText(String.format(Locale.getDefault(), "%.2f", newBal));
                            etWithdrawAmount.setText("");
                            // Reloading the history shows the newly created request in the list.
                            loadHistory();
                        }
                    } catch (JSONException e) { }
                },
                error -> {
                    resetSubmitButton();
                    Toast.makeText(this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(req);
    }

    private void resetSubmitButton() {
        btnSubmitWithdrawal.setEnabled(true);
        btnSubmitWithdrawal.setText("REQUEST GIFT CARD");
    }

    private void loadHistory() {
        // The _ts value and setShouldCache(false) make every history request go to the network
        // instead of returning an earlier stored response.
        String url = ApiConfig.GET_WITHDRAWAL_HISTORY_URL
                + "?user_id="        + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts="            + System.currentTimeMillis();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONArray dataArr = response.getJSONArray("data");
                            List<JSONObject> list = new ArrayList<>();
                            for (int i = 0; i < dataArr.length(); i++) list.add(dataArr.getJSONObject(i));
                            // Each successful load replaces the adapter with a new one built from
                            // the full data array. A failed load leaves the old list on screen.
                            rvWithdrawals.setAdapter(new WithdrawalHistoryAdapter(list));
                        }
                    } catch (JSONException e) { }
                },
                error -> { });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
