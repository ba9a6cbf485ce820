/*
 * Renders each TeamGroup as a card whose player rows are built by hand inside layoutPlayers, not
 * by a nested list. For each place in the team it works out the match-wide slot number, finds the
 * player who holds that slot, and fills an item_player_joined row with that player's in-game name
 * or "Open slot". Rows belonging to currentUserId get "(You)" and the accent color. Teams whose
 * isMine is true get the self background and the tag.
 */
package com.bravomex.snbattlezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.R;
import com.bravomex.snbattlezone.models.Player;
import com.bravomex.snbattlezone.models.TeamGroup;

import java.util.List;

/**
 * One item_team_group card per team: a row per slot of the team, its player or "Open slot".
 * The current user's rows and the user's own teams are marked.
 */
public class TeamGroupAdapter extends RecyclerView.Adapter<TeamGroupAdapter.ViewHolder> {

    private final List<TeamGroup> teams;
    /**
     * This id is compared with each Player's userId to mark the viewing user's own rows.
     */
    private final int currentUserId;

    public TeamGroupAdapter(List<TeamGroup> teams, int currentUserId) {
        this.teams = teams;
        this.currentUserId = currentUserId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_team_group, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TeamGroup team = teams.get(position);
        holder.tvTeamNumber.setText("TEAM " + team.getTeamNo());
        holder.tvYourTeamTag.setVisibility(team.isMine() ? View.VISIBLE : View.GONE);
        // Both branches set the tag visibility and the background, because a recycled holder keeps
        // whatever the previously bound team set.
        holder.itemView.setBackgroundResource(team.isMine() ? R.drawable.bg_rank_row_self : R.drawable.bg_rank_row);

        // A recycled holder still has the rows of the team it showed before, so they are cleared
        // before rebuilding; without this, rows would pile up with each bind.
        holder.layoutPlayers.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        int size = team.getTeamSize();
        // With teamSize 4 and teamNo 3, place runs from 1 to 4 and slot becomes 9, 10, 11, 12; a
        // teamSize of 0 gives a card with no rows.
        for (int place = 1; place <= size; place++) {
            View row = inflater.inflate(R.layout.item_player_joined, holder.layoutPlayers, false);
            TextView tvSlot = row.findViewById(R.id.tvSlotNumber);
            TextView tvName = row.findViewById(R.id.tvPlayerName);
            // slot_number counts across teams: team n holds slots (n - 1) * size + 1 to n * size.
            int slot = (team.getTeamNo() - 1) * size + place;
            Player p = null;
            // This is a linear scan of the team's players: if two players hold the same slot the
            // later one wins, and a slot that no player holds leaves p null.
            for (Player candidate : team.getPlayers()) if (candidate.getSlotNumber() == slot) p = candidate;
            tvSlot.setText(String.valueOf(slot));
            if (p != null) {
                boolean isMe = p.getUserId() == currentUserId;
                tvName.setText(isMe ? p.getInGameName() + " (You)" : p.getInGameName());
                // The color is set in both branches so that a reused row never keeps the accent
                // color of another player.
                tvName.setTextColor(ContextCompat.getColor(row.getContext(), isMe ? R.color.accent : R.color.text_primary));
            } else {
                tvName.setText("Open slot");
                tvName.setTextColor(ContextCompat.getColor(row.getContext(), R.color.text_secondary));
            }
            holder.layoutPlayers.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTeamNumber, tvYourTeamTag;
        LinearLayout layoutPlayers;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTeamNumber = itemView.findViewById(R.id.tvTeamNumber);
            tvYourTeamTag = itemView.findViewById(R.id.tvYourTeamTag);
            layoutPlayers = itemView.findViewById(R.id.layoutPlayers);
        }
    }
}
