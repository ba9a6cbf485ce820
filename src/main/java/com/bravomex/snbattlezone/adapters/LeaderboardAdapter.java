/*
 * Renders leaderboard rows from item_leaderboard_user: rank, username, a pluralised win count,
 * total earnings, an avatar letter and a highlight for the current user. The rank shown comes from
 * each entry rather than from the row position, so the list order and the numbers can differ. Both
 * branches of the highlight set the background and the rank colour. A recycled row that once
 * showed the current user is therefore reset when it is bound to someone else.
 */
package com.bravomex.snbattlezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.R;
import com.bravomex.snbattlezone.models.LeaderboardEntry;

import java.text.DecimalFormat;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {

    private final List<LeaderboardEntry> entries;

    public LeaderboardAdapter(List<LeaderboardEntry> entries) {
        this.entries = entries;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leaderboard_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LeaderboardEntry entry = entries.get(position);
        // "0.##" drops trailing zeros and keeps at most two decimals: 150.0 shows as "150", 12.5
        // as "12.5" and 3.456 as "3.46".
        DecimalFormat df = new DecimalFormat("0.##");

        holder.tvRankNumber.setText(String.valueOf(entry.getRank()));
        holder.tvUsername.setText(entry.getUsername());
 
        // Only exactly one uses the singular: 1 gives "1 win", while 0 gives "0 wins".
        String winsText = entry.getWinsCount() + (entry.getWinsCount() == 1 ? " win" : " wins");
        holder.tvWinsCount.setText(winsText);
        holder.tvEarnings.setText(df.format(entry.getTotalEarnings()));

        // Avatar Initial (First uppercase letter)
        String avatarChar = "U";
        // A null or empty name keeps the "U" fallback; otherwise the first character is
        // uppercased, so "alice" gives "A".
        if (entry.getUsername() != null && !entry.getUsername().isEmpty()) {
            avatarChar = String.valueOf(Character.toUpperCase(entry.getUsername().charAt(0)));
        }
        holder.tvAvatarInitial.setText(avatarChar);

        // Highlight if current user
        if (entry.isCurrentUser()) {
            // The current user's row gets its own background and the accent colour for the rank.
            holder.itemView.setBackgroundResource(R.drawable.bg_rank_row_self);
            holder.tvRankNumber.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent));
        } else {
            // Every other row gets the plain background and secondary text colour, overwriting any
            // highlight left from an earlier bind.
            holder.itemView.setBackgroundResource(R.drawable.bg_rank_row);
            holder.tvRankNumber.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary));
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRankNumber;
        TextView tvAvatarInitial;
        TextView tvUsername;
        TextView tvWinsCount;
        TextView tvEarnings;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The five text views are found once here so binding only sets text and colours.
            tvRankNumber = itemView.findViewById(R.id.tvRankNumber);
            tvAvatarInitial = itemView.findViewById(R.id.tvAvatarInitial);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvWinsCount = itemView.findViewById(R.id.tvWinsCount);
            tvEarnings = itemView.findViewById(R.id.tvEarnings);
        }
    }
}
