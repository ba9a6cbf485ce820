/*
 * Shows tournaments as cards whose layout depends on status. getItemViewType maps the status to
 * one of three types, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * whichever views that layout has. All three layouts share one holder class, so views missing from
 * a layout come back null and are skipped. Money is shown with the configured currency symbol and
 * up to two decimals, and a tap opens MatchDetailsActivity with the tournament's id and status.
 */
package com.bravomex.snbattlezone.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravomex.snbattlezone.MatchDetailsActivity;
import com.bravomex.snbattlezone.R;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.models.Tournament;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Tournament cards: item_card_upcoming, item_card_live or item_card_completed by status. A tap
 * opens MatchDetailsActivity with the tournament's id and status.
 */
public class TournamentListAdapter extends RecyclerView.Adapter<TournamentListAdapter.ViewHolder> {

    /**
     * RecyclerView reuses a holder only for a position of the same view type, so a card never
     * receives a layout built for another status.
     */
    private static final int TYPE_UPCOMING = 0, TYPE_LIVE = 1, TYPE_COMPLETED = 2;

    private final List<Tournament> tournaments;

    public TournamentListAdapter(List<Tournament> tournaments) {
        this.tournaments = tournaments;
    }

    @Override
    public int getItemViewType(int position) {
        String status = tournaments.get(position).getStatus();
        // Any status other than live or completed, in any letter case, gets the upcoming card.
        if ("live".equalsIgnoreCase(status)) return TYPE_LIVE;
        if ("completed".equalsIgnoreCase(status)) return TYPE_COMPLETED;
        return TYPE_UPCOMING;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_LIVE ? R.layout.item_card_live
                : viewType == TYPE_COMPLETED ? R.layout.item_card_completed : R.layout.item_card_upcoming;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Tournament t = tournaments.get(position);
        // The "0.##" pattern drops trailing zeros and keeps at most two decimals: 50.0 shows as
        // 50, 12.5 as 12.5, and 7.456 as 7.46.
        DecimalFormat df = new DecimalFormat("0.##");

        holder.tvTitle.setText(t.getTitle());
        holder.tvMatchType.setText(t.getMatchType().toUpperCase());
        holder.tvMap.setText(t.getMapName());
        holder.tvPrizePool.setText(ApiConfig.CURRENCY_SYMBOL + df.format(t.getPrizePool()));
        // These views exist only in some of the three layouts, and findViewById gave null where
        // the layout lacks them.
        if (holder.tvEntryFee != null) {
            // An entry fee of zero or less shows as FREE instead of an amount.
            holder.tvEntryFee.setText(t.getEntryFee() > 0 ? ApiConfig.CURRENCY_SYMBOL + df.format(t.getEntryFee()) : "FREE");
        }
        if (holder.tvPerKill != null) holder.tvPerKill.setText(ApiConfig.CURRENCY_SYMBOL + df.format(t.getPerKill()));
        if (holder.tvCountdown != null) holder.tvCountdown.setText(t.getMatchTime());
        if (holder.tvSlotCount != null) {
            // With 100 places and 87 joined this shows "87/100 joined • 13 left"; an overfilled
            // 105/100 shows 0 left, not -5.
            int left = Math.max(0, t.getMaxParticipants() - t.getJoinedCount());
            holder.tvSlotCount.setText(t.getJoinedCount() + "/" + t.getMaxParticipants() + " joined • " + left + " left");
        }
        if (holder.progressSlots != null) {
            // The max is at least 1, so a tournament with max_participants 0 still gets a valid
            // bar; ProgressBar clamps progress above the max.
            holder.progressSlots.setMax(Math.max(1, t.getMaxParticipants()));
            holder.progressSlots.setProgress(t.getJoinedCount());
        }
        // Glide shows the placeholder while the image loads and also when loading fails.
        Glide.with(holder.ivBanner.getContext())
                .load(t.getPosterUrl())
                .placeholder(R.drawable.bg_poster_placeholder)
                .error(R.drawable.bg_poster_placeholder)
                .centerCrop()
                .into(holder.ivBanner);

        // The listener captures t from this bind, and every bind sets a new listener, so a
        // recycled card opens the tournament it now shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), MatchDetailsActivity.class);
            intent.putExtra("tournament_id", t.getId());
            intent.putExtra("status", t.getStatus());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return tournaments.size();
    }

    /**
     * One holder class serves all three layouts; fields for views a layout lacks stay null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBanner;
        TextView tvTitle, tvMatchType, tvMap, tvPrizePool, tvEntryFee, tvPerKill, tvCountdown, tvSlotCount;
        ProgressBar progressSlots;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBanner = itemView.findViewById(R.id.ivBanner);
            tvTitle = itemView.findViewById(R.id.tvTournamentTitle);
            tvMatchType = itemView.findViewById(R.id.tvMatchType);
            tvMap = itemView.findViewById(R.id.tvMap);
            tvPrizePool = itemView.findViewById(R.id.tvPrizePool);
            tvEntryFee = itemView.findViewById(R.id.tvEntryFee);
            tvPerKill = itemView.findViewById(R.id.tvPerKill);
            tvCountdown = itemView.findViewById(R.id.tvCountdown);
            tvSlotCount = itemView.findViewById(R.id.tvSlotCount);
            progressSlots = itemView.findViewById(R.id.progressSlots);
        }
    }
}
