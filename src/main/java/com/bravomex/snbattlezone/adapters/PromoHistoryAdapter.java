/*
 * Lists promo code redemptions from JSONObject records in item_promo_history rows, each showing
 * the code, a "Redeemed" date line and a reward label. formatDate shortens the stored timestamp to
 * month and day, or returns the raw text when it cannot be parsed. The reward label prefers
 * diamonds, then subscription, then the plain word "Redeemed".
 */
package com.bravomex.snbattlezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adapter for the Promo Code redemption history list.
 * Displays the redeemed code, redemption date, and awarded diamonds.
 */
public class PromoHistoryAdapter extends RecyclerView.Adapter<PromoHistoryAdapter.ViewHolder> {

    /**
     * Stored as passed and read on every bind; the owner notifies the adapter after changing it.
     */
    private final List<JSONObject> history;

    public PromoHistoryAdapter(List<JSONObject> history) {
        this.history = history;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promo_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = history.get(position);
        try {
            // code and used_at are required. If either is missing, the getter throws and the catch
            // blanks the row, so a recycled row keeps no earlier entry's text.
            String code = item.getString("code");
            String usedAt = item.getString("used_at");
            // Both optional fields default to zero when absent, which removes them from the reward
            // choice below.
            double diamondValue = item.optDouble("diamond_value", 0.0);
            int subscription = item.optInt("subscription", 0);

            holder.tvCode.setText(code);
            holder.tvUsedAt.setText("Redeemed " + formatDate(usedAt));
            
            // Diamonds take priority when both are set. diamond_value 25 with subscription 7 shows
            // "+25 💎", subscription 7 alone shows "+7d", and neither shows "Redeemed". Diamonds
            // are formatted with "0.##", so 10.5 gives "+10.5 💎".
            if (diamondValue > 0) {
                DecimalFormat df = new DecimalFormat("0.##");
                holder.tvDiamondsAwarded.setText("+" + df.format(diamondValue) + " 💎");
            } else if (subscription > 0) {
                holder.tvDiamondsAwarded.setText("+" + subscription + "d");
            } else {
                holder.tvDiamondsAwarded.setText("Redeemed");
            }
        } catch (Exception ignored) {
            holder.tvCode.setText("");
            holder.tvUsedAt.setText("");
            holder.tvDiamondsAwarded.setText("");
        }
    }

    /**
     * Reads yyyy-MM-dd HH:mm:ss and outputs an abbreviated month and day in the device locale. On
     * a ParseException, the original string is returned so the date line still shows something.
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
        TextView tvCode;
        TextView tvUsedAt;
        TextView tvDiamondsAwarded;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The three text views are found once per holder and reused on every bind.
            tvCode = itemView.findViewById(R.id.tvCode);
            tvUsedAt = itemView.findViewById(R.id.tvUsedAt);
            tvDiamondsAwarded = itemView.findViewById(R.id.tvDiamondsAwarded);
        }
    }
}
