package com.bravomex.snbattlezone.models;

import java.util.List;

/**
 * The players of one team of a duo or squad match; teamSize tells how many slots the team has.
 */
public class TeamGroup {
    private final int teamNo;
    private final int teamSize;
    private final List<Player> players;
    private final boolean mine;

    public TeamGroup(int teamNo, int teamSize, List<Player> players, boolean mine) {
        this.teamNo = teamNo;
        this.teamSize = teamSize;
        this.players = players;
        this.mine = mine;
    }

    public int getTeamNo() { return teamNo; }
    public int getTeamSize() { return teamSize; }
    public List<Player> getPlayers() { return players; }
    public boolean isMine() { return mine; }
}
