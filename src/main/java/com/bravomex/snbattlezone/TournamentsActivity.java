package com.bravomex.snbattlezone;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.adapters.TournamentListAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.JsonArrayRequestWrapper;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.models.Tournament;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentsActivity extends AppCompatActivity {

    private RecyclerView rvTournaments;
    private TextView tabLive, tabUpcoming, tabCompleted, tvEmptyState;
    private String currentStatus = "upcoming";
    /**
     * Null when the CATEGORY_KEY extra is absent. Every use checks for null and empty.
     */
    private String categoryKey = ""; // For filtering by game category
    private boolean onlyJoined = false; // If true, show only user's joined tournaments

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tournaments);

        // Get extras
        categoryKey = getIntent().getStringExtra("CATEGORY_KEY");
        String categoryTitle = getIntent().getStringExtra("CATEGORY_TITLE");
        onlyJoined = getIntent().getBooleanExtra("ONLY_JOINED", false);

        // Set header title if category provided or joined tournaments
        if (onlyJoined) {
            // The joined view's title takes precedence over any category title.
            TextView tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
            if (tvHeaderTitle != null) {
                tvHeaderTitle.setText("My Contests");
            }
        } else if (categoryTitle != null && !categoryTitle.isEmpty()) {
            TextView tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
            if (tvHeaderTitle != null) {
                tvHeaderTitle.setText(categoryTitle);
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            View header = findViewById(R.id.header);
            // The 20 is raw pixels, not dp. The top padding is replaced on each insets pass rather
            // than added to, so repeated passes don't grow it. A 63 px status bar gives 83 px of
            // padding.
            header.setPadding(header.getPaddingLeft(), systemBars.top + 20, header.getPaddingRight(), header.getPaddingBottom());
            return insets;
        });

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        rvTournaments = findViewById(R.id.rvTournaments);
        tabLive = findViewById(R.id.tabLive);
        tabUpcoming = findViewById(R.id.tabUpcoming);
        tabCompleted = findViewById(R.id.tabCompleted);
        tvEmptyState = findViewById(R.id.tvEmptyState);
        loadingIndicator = findViewById(R.id.loadingIndicator);

        if (rvTournaments != null) {
            rvTournaments.setLayoutManager(new LinearLayoutManager(this));
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
        });

        if (tabLive != null) tabLive.setOnClickListener(v -> selectTab("live"));
        if (tabUpcoming != null) tabUpcoming.setOnClickListener(v -> selectTab("upcoming"));
        if (tabCompleted != null) tabCompleted.setOnClickListener(v -> selectTab("completed"));

        // Check if a specific tab was requested
        String targetTab = getIntent().getStringExtra("OPEN_TAB");
        if (targetTab != null) {
            // Used as given, with no check. A value other than the three tab names leaves every
            // tab unhighlighted and still goes into the request.
            currentStatus = targetTab;
        }

        // Load data for initial tab
        selectTab(currentStatus);
    }

    private void selectTab(String status) {
        // Skip reloading if already on the same tab with an adapter set
        if (currentStatus.equals(status) && rvTournaments.getAdapter() != null) return;
        currentStatus = status;

        updateTabStyle(tabLive, status.equals("live"));
        updateTabStyle(tabUpcoming, status.equals("upcoming"));
        updateTabStyle(tabCompleted, status.equals("completed"));

        loadTournaments(status);
    }

    private void updateTabStyle(TextView tab, boolean isSelected) {
        if (tab == null) return;
        if (isSelected) {
            tab.setBackgroundResource(R.drawable.bg_tab_selected);
            tab.setTextColor(ContextCompat.getColor(this, R.color.white));
            tab.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_bold));
        } else {
            tab.setBackground(null);
            tab.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            tab.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_medium));
        }
    }

    private View loadingIndicator;

    private void loadTournaments(String status) {
        // The spinner and dimming appear only when nothing is listed yet. Otherwise the old list
        // stays visible until the reply replaces it.
        boolean isFirstLoad = (rvTournaments.getAdapter() == null || rvTournaments.getAdapter().getItemCount() == 0);

        if (isFirstLoad) {
            if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
            if (rvTournaments != null) rvTournaments.setAlpha(0.5f);
        }

        if (tvEmptyState != null) tvEmptyState.setVisibility(View.GONE);

        // Only the category goes through Uri.encode. Status, user id and token are appended
        // unchanged.
        String url = ApiConfig.GET_TOURNAMENTS_URL + "?status=" + status
                + "&user_id=" + sessionManager.getUserId() + "&remember_token=" + sessionManager.getToken();

        // Add category filter if provided
        if (categoryKey != null && !categoryKey.isEmpty()) {
            url += "&game_category=" + Uri.encode(categoryKey);
        }

        // Add joined filter if viewing joined tournaments
        if (onlyJoined) {
            url += "&only_joined=1";
        }

        // A late reply for an earlier tab must not replace this one's list.
        requestQueue.cancelAll(pending -> true);
        JsonArrayRequestWrapper.request(
            requestQueue, url,
            this::onTournamentsLoaded,
            this::onLoadError
        );
    }


    /**
     * The live filter reads currentStatus when the reply arrives, not the status that was
     * requested.
     */
    private void onTournamentsLoaded(JSONArray response) {
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);

        List<Tournament> tournaments = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            // A malformed entry is skipped on its own without dropping the rest.
            try {
                JSONObject obj = response.getJSONObject(i);
                Tournament tournament = new Tournament(obj);

                // On the "live" tab, only keep tournaments with 'live' status
                if ("live".equals(currentStatus) && !"live".equalsIgnoreCase(tournament.getStatus())) {
                    continue;
                }

                tournaments.add(tournament);
            } catch (JSONException ignored) {}
        }

        if (rvTournaments != null) {
            // Checked before the new adapter replaces the old one. A fresh adapter on every load
            // also resets the scroll position.
            boolean isFirstPaint = (rvTournaments.getAdapter() == null || rvTournaments.getAdapter().getItemCount() == 0);
            rvTournaments.setAdapter(new TournamentListAdapter(tournaments));

            if (isFirstPaint) {
                // Initial entrance animation
                rvTournaments.setAlpha(0f);
                // Fades the first filled list in over 300 ms.
                rvTournaments.animate().alpha(1f).setDuration(300).start();
            } else {
                // Already on screen
                rvTournaments.setAlpha(1f);
            }
        }

        if (tvEmptyState != null) {
            tvEmptyState.setVisibility(tournaments.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the list, so no earlier tab's rows show under the empty-state text.
     */
    private void onLoadError(String error) {
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
        if (rvTournaments != null) {
            rvTournaments.setAlpha(1f);
            rvTournaments.setAdapter(null);
        }

        if (tvEmptyState != null) {
            tvEmptyState.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so opening the screen sends the same request
        // twice.
        super.onResume();
        // Refresh the list when returning to the screen
        loadTournaments(currentStatus);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() to replace the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
