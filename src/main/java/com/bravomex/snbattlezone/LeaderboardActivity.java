/*
 * Shows an earnings leaderboard for one of four periods, fetched from the server when the screen
 * is created, on each resume and on each tab switch. loadLeaderboard hides the content, shows the
 * spinner, drops any pending request and sends an uncached GET. Its callbacks either pass the
 * reply's data object to bindLeaderboard or show the empty state. bindLeaderboard sets the period
 * label through formatDateRange, puts ranks 1 to 3 into the podium cards and the rest into the
 * RecyclerView, and may pin a row for the signed-in user. currentType is the shared state that
 * selectTab changes and onResume reloads.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.adapters.LeaderboardAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.models.LeaderboardEntry;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity {

    private TextView tabToday, tabWeekly, tabMonthly, tabAllTime;
    private TextView tvPeriodRange, tvEmptyState;
    private ProgressBar loadingIndicator;
    private NestedScrollView scrollContent;

    private View rank1, rank2, rank3, pinnedSelfBar;
    private TextView rank1Name, rank1Earnings, rank1Initial;
    private TextView rank2Name, rank2Earnings, rank2Initial;
    private TextView rank3Name, rank3Earnings, rank3Initial;
    private TextView tvSelfRankNumber, tvSelfEarnings;

    private RecyclerView rvLeaderboard;

    private RequestQueue requestQueue;
    private SessionManager sessionManager;

    /**
     * Period key sent as the type query parameter, set by the tab listeners to today, weekly,
     * monthly or all; selectTab compares against it to skip reloading the tab already shown.
     */
    private String currentType = "today";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        tabToday = findViewById(R.id.tabToday);
        tabWeekly = findViewById(R.id.tabWeekly);
        tabMonthly = findViewById(R.id.tabMonthly);
        tabAllTime = findViewById(R.id.tabAllTime);
        tvPeriodRange = findViewById(R.id.tvPeriodRange);
        tvEmptyState = findViewById(R.id.tvEmptyState);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        scrollContent = findViewById(R.id.scrollContent);

        rank1 = findViewById(R.id.rank1);
        rank2 = findViewById(R.id.rank2);
        rank3 = findViewById(R.id.rank3);
        pinnedSelfBar = findViewById(R.id.pinnedSelfBar);

        rank1Name = findViewById(R.id.rank1Name);
        rank1Earnings = findViewById(R.id.rank1Earnings);
        rank1Initial = findViewById(R.id.rank1Initial);

        rank2Name = findViewById(R.id.rank2Name);
        rank2Earnings = findViewById(R.id.rank2Earnings);
        rank2Initial = findViewById(R.id.rank2Initial);

        rank3Name = findViewById(R.id.rank3Name);
        rank3Earnings = findViewById(R.id.rank3Earnings);
        rank3Initial = findViewById(R.id.rank3Initial);

        tvSelfRankNumber = findViewById(R.id.tvSelfRankNumber);
        tvSelfEarnings = findViewById(R.id.tvSelfEarnings);

        rvLeaderboard = findViewById(R.id.rvLeaderboard);
        rvLeaderboard.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        tabToday.setOnClickListener(v -> selectTab("today"));
        tabWeekly.setOnClickListener(v -> selectTab("weekly"));
        tabMonthly.setOnClickListener(v -> selectTab("monthly"));
        tabAllTime.setOnClickListener(v -> selectTab("all"));

        loadLeaderboard(currentType);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen comes back. On first launch onResume follows onCreate, so
        // this call's cancelAll drops the request onCreate queued and sends a new one.
        loadLeaderboard(currentType);
    }

    private void selectTab(String type) {
        // Tapping the active tab does nothing: no restyle and no request.
        if (currentType.equals(type)) return;
        currentType = type;

        // Refresh all 4 tabs on every call — only the selected one gets the
        // highlight, all others are explicitly reset.
        updateTabStyle(tabToday, type.equals("today"));
        updateTabStyle(tabWeekly, type.equals("weekly"));
        updateTabStyle(tabMonthly, type.equals("monthly"));
        updateTabStyle(tabAllTime, type.equals("all"));

        loadLeaderboard(type);
    }

    /**
     * Selected tabs get the highlighted background and white text, others the plain background and
     * secondary text colour.
     */
    private void updateTabStyle(TextView tab, boolean selected) {
        tab.setBackgroundResource(selected
                ? R.drawable.bg_period_tab_selected
                : R.drawable.bg_tab_unselected);
        tab.setTextColor(ContextCompat.getColor(this,
                selected ? R.color.white : R.color.text_secondary));
    }

    private void loadLeaderboard(String type) {
        loadingIndicator.setVisibility(View.VISIBLE);
        scrollContent.setVisibility(View.GONE);
        tvEmptyState.setVisibility(View.GONE);
        // The pinned row stays hidden unless bindLeaderboard finds the signed-in user ranked below
        // the top three.
        pinnedSelfBar.setVisibility(View.GONE);
        // A late reply for an earlier tab must not replace this one's list and period.
        requestQueue.cancelAll(pending -> true);

        // Caching is disabled and a timestamp param makes every URL unique,
        // so each request returns fresh data.
        String url = ApiConfig.GET_LEADERBOARD_URL + "?type=" + type +
                "&user_id=" + sessionManager.getUserId() +
                "&remember_token=" + sessionManager.getToken() +
                "&_ts=" + System.currentTimeMillis();

        // Volley delivers both callbacks on the main thread, so they update views directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    loadingIndicator.setVisibility(View.GONE);
                    try {
                        // A false success flag, or a reply missing success or data (getBoolean and
                        // getJSONObject throw JSONException), both end in the empty state;
                        // scrollContent stays hidden from the reset above.
                        if (response.getBoolean("success")) {
                            bindLeaderboard(response.getJSONObject("data"));
                        } else {
                            tvEmptyState.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        tvEmptyState.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    // Network failures and HTTP error statuses show the same empty state as a
                    // period with no entries.
                    loadingIndicator.setVisibility(View.GONE);
                    tvEmptyState.setVisibility(View.VISIBLE);
                });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Any missing key throws JSONException to the response callback, which then shows the empty
     * state; views already updated before the throw keep their new values.
     */
    private void bindLeaderboard(JSONObject data) throws JSONException {
        String type = data.getString("type");
        String startDate = data.getString("start_date");
        String endDate = data.getString("end_date");

        // The period label is set before the list is read, so it updates even when the list turns
        // out empty.
        tvPeriodRange.setText(formatDateRange(type, startDate, endDate));

        JSONArray list = data.getJSONArray("leaderboard");
        List<LeaderboardEntry> entries = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            entries.add(new LeaderboardEntry(list.getJSONObject(i)));
        }

        // With no entries the content is hidden, so the podium and adapter left from an earlier
        // bind are never seen.
        if (entries.isEmpty()) {
            tvEmptyState.setVisibility(View.VISIBLE);
            scrollContent.setVisibility(View.GONE);
            return;
        }

        scrollContent.setVisibility(View.VISIBLE);

        // Up to two decimals with trailing zeros dropped, so 1250.0 shows as 1250, 1250.5 as
        // 1250.5 and 3.456 as 3.46.
        DecimalFormat df = new DecimalFormat("0.##");

        // Reset top-3 cards visibility in case a previous type had fewer entries
        rank1.setVisibility(View.INVISIBLE);
        rank2.setVisibility(View.INVISIBLE);
        rank3.setVisibility(View.INVISIBLE);

        // Entries are placed by their rank field, not their position in the array: ranks 1 to 3
        // fill the cards, and if a rank repeats the later entry overwrites the card; every other
        // rank, zero included, goes to the list in server order.
        List<LeaderboardEntry> rankedRest = new ArrayList<>();
        for (LeaderboardEntry e : entries) {
            if (e.getRank() == 1) {
                rank1.setVisibility(View.VISIBLE);
                rank1Name.setText(e.getUsername());
                rank1Earnings.setText(df.format(e.getTotalEarnings()));
                rank1Initial.setText(initialOf(e.getUsername()));
            } else if (e.getRank() == 2) {
                rank2.setVisibility(View.VISIBLE);
                rank2Name.setText(e.getUsername());
                rank2Earnings.setText(df.format(e.getTotalEarnings()));
                rank2Initial.setText(initialOf(e.getUsername()));
            } else if (e.getRank() == 3) {
                rank3.setVisibility(View.VISIBLE);
                rank3Name.setText(e.getUsername());
                rank3Earnings.setText(df.format(e.getTotalEarnings()));
                rank3Initial.setText(initialOf(e.getUsername()));
            } else {
                rankedRest.add(e);
            }
        }

        // A new adapter on each bind replaces the previous tab's rows.
        rvLeaderboard.setAdapter(new LeaderboardAdapter(rankedRest));

        // Pinned "you" row — shown from the `current_user` entry whenever the
        // logged-in user is ranked 4th or lower.
        if (data.has("current_user") && !data.isNull("current_user")) {
            JSONObject meObj = data.getJSONObject("current_user");
            LeaderboardEntry me = new LeaderboardEntry(meObj);
            if (me.getRank() > 3) {
                pinnedSelfBar.setVisibility(View.VISIBLE);
                // The rank text is chosen only after the rank check above, so an unranked user is
                // shown here only when their rank value is above 3.
                tvSelfRankNumber.setText(me.isNotRanked() ? "Unranked" : "#" + me.getRank());
                tvSelfEarnings.setText(df.format(me.getTotalEarnings()));
            } else {
                // Already shown inside the top-3 row — don't duplicate.
                pinnedSelfBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the first character upper-cased, so alex gives A; a null or empty name gives U.
     */
    private String initialOf(String username) {
        return (username == null || username.isEmpty()) ? "U" : String.valueOf(Character.toUpperCase(username.charAt(0)));
    }

    /**
     * All-time ignores the dates. Month and weekday names follow the device locale, and the input
     * dates are expected as yyyy-MM-dd.
     */
    private String formatDateRange(String type, String start, String end) {
        if ("all".equals(type)) return "All-time rankings";
        // Today shows the start date as weekday, month abbreviation and day after the Today
        // prefix; if it cannot be parsed only Today is shown.
        if ("today".equals(type)) {
            try {
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat out = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
                Date d = in.parse(start);
                return d != null ? "Today • " + out.format(d) : "Today";
            } catch (ParseException e) {
                return "Today";
            }
        }
        // Every other type, weekly and monthly included, shows start and end as month abbreviation
        // and day joined by a dash.
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat out = new SimpleDateFormat("MMM d", Locale.getDefault());
            Date s = in.parse(start);
            Date eDate = in.parse(end);
            if (s != null && eDate != null) {
                return out.format(s) + " – " + out.format(eDate);
            }
        } catch (ParseException ignored) {}
        // Reached when either date fails to parse; the raw strings from the server are shown as
        // they came.
        return start + " – " + end;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
