/*
 * Shows the user's wallet and diamond balances with recent activity, and runs a two-step deposit
 * through a UPI payment app. loadWalletData fetches both balances using the session's user id and
 * token, fills the views, and writes the balances back into SessionManager, where WithdrawActivity
 * reads them. Adding cash must go in order: createDepositOrder gets an order id and a UPI link
 * from the server and keeps them in pendingOrderId and pendingUpiIntent, the UPI button opens that
 * link, and confirmDeposit sends the kept order id for verification. A verified deposit closes the
 * dialog and reloads the wallet.
 */
package com.bravomex.snbattlezone;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.bravomex.snbattlezone.adapters.TransactionAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    private TextView tvWalletBalance, tvDiamondsBalance, tvEmptyTxns;
    private RecyclerView rvTransactions;
    private View loadingIndicator;
    private MaterialButton btnAddCash, btnWithdraw, btnWatchAd;

    /**
     * Holds the most recent dialog built by showAddCashDialog, so that confirmDeposit can dismiss
     * it once the server accepts the payment.
     */
    private Dialog addCashDialog;
    /**
     * Both start empty and are filled only by a successful create-order response. The UPI button
     * ignores clicks while the link is empty, and confirmDeposit sends whatever order id is stored
     * here.
     */
    private String pendingOrderId = "";
    private String pendingUpiIntent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvDiamondsBalance = findViewById(R.id.tvDiamondsBalance);
        tvEmptyTxns = findViewById(R.id.tvEmptyTxns);
        rvTransactions = findViewById(R.id.rvTransactions);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        btnAddCash = findViewById(R.id.btnAddCash);
        btnWithdraw = findViewById(R.id.btnWithdraw);
        btnWatchAd = findViewById(R.id.btnWatchAd);

        rvTransactions.setLayoutManager(new LinearLayoutManager(this));

        // Withdrawing and diamond deposits run in their own activities. On return, onResume
        // reloads the balances so any change made there shows up here.
        btnAddCash.setOnClickListener(v -> showAddCashDialog());
        btnWithdraw.setOnClickListener(v -> startActivity(new Intent(this, WithdrawActivity.class)));
        btnWatchAd.setOnClickListener(v -> startActivity(new Intent(this, DiamondDepositActivity.class)));

        loadWalletData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again every time the screen comes back to the foreground, so balances changed on
        // other screens or by a finished deposit are shown fresh.
        loadWalletData();
    }

    private void loadWalletData() {
        // The loader stays up until one of the two callbacks hides it, whether the request
        // succeeds, fails, or returns bad JSON.
        loadingIndicator.setVisibility(View.VISIBLE);

        // The _ts value makes every URL distinct, and together with setShouldCache(false) this
        // keeps Volley from serving an earlier stored response for the same user.
        String url = ApiConfig.GET_WALLET_DATA_URL
                + "?user_id=" + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts=" + System.currentTimeMillis();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    loadingIndicator.setVisibility(View.GONE);
                    try {
                        // When success is false, nothing besides hiding the loader happens, so the
                        // previous balances and list stay on screen.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            double wallet = data.getDouble("wallet_balance");
                            double diamonds = data.getDouble("diamonds");

                            // Both values are shown with two decimals using the device locale's
                            // separator; for example, a wallet_balance of 1234.5 displays as
                            // 1234.50.
                            tvWalletBalance.setText(String.format(Locale.getDefault(), "%.2f", wallet));
                            tvDiamondsBalance.setText(String.format(Locale.getDefault(), "%.2f", diamonds));

                            // Caches the balances in the session so WithdrawActivity can show the
                            // balance and check it against a requested amount without fetching it
                            // again.
                            sessionManager.updateWalletBalance(wallet);
                            sessionManager.updateDiamonds(diamonds);

                            JSONArray recentActivity = data.getJSONArray("recent_activity");
                            List<JSONObject> list = new ArrayList<>();
                            for (int i = 0; i < recentActivity.length(); i++) {
                                list.add(recentActivity.getJSONObject(i));
                            }

                            // An empty recent_activity array hides the list and shows the
                            // empty-state text instead. Otherwise a new adapter replaces the old
                            // one on each load.
                            if (list.isEmpty()) {
                                tvEmptyTxns.setVisibility(View.VISIBLE);
                                rvTransactions.setVisibility(View.GONE);
                            } else {
                                tvEmptyTxns.setVisibility(View.GONE);
                                rvTransactions.setVisibility(View.VISIBLE);
                                rvTransactions.setAdapter(new TransactionAdapter(list));
                            }
                        }
                    } catch (JSONException e) {
                        // Reached when any expected key such as data, wallet_balance or
                        // recent_activity is missing or has the wrong type. Views already updated
                        // before the failing key keep their new values.
                        Toast.makeText(this, "Failed to load wallet data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(this, "Failed to load wallet data", Toast.LENGTH_SHORT).show();
                });

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    // ── Add Cash Dialog ───────────────────────────────────────────────────────

    private void showAddCashDialog() {
        // A fresh dialog and fresh listeners are built on each tap. The field is overwritten, so
        // only the latest dialog can be dismissed by confirmDeposit.
        addCashDialog = new Dialog(this);
        addCashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addCashDialog.setContentView(R.layout.dialog_add_cash);
        if (addCashDialog.getWindow() != null)
            addCashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B3000000")));

        TextInputEditText etAmount       = addCashDialog.findViewById(R.id.etAmount);
        View dialogLoader                = addCashDialog.findViewById(R.id.dialogLoader);
        View paymentActionArea           = addCashDialog.findViewById(R.id.paymentActionArea);
        MaterialButton btnCreateOrder    = addCashDialog.findViewById(R.id.btnCreateOrder);
        MaterialButton btnPayUpi         = addCashDialog.findViewById(R.id.btnPayUpi);
        MaterialButton btnConfirmPayment = addCashDialog.findViewById(R.id.btnConfirmPayment);

        // The preset chips only fill the amount field. The user still has to press the
        // create-order button.
        addCashDialog.findViewById(R.id.chip100).setOnClickListener(v -> etAmount.setText("100"));
        addCashDialog.findViewById(R.id.chip200).setOnClickListener(v -> etAmount.setText("200"));
        addCashDialog.findViewById(R.id.chip500).setOnClickListener(v -> etAmount.setText("500"));

        btnCreateOrder.setOnClickListener(v -> {
            // Only emptiness and number format are checked here. Any other rejection comes back as
            // the server's message in createDepositOrder's failure branch.
            String amtStr = etAmount.getText() != null ? etAmount.getText().toString().trim() : "";
            if (amtStr.isEmpty()) { Toast.makeText(this, "Enter an amount", Toast.LENGTH_SHORT).show(); return; }
            double amt;
            try { amt = Double.parseDouble(amtStr); } catch (NumberFormatException e) { Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show(); return; }
            createDepositOrder(amt, dialogLoader, btnCreateOrder, paymentActionArea);
        });

        btnPayUpi.setOnClickListener(v -> {
            if (!pendingUpiIntent.isEmpty()) {
                // The stored link is opened with ACTION_VIEW so any installed app that handles it
                // can take the payment. If no app handles it, startActivity throws and the toast
                // is shown instead.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUpiIntent))); }
                catch (Exception e) { Toast.makeText(this, "No UPI app found", Toast.LENGTH_SHORT).show(); }
            }
        });

        btnConfirmPayment.setOnClickListener(v -> confirmDeposit(btnConfirmPayment));
        addCashDialog.show();
    }

    private void createDepositOrder(double amount, View loader, MaterialButton btnCreate, View paymentArea) {
        // Disabling the button while the request runs stops a second order from being created by
        // repeated taps.
        loader.setVisibility(View.VISIBLE);
        btnCreate.setEnabled(false);

        JSONObject body = new JSONObject();
        try {
            body.put("user_id", sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
            body.put("amount", amount);
        } catch (JSONException e) { loader.setVisibility(View.GONE); btnCreate.setEnabled(true); return; }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ApiConfig.CREATE_DEPOSIT_ORDER_URL, body,
                response -> {
                    loader.setVisibility(View.GONE);
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // Stored for the later steps: the UPI button opens pendingUpiIntent,
                            // and confirmDeposit sends pendingOrderId.
                            pendingOrderId  = data.getString("order_id");
                            pendingUpiIntent = data.getString("upi_intent");
                            // Hiding the create button and revealing the payment area moves the
                            // dialog to its second step, so this dialog cannot start another
                            // order.
                            btnCreate.setVisibility(View.GONE);
                            paymentArea.setVisibility(View.VISIBLE);
                        } else {
                            // On a server refusal the button is enabled again so the user can
                            // change the amount and retry, and the server's message explains why.
                            btnCreate.setEnabled(true);
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { btnCreate.setEnabled(true); }
                },
                error -> {
                    loader.setVisibility(View.GONE);
                    btnCreate.setEnabled(true);
                    Toast.makeText(this, "Failed to create order", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(req);
    }

    private void confirmDeposit(MaterialButton btnConfirm) {
        // The button stays disabled with the verifying label until a response or error arrives,
        // which prevents duplicate confirmation requests.
        btnConfirm.setEnabled(false);
        btnConfirm.setText("VERIFYING...");

        JSONObject body = new JSONObject();
        try {
            body.put("user_id", sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
            body.put("order_id", pendingOrderId);
        } catch (JSONException e) { return; }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ApiConfig.CONFIRM_DEPOSIT_URL, body,
                response -> {
                    try {
                        // The server's message is shown for both outcomes, and before success is
                        // read.
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                        if (response.getBoolean("success")) {
                            // On success the dialog closes and the wallet reloads, so the new
                            // balance and activity entry appear.
                            addCashDialog.dismiss();
                            loadWalletData();
                        } else {
                            // On failure the button label and state are restored so the user can
                            // press verify again after paying.
                            btnConfirm.setEnabled(true);
                            btnConfirm.setText("I'VE PAID — VERIFY");
                        }
                    } catch (JSONException e) {
                        btnConfirm.setEnabled(true);
                        btnConfirm.setText("I'VE PAID — VERIFY");
                    }
                },
                error -> {
                    btnConfirm.setEnabled(true);
                    btnConfirm.setText("I'VE PAID — VERIFY");
                    Toast.makeText(this, "Verification failed. Try again.", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(req);
    }
}
