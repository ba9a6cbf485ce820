/*
 * Lists the user's past matches. onCreate and every onResume fetch the history for the session's
 * user and token, and the objects in the response's data array go to MatchHistoryAdapter. A
 * spinner covers each request. The empty-state text appears when the list is empty, the server
 * reports failure, the body can't be parsed or the request fails.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.adapters.MatchHistoryAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchHistoryActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private ProgressBar  loadingIndicator;
    private TextView     tvEmptyState;
    private SessionManager sessionManager;
    private RequestQueue   requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_history);

        sessionManager = new SessionManager(this);
        requestQueue   = Volley.newRequestQueue(this);

        loadingIndicator = findViewById(R.id.loadingIndicator);
        tvEmptyState     = findViewById(R.id.tvEmptyState);
        rvHistory        = findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to this screen; onResume also runs right after onCreate.
        loadHistory();
    }

    private void loadHistory() {
        // Each load resets the screen to loading, with the spinner on and the empty state off,
        // until a listener decides.
        loadingIndicator.setVisibility(View.VISIBLE);
        tvEmptyState.setVisibility(View.GONE);

        // _ts appends the current time in milliseconds, so each URL is distinct; together with
        // setShouldCache(false), this keeps an earlier body from being shown.
        String url = ApiConfig.GET_MATCH_HISTORY_URL +
                "?user_id="        + sessionManager.getUserId() +
                "&remember_token=" + sessionManager.getToken() +
                "&_ts="            + System.currentTimeMillis();

        // Built but never added to the queue
        JsonArrayRequest arrayReq = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    loadingIndicator.setVisibility(View.GONE);
                },
                error -> {
                    loadingIndicator.setVisibility(View.GONE);
                    tvEmptyState.setVisibility(View.VISIBLE);
                }
        ) {
        };

        // Response is wrapped in {success, data}
        JsonObjectRequest objReq = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // The spinner is hidden before parsing, so it goes away whatever the outcome.
                    loadingIndicator.setVisibility(View.GONE);
                    try {
                        if (response.getBoolean("success")) {
                            // data must be an array of objects; anything else throws and shows the
                            // empty state.
                            JSONArray arr = response.getJSONArray("data");
                            List<JSONObject> items = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                items.add(arr.getJSONObject(i));
                            }
                            // An empty result shows the empty state and clears any list from an
                            // earlier load.
                            if (items.isEmpty()) {
                                tvEmptyState.setVisibility(View.VISIBLE);
                                rvHistory.setAdapter(null);
                            } else {
                                rvHistory.setAdapter(new MatchHistoryAdapter(items));
                            }
                        } else {
                            tvEmptyState.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // Catches any exception, not only JSON errors, and falls back to the empty
                        // state.
                        tvEmptyState.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    loadingIndicator.setVisibility(View.GONE);
                    tvEmptyState.setVisibility(View.VISIBLE);
                }
        );
        objReq.setShouldCache(false);
        // Only this wrapped-object request is sent.
        requestQueue.add(objReq);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
