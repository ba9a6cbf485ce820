/*
 * Shows a finished tournament's results: the tournament id from the launching intent, with the
 * saved user id and token, goes as a GET query to ApiConfig.GET_MATCH_RESULTS_URL, and the reply's
 * title and results array fill the header and a RecyclerView. ResultAdapter binds one JSON object
 * per row into ViewHolder's cached text views, and tvNoResults appears when the array is empty or
 * the server reports failure.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;

/**
 * Results of a completed match (get_match_results.php for the "tournament_id" extra): one ranked
 * row per player with kills and winnings, or an empty state.
 */
public class ResultsActivity extends AppCompatActivity {

    private RecyclerView rvResults;
    private TextView tvNoResults, tvTournamentTitle;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        rvResults = findViewById(R.id.rvResults);
        rvResults.setLayoutManager(new LinearLayoutManager(this));
        tvNoResults = findViewById(R.id.tvNoResults);
        tvTournamentTitle = findViewById(R.id.tvTournamentTitle);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // A missing extra gives -1, and the request is still sent with tournament_id=-1.
        loadResults(getIntent().getIntExtra("tournament_id", -1));
    }

    private void loadResults(int tournamentId) {
        // The session supplies the user id and token added to the query string next to the
        // tournament id.
        SessionManager sessionManager = new SessionManager(this);
        progressBar.setVisibility(View.VISIBLE);
        String url = ApiConfig.GET_MATCH_RESULTS_URL + "?tournament_id=" + tournamentId
                + "&user_id=" + sessionManager.getUserId() + "&remember_token=" + sessionManager.getToken();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // On success the title falls back to blank, a new adapter replaces any
                        // earlier one, and the empty message shows only for an empty array.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            tvTournamentTitle.setText(data.optString("title", ""));
                            JSONArray results = data.getJSONArray("results");
                            rvResults.setAdapter(new ResultAdapter(results));
                            tvNoResults.setVisibility(results.length() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            tvNoResults.setVisibility(View.VISIBLE);
                            Toast.makeText(this, response.optString("message", "No results yet"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A parse error only shows a toast; the progress bar is already hidden and
                        // the list and empty message keep their previous state.
                        Toast.makeText(this, "Error parsing server data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
                });
        // A fresh request queue is created for this single request.
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Reads rows straight from the JSONArray it was given, which is kept without copying; the row
     * count is its length.
     */
    static class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {
        private final JSONArray results;

        ResultAdapter(JSONArray results) { this.results = results; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result_user, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The opt getters give 0 or "" for missing fields, so a row without keys shows "#0",
            // "@" and "0 kills" instead of failing.
            JSONObject r = results.optJSONObject(position);
            holder.tvRank.setText("#" + r.optInt("rank"));
            holder.tvUserName.setText(r.optString("in_game_name"));
            holder.tvUsername.setText("@" + r.optString("username"));
            // Singular only for exactly one: 1 gives "1 kill", while 0 and 3 give "0 kills" and "3
            // kills".
            holder.tvKills.setText(r.optInt("kills") + (r.optInt("kills") == 1 ? " kill" : " kills"));
            // "0.##" prints at most two decimals without trailing zeros: 12.5 gives "12.5", 10.0
            // gives "10", 3.456 gives "3.46", and missing winnings show as 0 after the currency
            // symbol.
            holder.tvEarnings.setText(ApiConfig.CURRENCY_SYMBOL + new DecimalFormat("0.##").format(r.optDouble("winnings", 0)));
        }

        @Override
        public int getItemCount() { return results.length(); }

        /**
         * Looks up the five text views once per inflated row so binding reuses them.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRank, tvUserName, tvUsername, tvKills, tvEarnings;

            ViewHolder(View view) {
                super(view);
                tvRank = view.findViewById(R.id.tvRank);
                tvUserName = view.findViewById(R.id.tvUserName);
                tvUsername = view.findViewById(R.id.tvUsername);
                tvKills = view.findViewById(R.id.tvKills);
                tvEarnings = view.findViewById(R.id.tvEarnings);
            }
        }
    }
}
