package com.bravomex.snbattlezone;

/**
 * Plain holder with two shapes. isCompleted tells which set of fields was filled in.
 */
public class TournamentItem {
    public String title;
    public String matchType;
    public int bannerRes;
    public String prizePool;
    public String entryFee;
    public String perKill;
    public String status;
    public String countdown;
    public int joined;
    public int total;
    public boolean isLive;
    public String winnerName;
    public String winnerPrize;
    public boolean isCompleted;

    public TournamentItem(String title, String matchType, int bannerRes, String prizePool, String entryFee, String perKill, String status, String countdown, int joined, int total, boolean isLive) {
        this.title = title;
        this.matchType = matchType;
        this.bannerRes = bannerRes;
        this.prizePool = prizePool;
        this.entryFee = entryFee;
        this.perKill = perKill;
        this.status = status;
        this.countdown = countdown;
        this.joined = joined;
        this.total = total;
        this.isLive = isLive;
        this.isCompleted = false;
    }

    // Constructor for completed matches
    public TournamentItem(String title, int bannerRes, String winnerName, String winnerPrize) {
        this.title = title;
        this.bannerRes = bannerRes;
        this.winnerName = winnerName;
        this.winnerPrize = winnerPrize;
        this.isCompleted = true;
        this.matchType = "ENDED";
        this.isLive = false;
    }
}
