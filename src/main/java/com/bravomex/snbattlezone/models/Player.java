/*
 * Immutable holder of one joined player. slotNumber counts across the whole match, not within a
 * team, and TeamGroupAdapter finds each row's player by that number.
 */
package com.bravomex.snbattlezone.models;

/**
 * A player who holds one slot of a match.
 */
public class Player {
    private final int userId;
    private final String inGameName;
    private final String username;
    /**
     * With teams of 4, slot 10 is the second place of team 3.
     */
    private final int slotNumber;
    private final int teamNo;

    public Player(int userId, String inGameName, String username, int slotNumber, int teamNo) {
        this.userId = userId;
        this.inGameName = inGameName;
        this.username = username;
        this.slotNumber = slotNumber;
        this.teamNo = teamNo;
    }

    public int getUserId() { return userId; }
    public String getInGameName() { return inGameName; }
    public String getUsername() { return username; }
    public int getSlotNumber() { return slotNumber; }
    public int getTeamNo() { return teamNo; }
}
