/*
 * Lets the user redeem a promo code and lists their earlier redemptions, both through the server
 * using the session's user id and token. redeemCode checks the trimmed input, disables the button
 * and POSTs a JSON body. The reply updates the stored diamond balance and toasts the server
 * message; on success it also clears the field and reloads the history. loadHistory runs on
 * create, on every resume and after a redemption. Its reply either installs a new
 * PromoHistoryAdapter or shows the empty state.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.bravomex.snbattlezone.adapters.PromoHistoryAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeActivity extends AppCompatActivity {
    private MaterialButton btnRedeemCode;
    private View emptyHistoryState;
    private TextInputEditText etPromoCode;
    /**
     * Created in onCreate and shared by the redeem and history requests.
     */
    private RequestQueue requestQueue;
    private RecyclerView rvPromoHistory;
    private SessionManager sessionManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        this.sessionManager = new SessionManager(this);
        this.requestQueue = Volley.newRequestQueue(this);
        this.etPromoCode = findViewById(R.id.etPromoCode);
        this.btnRedeemCode = findViewById(R.id.btnRedeemCode);
        this.rvPromoHistory = findViewById(R.id.rvPromoHistory);
        this.emptyHistoryState = findViewById(R.id.emptyHistoryState);
        // The list needs a layout manager before onHistoryResponse sets an adapter, or
        // RecyclerView lays out no rows.
        this.rvPromoHistory.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromoCodeActivity.this.finish();
            }
        });
        this.btnRedeemCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromoCodeActivity.this.redeemCode();
            }
        });
        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadHistory();
    }

    private void redeemCode() {
        String code = "";
        // getText() can return null, in which case code stays empty and the check below rejects
        // it.
        if (this.etPromoCode.getText() != null) {
            code = this.etPromoCode.getText().toString().trim();
        }
        // Whitespace-only input trims to empty and is rejected with a field error, so no request
        // is sent.
        if (code.isEmpty()) {
            this.etPromoCode.setError("Enter a promo code");
            return;
        }
        // Stays disabled until a reply, a network error or a body-building failure arrives, so
        // repeated taps cannot resend while a request is in flight. Each of those paths calls
        // resetRedeemButton.
        this.btnRedeemCode.setEnabled(false);
        this.btnRedeemCode.setText("REDEEMING...");
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", this.sessionManager.getUserId());
            body.put("remember_token", this.sessionManager.getToken());
            body.put("code", code);
            // Here the credentials go in the JSON body.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiConfig.REDEEM_PROMO_CODE_URL, body, new Response.Listener<JSONObject>() {
                @Override
                public final void onResponse(JSONObject response) {
                    PromoCodeActivity.this.onRedeemResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError volleyError) {
                    PromoCodeActivity.this.onRedeemError(volleyError);
                }
            });
            this.requestQueue.add(request);
        } catch (JSONException e) {
            resetRedeemButton();
        }
    }

    void onRedeemResponse(JSONObject response) {
        // Reset comes first, so the button is restored whichever branch or exception follows.
        resetRedeemButton();
        try {
            boolean success = response.getBoolean("success");
            // message is read before branching. A success reply without it throws into the catch
            // block, which then reports success with a sync failure and still reloads the history.
            String message = response.getString("message");
            if (success) {
                JSONObject data = response.getJSONObject("data");
                // A missing new_diamonds_balance makes optDouble return getDiamonds(), so
                // updateDiamonds writes the stored value back unchanged.
                double newBalance = data.optDouble("new_diamonds_balance", this.sessionManager.getDiamonds());
                this.sessionManager.updateDiamonds(newBalance);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // The field is cleared and the history reloaded only on success.
                this.etPromoCode.setText("");
                loadHistory();
            } else {
                // Failures use the long toast and success uses the short one.
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Only a reply that reports success may say the redemption went through.
            Toast.makeText(this, response.optBoolean("success") ? "Redemption succeeded but balance sync failed"
                    : "Could not redeem the code. Please try again.", Toast.LENGTH_SHORT).show();
            // History is reloaded even when the reply could not be read, since the server may
            // still have recorded the redemption.
            loadHistory();
        }
    }

    void onRedeemError(VolleyError err) {
        // A network failure only restores the button; the field keeps the code, so the user can
        // tap again.
        resetRedeemButton();
        Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
    }

    private void resetRedeemButton() {
        this.btnRedeemCode.setEnabled(true);
        this.btnRedeemCode.setText("REDEEM");
    }

    private void loadHistory() {
        // _ts keeps the response from being served from a cache
        String url = ApiConfig.GET_PROMO_HISTORY_URL + "?user_id=" + this.sessionManager.getUserId() + "&remember_token=" + this.sessionManager.getToken() + "&_ts=" + System.currentTimeMillis();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                PromoCodeActivity.this.onHistoryResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                PromoCodeActivity.this.onHistoryError(volleyError);
            }
        });
        // Volley's cache is turned off too, so each call goes to the network.
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    void onHistoryResponse(JSONObject response) {
        try {
            // A reply with success false leaves the list, its adapter and the empty state as they
            // were.
            if (response.getBoolean("success")) {
                JSONArray arr = response.getJSONArray("data");
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getJSONObject(i));
                }
                if (list.isEmpty()) {
                    this.emptyHistoryState.setVisibility(View.VISIBLE);
                    this.rvPromoHistory.setVisibility(View.GONE);
                } else {
                    this.emptyHistoryState.setVisibility(View.GONE);
                    this.rvPromoHistory.setVisibility(View.VISIBLE);
                    // Each load installs a fresh adapter instead of updating the old one in place.
                    this.rvPromoHistory.setAdapter(new PromoHistoryAdapter(list));
                }
            }
        } catch (JSONException e) {
        }
    }

    void onHistoryError(VolleyError err) {
        // Shows the empty-state view when the history cannot be fetched.
        this.emptyHistoryState.setVisibility(View.VISIBLE);
    }
}
