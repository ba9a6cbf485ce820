/*
 * Shows one tournament's match room: it fetches the room ID, the password and the joined players
 * from a server, keeps the ID and password hidden until a rewarded ad is watched, and lists
 * players either flat or grouped into teams. onCreate reads the tournament id, title and fee from
 * the intent, wires the views and sends two GET requests through one shared Volley queue. onResume
 * sends the same two requests again. A successful loadMatchRoom response goes to bindData, which
 * redraws the reveal boxes and the player list, and for team matches rebuilds both team adapters
 * through buildTeamGroups. checkCanJoinMore separately shows or hides the button that opens
 * JoinMatchActivity to buy another slot. The reveal flags and the team-tab choice are fields, so
 * each refresh keeps them.
 */
package com.bravomex.snbattlezone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.bravomex.snbattlezone.adapters.JoinedPlayerAdapter;
import com.bravomex.snbattlezone.adapters.TeamGroupAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.classes.UnityAdManager;
import com.bravomex.snbattlezone.models.Player;
import com.bravomex.snbattlezone.models.TeamGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchRoomActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    private TextView tvMatchTitle, tvMatchMeta, tvMatchTypeChip;
    private TextView tvRoomId, tvRoomPassword;
    private View containerRoomId, containerRoomPassword;
    private TextView tvJoinedCount;
    private View emptyPlayersState;
    private View teamFilterToggle;
    private TextView tabAllTeams, tabMyTeam;
    private View btnCopyId, btnCopyPass, btnRefresh;
    private MaterialButton btnBuyAnotherSlot;
    private RecyclerView rvJoinedPlayers;

    /**
     * Both start empty, so the copy listeners set in initViews show the "not available" toast;
     * bindData later replaces those listeners with ones that hold the server values.
     */
    private String roomId = "";
    private String roomPassword = "";

    /**
     * Holds -1 when the intent has no id; checkCanJoinMore then returns early, but loadMatchRoom
     * still sends -1.
     */
    private int tournamentId;
    /**
     * Only the ad reward callbacks set these to true; bindData reads them so a later refresh shows
     * the value again instead of locking it.
     */
    private boolean idRevealed = false;
    private boolean passRevealed = false;

    /**
     * May become null from getStringExtra; bindData overwrites it with the server title when that
     * is non-empty, and the buy-slot intent passes it on.
     */
    private String tournamentTitle = "";
    private double entryFee = 0;

    /**
     * Both lists are refilled in buildTeamGroups; myTeams holds the same TeamGroup objects as
     * allTeams, not copies.
     */
    private final List<TeamGroup> allTeams = new ArrayList<>();
    private final List<TeamGroup> myTeams  = new ArrayList<>();
    /**
     * Stays the same across refreshes; bindData uses it to choose which team adapter to attach.
     */
    private boolean showingMyTeamOnly = false;
    /**
     * Both stay null until the first team-mode bind, which is why selectTeamFilter checks them
     * before swapping.
     */
    private RecyclerView.Adapter<?> allTeamsAdapter;
    private RecyclerView.Adapter<?> myTeamAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_match_room);

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        // Get data from intent
        tournamentId = getIntent().getIntExtra("tournament_id", -1);
        // getStringExtra returns null when the extra is absent, hence the null check before
        // setting the title.
        tournamentTitle = getIntent().getStringExtra("tournament_title");
        entryFee = getIntent().getDoubleExtra("entry_fee", 0);

        initViews();
        setClickListeners();

        if (tournamentTitle != null) {
            tvMatchTitle.setText(tournamentTitle);
        }

        // onResume always runs after onCreate, so on first open each of these requests is queued
        // twice.
        loadMatchRoom();
        checkCanJoinMore();
    }

    private void initViews() {
        tvMatchTitle   = findViewById(R.id.tvRoomMatchTitle);
        tvMatchMeta    = findViewById(R.id.tvRoomMatchMeta);
        tvMatchTypeChip = findViewById(R.id.tvMatchTypeChip);
        tvRoomId       = findViewById(R.id.tvRoomId);
        tvRoomPassword = findViewById(R.id.tvRoomPassword);
        containerRoomId = findViewById(R.id.containerRoomId);
        containerRoomPassword = findViewById(R.id.containerRoomPassword);
        tvJoinedCount  = findViewById(R.id.tvJoinedCount);
        emptyPlayersState = findViewById(R.id.emptyPlayersState);
        teamFilterToggle = findViewById(R.id.teamFilterToggle);
        tabAllTeams = findViewById(R.id.tabAllTeams);
        tabMyTeam = findViewById(R.id.tabMyTeam);
        btnCopyId      = findViewById(R.id.btnCopyId);
        btnCopyPass    = findViewById(R.id.btnCopyPass);
        btnRefresh     = findViewById(R.id.btnRefresh);
        btnBuyAnotherSlot = findViewById(R.id.btnBuyAnotherSlot);
        rvJoinedPlayers = findViewById(R.id.rvJoinedPlayers);
        rvJoinedPlayers.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // These listeners read the fields; each successful bindData replaces them with listeners
        // that hold that response's values.
        btnCopyId.setOnClickListener(v -> copyText("Room ID", roomId));
        btnCopyPass.setOnClickListener(v -> copyText("Password", roomPassword));

        // 🔥 Refresh Button with Animation
        btnRefresh.setOnClickListener(v -> {
            // The spin is only visual: one 600 ms turn, not tied to when the request finishes.
            startRefreshAnimation();
            loadMatchRoom();
        });

        // Forwards the same three extras this screen received; returning here calls onResume,
        // which reloads the room and the slot count.
        btnBuyAnotherSlot.setOnClickListener(v -> {
            Intent intent = new Intent(MatchRoomActivity.this, JoinMatchActivity.class);
            intent.putExtra("tournament_id", tournamentId);
            intent.putExtra("tournament_title", tournamentTitle);
            intent.putExtra("entry_fee", entryFee);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    private void startRefreshAnimation() {
        // Pivots at 0.5 of the view's own width and height, so the button spins in place about its
        // centre.
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(600);
        rotate.setRepeatCount(0);
        btnRefresh.startAnimation(rotate);
    }

    @Override
    protected void onResume() {
        // Refreshing here picks up a room ID, password or new slot published while the user was on
        // another screen.
        super.onResume();
        // 🚀 Refresh data every time user returns to the screen
        loadMatchRoom();
        checkCanJoinMore();
    }

    @Override
    public void finish() {
        // Puts the reverse slide on every finish() call, including the back button wired in
        // initViews.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void setClickListeners() {
        tabAllTeams.setOnClickListener(v -> selectTeamFilter(false));
        tabMyTeam.setOnClickListener(v -> selectTeamFilter(true));
    }

    private void copyText(String label, String text) {
        // Also rejects "Waiting...", the placeholder bindData shows before the server sends a
        // value.
        if (text == null || text.isEmpty() || text.equals("Waiting...")) {
            Toast.makeText(this, "Details not available yet", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        // If getSystemService returns null, nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, label + " copied!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tab styling changes at once even before data arrives; with no adapters yet only the flag
     * is stored, and bindData applies it on the next successful load.
     */
    private void selectTeamFilter(boolean myTeamOnly) {
        showingMyTeamOnly = myTeamOnly;
        tabAllTeams.setBackgroundResource(myTeamOnly ? R.drawable.bg_tab_unselected : R.drawable.bg_period_tab_selected);
        tabAllTeams.setTextColor(getColor(myTeamOnly ? R.color.text_secondary : R.color.white));
        tabMyTeam.setBackgroundResource(myTeamOnly ? R.drawable.bg_period_tab_selected : R.drawable.bg_tab_unselected);
        tabMyTeam.setTextColor(getColor(myTeamOnly ? R.color.white : R.color.text_secondary));
        if (myTeamAdapter == null || allTeamsAdapter == null) return;
        rvJoinedPlayers.setAdapter(myTeamOnly ? myTeamAdapter : allTeamsAdapter);
    }

    /**
     * Throws JSONException when "players" is missing or a player lacks a required field; the room
     * boxes are already updated by then, and the caller drops the exception, so the list keeps its
     * old contents.
     */
    private void bindData(JSONObject data) throws JSONException {
        String realRoomId   = data.optString("room_id", "");
        String realRoomPass = data.optString("room_password", "");
        String title        = data.optString("title", "");
        String mapName      = data.optString("map_name", "");
        String matchTime    = data.optString("match_time", "");
        String matchType    = data.optString("match_type", "SOLO");
        int teamSize        = data.optInt("team_size", 1);
        // Falls back to the session's user id when the server leaves this out.
        int currentUserId   = data.optInt("current_user_id", sessionManager.getUserId());

        if (!title.isEmpty()) {
            tvMatchTitle.setText(title);
            this.tournamentTitle = title;
        }
        // Meta is shown only when a map name exists; an empty match_time still leaves the text
        // ending in " • ".
        if (!mapName.isEmpty()) {
            tvMatchMeta.setText(mapName + " • " + matchTime);
            tvMatchMeta.setVisibility(View.VISIBLE);
        }
        tvMatchTypeChip.setText(matchType);

        // Room ID
        if (!realRoomId.isEmpty() && !realRoomId.equals("null")) {
            // Once the user has revealed it, a refresh shows the value directly and skips the ad.
            if (idRevealed) {
                tvRoomId.setText(realRoomId);
                tvRoomId.setTextColor(ContextCompat.getColor(this, R.color.white));
                containerRoomId.setBackgroundResource(R.drawable.bg_slot_available);
                // Clearing the listener stops a tap on the revealed box from starting another ad.
                containerRoomId.setOnClickListener(null);
                btnCopyId.setAlpha(1.0f);
                // This lambda holds the value from this response, so copying always uses the
                // latest server value.
                btnCopyId.setOnClickListener(v -> copyText("Room ID", realRoomId));
            } else {
                tvRoomId.setText("🔒 WATCH AD TO REVEAL");
                tvRoomId.setTextColor(ContextCompat.getColor(this, R.color.accent));
                containerRoomId.setBackgroundResource(R.drawable.bg_locked_reveal);
                btnCopyId.setAlpha(0.4f);
                btnCopyId.setOnClickListener(v -> Toast.makeText(this, "Reveal ID first by watching ad", Toast.LENGTH_SHORT).show());
                // Each tap on the locked box asks for a rewarded ad; the reward callback unlocks
                // the box in place with the value held at bind time, with no reload.
                containerRoomId.setOnClickListener(v -> UnityAdManager.showRewardedAd(this, new UnityAdManager.AdRewardListener() {
                    @Override
                    public void onRewardEarned() {
                        idRevealed = true;
                        tvRoomId.setText(realRoomId);
                        tvRoomId.setTextColor(ContextCompat.getColor(MatchRoomActivity.this, R.color.white));
                        containerRoomId.setBackgroundResource(R.drawable.bg_slot_available);
                        btnCopyId.setAlpha(1.0f);
                        btnCopyId.setOnClickListener(vc -> copyText("Room ID", realRoomId));
                        containerRoomId.setOnClickListener(null);
                        Toast.makeText(MatchRoomActivity.this, "Room ID Revealed!", Toast.LENGTH_SHORT).show();
                    }
                    // A failed ad leaves the box locked and its tap listener in place, so the user
                    // can tap to try again.
                    @Override
                    public void onAdFailed() {}
                }));
            }
        } else {
            tvRoomId.setText("Waiting...");
            tvRoomId.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            // Uses the normal background with the listener removed, so tapping an unavailable ID
            // starts no ad.
            containerRoomId.setBackgroundResource(R.drawable.bg_slot_available);
            containerRoomId.setOnClickListener(null);
            btnCopyId.setAlpha(0.4f);
            btnCopyId.setOnClickListener(v -> Toast.makeText(this, "Room ID not available yet", Toast.LENGTH_SHORT).show());
        }

        // Password
        if (!realRoomPass.isEmpty() && !realRoomPass.equals("null")) {
            // Same reveal flow as the room ID, with its own flag, so each value needs its own ad.
            if (passRevealed) {
                tvRoomPassword.setText(realRoomPass);
                tvRoomPassword.setTextColor(ContextCompat.getColor(this, R.color.white));
                containerRoomPassword.setBackgroundResource(R.drawable.bg_slot_available);
                containerRoomPassword.setOnClickListener(null);
                btnCopyPass.setAlpha(1.0f);
                btnCopyPass.setOnClickListener(v -> copyText("Password", realRoomPass));
            } else {
                tvRoomPassword.setText("🔒 WATCH AD TO REVEAL");
                tvRoomPassword.setTextColor(ContextCompat.getColor(this, R.color.accent));
                containerRoomPassword.setBackgroundResource(R.drawable.bg_locked_reveal);
                btnCopyPass.setAlpha(0.4f);
                btnCopyPass.setOnClickListener(v -> Toast.makeText(this, "Reveal Password first by watching ad", Toast.LENGTH_SHORT).show());
                containerRoomPassword.setOnClickListener(v -> UnityAdManager.showRewardedAd(this, new UnityAdManager.AdRewardListener() {
                    @Override
                    public void onRewardEarned() {
                        passRevealed = true;
                        tvRoomPassword.setText(realRoomPass);
                        tvRoomPassword.setTextColor(ContextCompat.getColor(MatchRoomActivity.this, R.color.white));
                        containerRoomPassword.setBackgroundResource(R.drawable.bg_slot_available);
                        btnCopyPass.setAlpha(1.0f);
                        btnCopyPass.setOnClickListener(vc -> copyText("Password", realRoomPass));
                        containerRoomPassword.setOnClickListener(null);
                        Toast.makeText(MatchRoomActivity.this, "Password Revealed!", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onAdFailed() {}
                }));
            }
        } else {
            tvRoomPassword.setText("Waiting...");
            tvRoomPassword.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            containerRoomPassword.setBackgroundResource(R.drawable.bg_slot_available);
            containerRoomPassword.setOnClickListener(null);
            btnCopyPass.setAlpha(0.4f);
            // Matches the room ID's waiting state, with a message naming the password.
            btnCopyPass.setOnClickListener(v -> Toast.makeText(this, "Password not available yet", Toast.LENGTH_SHORT).show());
        }

        // Players & Teams
        JSONArray playersArr = data.getJSONArray("players");
        // Player arguments are user_id, in_game_name, username, slot_number, team_no, in that
        // order; getInt and getString throw if any is missing.
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < playersArr.length(); i++) {
            JSONObject p = playersArr.getJSONObject(i);
            players.add(new Player(
                    p.getInt("user_id"),
                    p.getString("in_game_name"),
                    p.getString("username"),
                    p.getInt("slot_number"),
                    p.getInt("team_no")
            ));
        }
        // Defaults to 100 when absent, e.g. 7 players with no max gives "7/100 slots filled".
        int maxParticipants = data.optInt("max_participants", 100);
        tvJoinedCount.setText(players.size() + "/" + maxParticipants + " slots filled");

        // Optional: when absent the set stays empty, no team is marked as the user's, and the My
        // Team tab shows an empty list.
        JSONArray myTeamNumbers = data.optJSONArray("my_team_numbers");
        Set<Integer> myTeamSet = new HashSet<>();
        if (myTeamNumbers != null) {
            for (int i = 0; i < myTeamNumbers.length(); i++)
                myTeamSet.add(myTeamNumbers.getInt(i));
        }

        // A team size of one or less (including 0 or negative) uses the flat list and hides the
        // tabs; the team adapters are not rebuilt in this branch.
        if (teamSize <= 1) {
            teamFilterToggle.setVisibility(View.GONE);
            rvJoinedPlayers.setAdapter(new JoinedPlayerAdapter(players));
        } else {
            teamFilterToggle.setVisibility(View.VISIBLE);
            buildTeamGroups(players, teamSize, myTeamSet, currentUserId);
            // Chooses by the stored tab flag, so the My Team view stays selected after a refresh.
            rvJoinedPlayers.setAdapter(showingMyTeamOnly ? myTeamAdapter : allTeamsAdapter);
        }

        // Players become empty only when the server sends an empty array; a failed parse never
        // gets here.
        if (emptyPlayersState != null)
            emptyPlayersState.setVisibility(players.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The TreeMap orders groups by team number, ascending, while players inside a team keep server
     * order: team_no values 3, 1, 3 for players A, B, C give 1:[B] then 3:[A, C].
     */
    private void buildTeamGroups(List<Player> players, int teamSize, Set<Integer> myTeamSet, int currentUserId) {
        Map<Integer, List<Player>> grouped = new TreeMap<>();
        for (Player p : players)
            grouped.computeIfAbsent(p.getTeamNo(), k -> new ArrayList<>()).add(p);

        // Clearing first stops teams from an earlier refresh from piling up in the lists.
        allTeams.clear();
        myTeams.clear();

        for (Map.Entry<Integer, List<Player>> e : grouped.entrySet()) {
            int teamNo = e.getKey();
            boolean isMine = myTeamSet.contains(teamNo);
            // Gets the declared teamSize plus only the players actually on that team, so the
            // members list can be shorter than teamSize.
            TeamGroup tg = new TeamGroup(teamNo, teamSize, e.getValue(), isMine);
            allTeams.add(tg);
            if (isMine) myTeams.add(tg);
        }

        // New adapters on every refresh wrap the shared lists; the one shown is attached by the
        // caller.
        allTeamsAdapter = new TeamGroupAdapter(allTeams, currentUserId);
        myTeamAdapter   = new TeamGroupAdapter(myTeams, currentUserId);
    }

    private void loadMatchRoom() {
        // The user id and token go in the query string of a plain GET.
        String url = ApiConfig.GET_MATCH_ROOM_URL
                + "?tournament_id=" + tournamentId
                + "&user_id=" + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A false success shows the server's message, or "Error" when it sends
                        // none.
                        if (response.getBoolean("success")) {
                            bindData(response.getJSONObject("data"));
                        } else {
                            Toast.makeText(this, response.optString("message", "Error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ignored) {}
                },
                error -> Toast.makeText(this, "Refresh failed. Check connection.", Toast.LENGTH_SHORT).show());

        // 10 s timeout with one retry; with multiplier 1.0 Volley doubles the timeout to 20 s for
        // the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    private void checkCanJoinMore() {
        // With no tournament id the request is skipped, so the buy-slot button keeps its layout
        // visibility.
        if (tournamentId == -1) return;

        String url = ApiConfig.GET_MATCH_SLOTS_URL
                + "?tournament_id=" + tournamentId
                + "&user_id=" + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts=" + System.currentTimeMillis();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A false success changes nothing here, so the button keeps its last
                        // state.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // Missing fields count as not allowed, so the button is hidden unless
                            // the server says yes.
                            boolean canJoin = data.optBoolean("user_can_join_more", false);
                            int joined = data.optInt("user_slots_used", 0);
                            int maxAllowed = data.optInt("user_max_slots", 1);

                            if (canJoin) {
                                btnBuyAnotherSlot.setVisibility(View.VISIBLE);
                                // For example, 1 slot used of 3 allowed reads "BUY ANOTHER SLOT
                                // (1/3)".
                                btnBuyAnotherSlot.setText("BUY ANOTHER SLOT (" + joined + "/" + maxAllowed + ")");
                            } else {
                                btnBuyAnotherSlot.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException ignored) {}
                },
                error -> btnBuyAnotherSlot.setVisibility(View.GONE));

        // Turning off Volley's cache means a fresh server answer is needed each time the screen
        // resumes.
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
