/*
 * Shows joined players one per row from item_player_joined, each with its slot number and in-game
 * name. Rows are display-only, with no click handling, and they appear in the list's own order;
 * the adapter does no sorting by slot.
 */
package com.bravomex.snbattlezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.R;
import com.bravomex.snbattlezone.models.Player;

import java.util.List;

public class JoinedPlayerAdapter extends RecyclerView.Adapter<JoinedPlayerAdapter.ViewHolder> {

    /**
     * Stored as passed, so the owner must call a notify method after adding or removing players.
     */
    private final List<Player> players;

    public JoinedPlayerAdapter(List<Player> players) {
        this.players = players;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_player_joined, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Player player = players.get(position);
        // The slot number is turned into a String because setText(int) would treat it as a string
        // resource ID; slot 3 shows as "3".
        holder.tvSlotNumber.setText(String.valueOf(player.getSlotNumber()));
        holder.tvPlayerName.setText(player.getInGameName());
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSlotNumber;
        TextView tvPlayerName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Both views are found once per holder and reused on every bind.
            tvSlotNumber = itemView.findViewById(R.id.tvSlotNumber);
            tvPlayerName = itemView.findViewById(R.id.tvPlayerName);
        }
    }
}
