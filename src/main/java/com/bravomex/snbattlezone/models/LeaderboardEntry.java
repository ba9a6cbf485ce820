/*
 * Parses one leaderboard row. Only rank is required, through getInt; the other fields fall back to
 * an empty name, zero, or false.
 */
package com.bravomex.snbattlezone.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of get_leaderboard.php. An unranked current user comes with is_ranked false.
 */
public class LeaderboardEntry {
    private final int rank;
    private final String username;
    private final double totalEarnings;
    private final int winsCount;
    private final boolean currentUser;
    private final boolean ranked;

    public LeaderboardEntry(JSONObject obj) throws JSONException {
        rank = obj.getInt("rank");
        username = obj.optString("username", "");
        totalEarnings = obj.optDouble("total_earnings", 0);
        winsCount = obj.optInt("wins_count", 0);
        currentUser = obj.optBoolean("is_current_user", false);
        // is_ranked defaults to true, so ordinary rows need not send it; isNotRanked returns the
        // inverse.
        ranked = obj.optBoolean("is_ranked", true);
    }

    public int getRank() { return rank; }
    public String getUsername() { return username; }
    public double getTotalEarnings() { return totalEarnings; }
    public int getWinsCount() { return winsCount; }
    public boolean isCurrentUser() { return currentUser; }
    public boolean isNotRanked() { return !ranked; }
}
