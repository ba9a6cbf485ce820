/*
 * Turns match history records held as JSONObjects into item_match_history rows. Each row shows a
 * title, the match type with a short date, a Glide-loaded poster, and a badge, amount and kill
 * count chosen by outcome. onBindViewHolder reads every field before touching a view, and
 * formatDate shortens the timestamp for the meta line. A winner row shows the reward as a gain
 * plus kills. A completed row without a win shows the entry fee as a loss. Any other status shows
 * its own name uppercased, with the fee in a neutral colour.
 */
package com.bravomex.snbattlezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravomex.snbattlezone.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adapter for the match history list, backed by JSON match records.
 */
public class MatchHistoryAdapter extends RecyclerView.Adapter<MatchHistoryAdapter.ViewHolder> {

    /**
     * Each element is one match record; the list is stored as passed and read on every bind.
     */
    private final List<JSONObject> history;

    public MatchHistoryAdapter(List<JSONObject> history) {
        this.history = history;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_match_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = history.get(position);
        try {
            // getString, getDouble, getInt and getBoolean throw JSONException when a key is
            // missing or cannot be converted, so the first failure skips the remaining steps for
            // that row. match_type and poster_url use opt with empty defaults and may be absent.
            String title = item.getString("title");
            String matchType = item.optString("match_type", "");
            String matchTime = item.getString("match_time");
            String status = item.getString("status");
            double entryFee = item.getDouble("entry_fee");
            double rewardAmount = item.getDouble("reward_amount");
            int kills = item.getInt("kills");
            boolean isWinner = item.getBoolean("is_winner");
            String posterUrl = item.optString("poster_url", "");

            holder.tvTitle.setText(title);
            // An empty match_type still keeps the separator, so the line then begins with " • "
            // followed by the formatted date.
            holder.tvMeta.setText(matchType + " • " + formatDate(matchTime));

            // Poster
            Glide.with(holder.ivPoster.getContext())
                    .load(posterUrl)
                    .placeholder(R.drawable.bg_poster_placeholder)
                    .error(R.drawable.bg_poster_placeholder)
                    .centerCrop()
                    .into(holder.ivPoster);

            // Layout logic based on win result and status
            DecimalFormat df = new DecimalFormat("0.##");
            // The winner check comes before status, so a winning record shows WON whatever its
            // status says. Each branch sets the kill line's visibility explicitly, so a reused row
            // never keeps the other branch's kill text.
            if (isWinner) {
                holder.tvResultBadge.setText("WON");
                holder.tvResultBadge.setBackgroundResource(R.drawable.bg_status_strip_live);
                holder.tvResultBadge.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                
                // Reward 50.0 shows as "+₹50" and 12.75 as "+₹12.75", following the "0.##"
                // pattern.
                holder.tvAmount.setText("+₹" + df.format(rewardAmount));
                holder.tvAmount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.success));
                
                holder.tvKills.setVisibility(View.VISIBLE);
                // Only exactly one uses the singular: 1 gives "1 kill", while 0 gives "0 kills".
                holder.tvKills.setText(kills + (kills == 1 ? " kill" : " kills"));
            } else if ("completed".equals(status)) {
                holder.tvResultBadge.setText("PLAYED");
                holder.tvResultBadge.setBackgroundResource(R.drawable.bg_status_pill_ended);
                holder.tvResultBadge.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary));
                
                // For a completed match that was not won, the entry fee is shown as spent, in the
                // error colour.
                holder.tvAmount.setText("-₹" + df.format(entryFee));
                holder.tvAmount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.error));
                
                holder.tvKills.setVisibility(View.GONE);
            } else {
                // Uppercased with the default locale, so a status of "upcoming" shows as
                // "UPCOMING".
                holder.tvResultBadge.setText(status.toUpperCase());
                holder.tvResultBadge.setBackgroundResource(R.drawable.bg_status_pill_upcoming);
                holder.tvResultBadge.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.secondary));
                
                holder.tvAmount.setText("-₹" + df.format(entryFee));
                holder.tvAmount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary));
                
                holder.tvKills.setVisibility(View.GONE);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Parses text in yyyy-MM-dd HH:mm:ss form and rewrites it as an abbreviated month and a day
     * number, with both formatters using the device locale. When parsing fails, the input is
     * returned unchanged, so the meta line shows the raw timestamp instead of losing the date.
     */
    private String formatDate(String dateString) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat target = new SimpleDateFormat("MMM d", Locale.getDefault());
            Date date = fmt.parse(dateString);
            return date != null ? target.format(date) : dateString;
        } catch (ParseException e) {
            return dateString;
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the backing list directly.
        return history.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvMeta;
        TextView tvKills;
        TextView tvResultBadge;
        TextView tvAmount;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // All six child views are resolved once per holder for reuse across binds.
            ivPoster = itemView.findViewById(R.id.ivPoster);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvMeta = itemView.findViewById(R.id.tvMeta);
            tvKills = itemView.findViewById(R.id.tvKills);
            tvResultBadge = itemView.findViewById(R.id.tvResultBadge);
            tvAmount = itemView.findViewById(R.id.tvAmount);
        }
    }
}
