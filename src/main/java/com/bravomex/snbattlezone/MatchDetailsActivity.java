/*
 * Shows one tournament's details screen. It reads the tournament id from the launching intent,
 * fetches the details as JSON, and binds them into the header, stat tiles, prize rows, rules and
 * the status-driven buttons. It then fetches the joined players for the second tab. The details
 * load runs again on every resume and each successful bind chains the player load, so returning
 * from the join, room or results screens refreshes both. The fields bindData sets (title, fee,
 * status, joined count, quota) are what handleJoinAction later reads to pick which screen to open,
 * and one Volley queue carries both requests until onDestroy stops it.
 */
package com.bravomex.snbattlezone;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.models.Player;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchDetailsActivity extends AppCompatActivity {

    // Top / Chips
    private ImageView ivBanner;
    private TextView tvTournamentTitle;
    private TextView tvMatchStatusChip;
    private TextView tvFooterEntryFee;

    // Stat tiles
    private TextView tvStatPrize;
    private TextView tvStatPerKill;
    private TextView tvStatEntry;
    private TextView tvStatType;
    private TextView tvStatVersion;
    private TextView tvStatMap;

    // Prize breakdown
    private LinearLayout prizeBreakdownContainer;

    // Rules
    private LinearLayout rulesContainer;

    private MaterialButton btnJoinMatch;
    private MaterialButton btnViewRoom;
    private RequestQueue requestQueue;
    private SessionManager sessionManager;
    /**
     * Set from the intent extra; -1 means the extra was absent, and the screen closes before any
     * request is made.
     */
    private int tournamentId;
    /**
     * Stays empty until a details response has been bound; handleJoinAction treats an empty title
     * as still loading.
     */
    private String tournamentTitle = "";
    private double entryFee = 0;
    /** The match status from the last details load; the main button's label and action follow it. */
    private String matchStatus = "";
    private boolean isJoined = false;
    /**
     * Number of entries the user holds in this match, taken from the server's is_joined field;
     * isJoined is simply this count being above zero.
     */
    private int userJoinedCount = 0;
    /**
     * Entries allowed per user, set in bindData from match_type: 1 for solo, 2 for duo, 4 for
     * squad. It is compared with userJoinedCount to tell a full join from a partial one.
     */
    private int matchQuota = 1;

    private TabLayout tabLayout;
    private RecyclerView rvJoinedPlayers;
    private TextView tvNoPlayers;
    /**
     * The two panes the tabs switch between: scrollDetails for tab 0, layoutPlayers for any other
     * tab.
     */
    private View scrollDetails;
    private View layoutPlayers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_match_details);

        sessionManager = new SessionManager(this);
        tournamentId = getIntent().getIntExtra("tournament_id", -1);
        if (tournamentId == -1) {
            Toast.makeText(this, "Tournament ID missing!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        requestQueue = Volley.newRequestQueue(this);
        initViews();
        setupTabs();
        // onResume also calls loadTournamentDetails, and it runs right after onCreate as well as
        // on every return to this screen.
        loadTournamentDetails();
    }

    private void initViews() {
        ivBanner            = findViewById(R.id.ivMatchBanner);
        tvTournamentTitle   = findViewById(R.id.tvMatchTitle);
        tvFooterEntryFee    = findViewById(R.id.tvMatchEntryFee);
        tvMatchStatusChip   = findViewById(R.id.tvMatchStatusChip);

        tvStatPrize         = findViewById(R.id.tvStatPrize);
        tvStatPerKill       = findViewById(R.id.tvStatPerKill);
        tvStatEntry         = findViewById(R.id.tvStatEntry);
        tvStatType          = findViewById(R.id.tvStatType);
        tvStatVersion       = findViewById(R.id.tvStatVersion);
        tvStatMap           = findViewById(R.id.tvStatMap);

        prizeBreakdownContainer = findViewById(R.id.prizeBreakdownContainer);
        rulesContainer          = findViewById(R.id.rulesContainer);

        btnJoinMatch        = findViewById(R.id.btnJoinMatch);
        btnViewRoom         = findViewById(R.id.btnViewRoom);

        scrollDetails       = findViewById(R.id.scrollDetails);
        layoutPlayers       = findViewById(R.id.layoutPlayers);
        tabLayout           = findViewById(R.id.tabLayout);
        rvJoinedPlayers     = findViewById(R.id.rvJoinedPlayers);
        tvNoPlayers         = findViewById(R.id.tvNoPlayers);

        // The adapter is attached later, once the players request returns; until then the list is
        // empty.
        rvJoinedPlayers.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The back arrow goes through finish, so it also gets the reverse slide from the finish
        // override.
        if (toolbar != null) toolbar.setNavigationOnClickListener(v -> finish());

        if (btnJoinMatch != null) {
            btnJoinMatch.setOnClickListener(v -> handleJoinAction());
        }
    }

    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only position 0 shows details; every other position, including any tab added
                // later, shows the players pane.
                int position = tab.getPosition();
                if (position == 0) {
                    scrollDetails.setVisibility(View.VISIBLE);
                    layoutPlayers.setVisibility(View.GONE);
                } else {
                    scrollDetails.setVisibility(View.GONE);
                    layoutPlayers.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Picks the destination from the state left by the last bindData, checked in this order:
     * results if the match is completed, the room if the entries have reached the quota, otherwise
     * the join screen. Completed wins even for a fully joined user. Example: a squad match with
     * two entries (2 < 4) opens the join screen again, while four entries open the room.
     */
    private void handleJoinAction() {
        // bindData sets the title first, so an empty title means no details response has been
        // bound yet.
        if (tournamentTitle.isEmpty()) {
            Toast.makeText(this, "Still loading match details...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Match completed → open ResultsActivity
        if ("completed".equalsIgnoreCase(matchStatus)) {
            Intent intent = new Intent(MatchDetailsActivity.this, ResultsActivity.class);
            intent.putExtra("tournament_id", tournamentId);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }

        // Fully joined → open match room
        if (isJoined && userJoinedCount >= matchQuota) {
            Intent intent = new Intent(MatchDetailsActivity.this, MatchRoomActivity.class);
            intent.putExtra("tournament_id", tournamentId);
            intent.putExtra("tournament_title", tournamentTitle);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }

        // Not joined OR more slots free on re-entry (duo/squad) → open join flow
        Intent intent = new Intent(MatchDetailsActivity.this, JoinMatchActivity.class);
        intent.putExtra("tournament_id", tournamentId);
        intent.putExtra("tournament_title", tournamentTitle);
        intent.putExtra("entry_fee", entryFee);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void loadTournamentDetails() {
        // The tournament id, plus the user id and token from the session, go in the query string;
        // the reply carries success, data and an optional message.
        String url = ApiConfig.GET_TOURNAMENT_DETAILS_URL + "?tournament_id=" + tournamentId + "&user_id=" + sessionManager.getUserId() + "&remember_token=" + sessionManager.getToken();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A missing success, data or title throws JSONException, which lands in
                        // the parsing-error toast instead of a partial bind.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            bindData(data);
                        } else {
                            Toast.makeText(this, response.optString("message", "Tournament not found"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error parsing server data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Connection error", Toast.LENGTH_LONG).show()
        );
        // Allows a single retry after a 15-second timeout before the error listener shows the
        // connection toast.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Copies the response into the fields handleJoinAction reads, then fills each view the layout
     * has, skipping any that is null. Numbers pass through the "0.##" pattern, so 50.0 shows as
     * "50" and 12.5 as "12.5". Because this runs on every resume, the containers are cleared
     * before rows are added.
     */
    private void bindData(JSONObject data) throws JSONException {
        DecimalFormat df = new DecimalFormat("0.##");

        // getString throws when the title is absent and aborts the bind before any view changes;
        // the other fields fall back to opt defaults.
        tournamentTitle     = data.getString("title");
        entryFee            = data.optDouble("entry_fee", 0);
        // is_joined is read as a count rather than a flag: 0 means not joined, 2 means two
        // entries.
        userJoinedCount     = data.optInt("is_joined", 0);
        isJoined            = (userJoinedCount > 0);

        // Matched by substring after lowercasing, so "Squad TPP" becomes "squad tpp" and gives a
        // quota of 4. Anything without duo or squad counts as solo.
        String type         = data.optString("match_type", "solo").toLowerCase();
        if (type.contains("duo")) matchQuota = 2;
        else if (type.contains("squad")) matchQuota = 4;
        else matchQuota = 1;

        // ── Header / hero ──
        if (tvTournamentTitle != null) tvTournamentTitle.setText(tournamentTitle);
        if (tvFooterEntryFee != null)  tvFooterEntryFee.setText(df.format(entryFee));

        // ── Stat tiles ──
        if (tvStatPrize != null)   tvStatPrize.setText(df.format(data.optDouble("prize_pool", 0)));
        if (tvStatPerKill != null) tvStatPerKill.setText(df.format(data.optDouble("per_kill", 0)));
        if (tvStatEntry != null)   tvStatEntry.setText(df.format(entryFee));
        // Shows the server's match_type text as sent, not the lowercased copy used for the quota.
        if (tvStatType != null)    tvStatType.setText(data.optString("match_type", "Solo"));
        if (tvStatVersion != null) tvStatVersion.setText(data.optString("version", "TPP"));
        if (tvStatMap != null)     tvStatMap.setText(data.optString("map_name", "Erangel"));

        // ── Buttons ──
        if (btnViewRoom != null) {
            // Shown for any joined user, whether partly or fully joined; the completed branch
            // below hides it again.
            btnViewRoom.setVisibility(isJoined ? View.VISIBLE : View.GONE);
            // Re-set on each bind, replacing the previous listener with one that uses the current
            // title.
            btnViewRoom.setOnClickListener(v -> {
                Intent intent = new Intent(MatchDetailsActivity.this, MatchRoomActivity.class);
                intent.putExtra("tournament_id", tournamentId);
                intent.putExtra("tournament_title", tournamentTitle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        if (btnJoinMatch != null) {
            String status = data.optString("status");
            // Stored only inside this block; the completed check in handleJoinAction depends on
            // it.
            matchStatus = status;

            // ── Hero status chip ──
            if (tvMatchStatusChip != null) {
                // Comparisons ignore case; any status other than live or completed hides the chip.
                if ("live".equalsIgnoreCase(status)) {
                    tvMatchStatusChip.setVisibility(View.VISIBLE);
                    tvMatchStatusChip.setText("LIVE");
                    tvMatchStatusChip.setBackgroundResource(R.drawable.bg_status_live);
                } else if ("completed".equalsIgnoreCase(status)) {
                    tvMatchStatusChip.setVisibility(View.VISIBLE);
                    tvMatchStatusChip.setText("ENDED");
                    tvMatchStatusChip.setBackgroundResource(R.drawable.bg_status_pill_ended);
                } else {
                    tvMatchStatusChip.setVisibility(View.GONE);
                }
            }

            // Button states by priority: completed gives VIEW RESULTS; entries at quota give a
            // disabled FULLY JOINED; some entries give JOIN AGAIN with a count, so a duo with one
            // entry shows "JOIN AGAIN (1/2)"; no entries give JOIN NOW. This is the same order
            // handleJoinAction uses, so the label and the action agree.
            if ("completed".equalsIgnoreCase(status)) {
                btnJoinMatch.setText("VIEW RESULTS");
                btnJoinMatch.setEnabled(true);
                btnJoinMatch.setAlpha(1.0f);
                if (btnViewRoom != null) btnViewRoom.setVisibility(View.GONE);
            } else if (isJoined && userJoinedCount >= matchQuota) {
                btnJoinMatch.setText("FULLY JOINED");
                btnJoinMatch.setEnabled(false);
                // Dimmed to 60% so the disabled state is visible.
                btnJoinMatch.setAlpha(0.6f);
            } else if (isJoined) {
                btnJoinMatch.setText("JOIN AGAIN (" + userJoinedCount + "/" + matchQuota + ")");
                btnJoinMatch.setEnabled(true);
                btnJoinMatch.setAlpha(1.0f);
            } else {
                btnJoinMatch.setText("JOIN NOW");
                btnJoinMatch.setEnabled(true);
                btnJoinMatch.setAlpha(1.0f);
            }
        }

        // ── Banner ──
        if (ivBanner != null) {
            // If the resolved URL is empty, Glide is skipped and the banner keeps whatever it
            // showed before.
            String posterUrl = ApiConfig.resolveImageUrl(data.optString("poster_url", ""));
            if (!posterUrl.isEmpty()) {
                Glide.with(this).load(posterUrl).centerCrop().into(ivBanner);
            }
        }

        // ── Prize Breakdown ──
        if (prizeBreakdownContainer != null) {
            // Cleared first because bindData runs on every resume; otherwise the rows would stack
            // up on each return.
            prizeBreakdownContainer.removeAllViews();
            JSONArray breakdown = data.optJSONArray("prize_breakdown");

            if (breakdown != null && breakdown.length() > 0) {
                for (int i = 0; i < breakdown.length(); i++) {
                    JSONObject obj = breakdown.getJSONObject(i);
                    String pos = obj.optString("position", "Prize");
                    // Amounts are shown as the server's text, not through the decimal format.
                    String amt = obj.optString("amount", "0");
                    addPrizeRow(pos, amt);
                }
            } else {
                // When the breakdown array is missing or empty, a single row shows the formatted
                // total pool.
                addPrizeRow("Total Prize Pool", df.format(data.optDouble("prize_pool", 0)));
            }
        }

        // ── Rules ──
        if (rulesContainer != null) {
            rulesContainer.removeAllViews();
            String rules = data.optString("rules_content", "");
            if (!rules.isEmpty()) {
                // The whole rules text becomes one row and is rendered as HTML by addRuleRow.
                addRuleRow(rules);
            } else {
                addRuleRow("Standard tournament rules apply.");
            }
        }

        // Chained here so the players load only after a details response has bound successfully.
        loadPlayersList();
    }

    /**
     * Fetches the room data, builds one Player per entry and replaces the adapter. A response with
     * success false leaves the list and placeholder as they were. Any missing player field throws,
     * drops the whole list and shows the failure toast.
     */
    private void loadPlayersList() {
        String url = ApiConfig.GET_MATCH_ROOM_URL + "?tournament_id=" + tournamentId + "&user_id=" + sessionManager.getUserId() + "&remember_token=" + sessionManager.getToken();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray playersJson = data.getJSONArray("players");
                            List<Player> players = new ArrayList<>();
                            for (int i = 0; i < playersJson.length(); i++) {
                                JSONObject pObj = playersJson.getJSONObject(i);
                                players.add(new Player(
                                        pObj.getInt("user_id"),
                                        pObj.getString("in_game_name"),
                                        pObj.getString("username"),
                                        pObj.getInt("slot_number"),
                                        pObj.getInt("team_no")));
                            }
                            rvJoinedPlayers.setAdapter(new PlayerDetailsAdapter(players));
                            if (tvNoPlayers != null) {
                                // The placeholder is visible only when the players array came back
                                // empty.
                                tvNoPlayers.setVisibility(players.isEmpty() ? View.VISIBLE : View.GONE);
                                tvNoPlayers.setText("No one joined yet");
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Failed to load players", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Failed to load players", Toast.LENGTH_SHORT).show()
        );
        requestQueue.add(request);
    }

    /** Inflates a prize breakdown row into prizeBreakdownContainer. */
    private void addPrizeRow(String position, String amount) {
        if (prizeBreakdownContainer == null) return;
        // Inflated without attaching, so the container supplies the layout params, and then added
        // explicitly.
        View row = LayoutInflater.from(this)
                .inflate(R.layout.item_prize_row, prizeBreakdownContainer, false);
        ((TextView) row.findViewById(R.id.tvPosition)).setText(position);
        ((TextView) row.findViewById(R.id.tvAmount)).setText(amount);
        prizeBreakdownContainer.addView(row);
    }

    /** Inflates a rule row into rulesContainer. */
    private void addRuleRow(String text) {
        if (rulesContainer == null) return;
        View row = LayoutInflater.from(this)
                .inflate(R.layout.item_rule_row, rulesContainer, false);

        TextView tv;
        // The row layout may be a bare TextView or a container holding tvRuleText; both are
        // handled, and a row with neither is added without text.
        if (row instanceof TextView) {
            tv = (TextView) row;
        } else {
            tv = row.findViewById(R.id.tvRuleText);
        }
        if (tv != null) {
            tv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            // Needed for links in the HTML to respond to taps; setText alone would show them
            // without handling clicks.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setLinkTextColor(ContextCompat.getColor(this, R.color.secondary));
        }
        rulesContainer.addView(row);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return, so joins made on other screens update the buttons and the player
        // list.
        loadTournamentDetails();
    }



    @Override
    public void finish() {
        super.finish();
        // Reverse slide, mirroring the forward transition used when opening screens from here; it
        // applies to every exit through finish, including the missing-id case.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen. A missing
        // tournament id finishes before the queue is made.
        if (requestQueue != null) requestQueue.stop();
    }

    static class PlayerDetailsAdapter extends RecyclerView.Adapter<PlayerDetailsAdapter.ViewHolder> {
        private final List<Player> players;

        /**
         * Holds the list it is given; each players load builds a new adapter instead of updating
         * this one.
         */
        PlayerDetailsAdapter(List<Player> players) { this.players = players; }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_player_details, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Player player = players.get(position);
            holder.tvSlot.setText(String.valueOf(player.getSlotNumber()));
            holder.tvName.setText(player.getInGameName());
            holder.tvUser.setText(String.format("@%s", player.getUsername()));
        }

        @Override
        public int getItemCount() { return players.size(); }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvSlot, tvName, tvUser;
            ViewHolder(View view) {
                super(view);
                tvSlot = view.findViewById(R.id.tvSlotNumber);
                tvName = view.findViewById(R.id.tvPlayerName);
                tvUser = view.findViewById(R.id.tvUsername);
            }
        }
    }
}
