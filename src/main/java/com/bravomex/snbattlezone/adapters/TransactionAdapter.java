/*
 * Shows wallet transactions, each a JSONObject, as rows of a RecyclerView. onCreateViewHolder
 * inflates a row, and its ViewHolder looks up the views once. onBindViewHolder reads the item at
 * that position and sets text, colours and icons from its type, currency and status, passing the
 * timestamp through formatDate. The list is stored as given, so whoever changes it must also
 * notify the adapter.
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

import com.bravomex.snbattlezone.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {
    private final List<JSONObject> items;

    public TransactionAdapter(List<JSONObject> items) { this.items = items; }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = items.get(position);
        try {
            // currency, type, status, amount and created_at are required: a missing key or a value
            // of the wrong type throws JSONException, and the catch below blanks the row's texts.
            // Only description falls back to an empty string.
            String currency = item.getString("currency");
            String type = item.getString("type");
            String status = item.getString("status");
            double amount = item.getDouble("amount");
            String description = item.optString("description", "");
            String createdAt = item.getString("created_at");

            holder.tvTxnDesc.setText(description);
            holder.tvTxnDate.setText(formatDate(createdAt));

            // Any type other than "credit", in any letter case, counts as a debit. The currency
            // check on the next line is case-sensitive, so only exactly "diamond" gets the diamond
            // symbol and icon.
            boolean isCredit = "credit".equalsIgnoreCase(type);
            String symbol = "diamond".equals(currency) ? "💎" : "₹";
            String sign = isCredit ? "+" : "-";
            // The sign comes from type, not from amount. For example, type "debit", currency
            // "diamond" and amount 5 give "-💎5.00" in the error colour, with two decimals in the
            // device locale.
            holder.tvTxnAmount.setText(sign + symbol + String.format(Locale.getDefault(), "%.2f", amount));
            holder.tvTxnAmount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    isCredit ? R.color.success : R.color.error));

            // Icon
            holder.ivTxnIcon.setImageResource("diamond".equals(currency) ? R.drawable.ic_diamond : R.drawable.ic_coin);
            holder.iconBg.setBackgroundResource(isCredit ? R.drawable.circle_credit_icon : R.drawable.circle_debit_icon);

            // Status Logic
            switch (status.toLowerCase()) {
                case "completed":
                    holder.tvTxnStatus.setText("COMPLETED");
                    holder.tvTxnStatus.setBackgroundResource(R.drawable.bg_status_completed);
                    holder.tvTxnStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.success));
                    break;
                case "pending":
                case "processing":
                    holder.tvTxnStatus.setText(status.toUpperCase());
                    holder.tvTxnStatus.setBackgroundResource(R.drawable.bg_status_pending);
                    holder.tvTxnStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent));
                    break;
                default:
                    holder.tvTxnStatus.setText(status.toUpperCase());
                    holder.tvTxnStatus.setBackgroundResource(R.drawable.bg_status_failed);
                    holder.tvTxnStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.error));
                    break;
            }

        } catch (Exception e) {
            // A recycled row must not keep another transaction's details.
            holder.tvTxnDesc.setText("");
            holder.tvTxnDate.setText("");
            holder.tvTxnAmount.setText("");
            holder.tvTxnStatus.setText("");
        }
    }

    /**
     * Parses text in the pattern "yyyy-MM-dd HH:mm:ss" and reprints it as month, day and 12-hour
     * time. Both formatters use the default time zone, so the clock time is not shifted. Input
     * whose start does not match the pattern is returned unchanged. New formatters are made on
     * each call, so rows share no formatter state.
     */
    private String formatDate(String originalDate) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            Date date = inputFormat.parse(originalDate);
            return date != null ? outputFormat.format(date) : originalDate;
        } catch (ParseException e) {
            return originalDate;
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Holds the row's views, found once at inflation so that binding a recycled row needs no
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View iconBg;
        ImageView ivTxnIcon;
        TextView tvTxnDesc, tvTxnDate, tvTxnAmount, tvTxnStatus;
        ViewHolder(View v) {
            super(v);
            iconBg = v.findViewById(R.id.iconBg);
            ivTxnIcon = v.findViewById(R.id.ivTxnIcon);
            tvTxnDesc = v.findViewById(R.id.tvTxnDesc);
            tvTxnDate = v.findViewById(R.id.tvTxnDate);
            tvTxnAmount = v.findViewById(R.id.tvTxnAmount);
            tvTxnStatus = v.findViewById(R.id.tvTxnStatus);
        }
    }
}
