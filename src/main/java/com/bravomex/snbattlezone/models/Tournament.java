/*
 * Parses one tournament object into immutable fields that TournamentListAdapter renders. id, title
 * and status are required through getInt and getString, which throw JSONException when a key is
 * absent. Every other field has a default, such as "Solo" for match_type and 0 for money and
 * counts.
 */
package com.bravomex.snbattlezone.models;

import com.bravomex.snbattlezone.classes.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tournament card of get_tournaments.php.
 */
public class Tournament {
    private final int id;
    private final String title;
    private final String status;
    private final String matchType;
    private final String mapName;
    private final String matchTime;
    private final String posterUrl;
    private final double entryFee;
    private final double prizePool;
    private final double perKill;
    private final int joinedCount;
    private final int maxParticipants;

    public Tournament(JSONObject obj) throws JSONException {
        id = obj.getInt("id");
        title = obj.getString("title");
        // The status picks the card layout, compared without regard to case against live and
        // completed, and is passed on to MatchDetailsActivity.
        status = obj.getString("status");
        matchType = obj.optString("match_type", "Solo");
        mapName = obj.optString("map_name", "");
        matchTime = obj.optString("match_time", "");
        // The raw poster path, an empty string when absent, goes through
        // ApiConfig.resolveImageUrl, and the adapter loads the result as given.
        posterUrl = ApiConfig.resolveImageUrl(obj.optString("poster_url", ""));
        entryFee = obj.optDouble("entry_fee", 0);
        prizePool = obj.optDouble("prize_pool", 0);
        perKill = obj.optDouble("per_kill", 0);
        joinedCount = obj.optInt("joined_count", 0);
        // max_participants is 0 when absent, which the adapter's progress bar handles by raising
        // its max to at least 1.
        maxParticipants = obj.optInt("max_participants", 0);
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getStatus() { return status; }
    public String getMatchType() { return matchType; }
    public String getMapName() { return mapName; }
    public String getMatchTime() { return matchTime; }
    public String getPosterUrl() { return posterUrl; }
    public double getEntryFee() { return entryFee; }
    public double getPrizePool() { return prizePool; }
    public double getPerKill() { return perKill; }
    public int getJoinedCount() { return joinedCount; }
    public int getMaxParticipants() { return maxParticipants; }
}
