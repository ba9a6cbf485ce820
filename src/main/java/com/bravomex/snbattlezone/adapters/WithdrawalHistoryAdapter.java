/*
 * Shows the user's gift-card withdrawal requests as RecyclerView rows built from JSONObjects. Each
 * bind fills the request number, card name via formatCardName, date via formatDate, the amount and
 * a status badge. It reveals a code area, with an optional PIN row and copy buttons, only when the
 * item carries a code. The copy buttons pass the value to copyToClipboard, which puts it on the
 * system clipboard and confirms with a toast.
 */
package com.bravomex.snbattlezone.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WithdrawalHistoryAdapter extends RecyclerView.Adapter<WithdrawalHistoryAdapter.ViewHolder> {
    private final List<JSONObject> items;

    public WithdrawalHistoryAdapter(List<JSONObject> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_withdrawal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = items.get(position);
        try {
            // id, gift_card_type, amount, status and created_at are required. If any is missing or
            // of the wrong type, the catch below blanks the row and hides the code area.
            int id = item.getInt("id");
            String cardType = item.getString("gift_card_type");
            double amount = item.getDouble("amount");
            String status = item.getString("status");
            String createdAt = item.getString("created_at");
            // optString returns the null default only when the key is absent. A JSON null comes
            // back as the text "null", which is why the checks below also reject that string.
            String giftCardCode = item.optString("gift_card_code", null);
            String giftCardPin = item.optString("gift_card_pin", null);

            // For example, id 42 is shown as "#REQ42".
            holder.tvWithdrawalId.setText("#REQ" + id);
            holder.tvGiftCardType.setText(formatCardName(cardType) + " Card");
            holder.tvDate.setText(formatDate(createdAt));
            
            // "0.##" drops trailing zeros and rounds to at most two decimals: 250.0 shows "250",
            // 12.5 shows "12.5", and 99.999 shows "100". No currency sign is added.
            DecimalFormat df = new DecimalFormat("0.##");
            holder.tvAmount.setText(df.format(amount));

            // "approved" and "completed" both show APPROVED. Any status other than these and
            // "rejected", including an unknown one, is shown as PENDING.
            switch (status.toLowerCase()) {
                case "approved":
                case "completed":
                    holder.tvStatus.setText("APPROVED");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_status_completed);
                    holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.success));
                    break;
                case "rejected":
                    holder.tvStatus.setText("REJECTED");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_status_failed);
                    holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.error));
                    break;
                default:
                    holder.tvStatus.setText("PENDING");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_status_pending);
                    holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent));
                    break;
            }

            // Visibility is set in every branch because rows are recycled: a row that last showed
            // a code must hide the area when the new item has none. The listeners are set again on
            // each bind so the buttons copy this item's values.
            if (giftCardCode != null && !giftCardCode.isEmpty() && !giftCardCode.equals("null")) {
                holder.giftCardDetailsArea.setVisibility(View.VISIBLE);
                holder.tvGiftCardCode.setText(giftCardCode);
                holder.btnCopyCode.setOnClickListener(v -> {
                    copyToClipboard(v.getContext(), "Gift Card Code", giftCardCode);
                });

                // The PIN is only considered when a code is present. Without a code, the whole
                // area is hidden, PIN row included.
                if (giftCardPin != null && !giftCardPin.isEmpty() && !giftCardPin.equals("null")) {
                    holder.giftCardPinRow.setVisibility(View.VISIBLE);
                    holder.tvGiftCardPin.setText(giftCardPin);
                    holder.btnCopyPin.setOnClickListener(v -> {
                        copyToClipboard(v.getContext(), "PIN", giftCardPin);
                    });
                } else {
                    holder.giftCardPinRow.setVisibility(View.GONE);
                }
            } else {
                holder.giftCardDetailsArea.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // A recycled row must not keep another request's details.
            holder.tvWithdrawalId.setText("");
            holder.tvGiftCardType.setText("");
            holder.tvDate.setText("");
            holder.tvAmount.setText("");
            holder.tvStatus.setText("");
            holder.giftCardDetailsArea.setVisibility(View.GONE);
        }
    }

    /**
     * If the clipboard service is unavailable, nothing is copied and no toast appears. The label
     * serves as both the clip description and the toast text, e.g. "PIN copied to clipboard".
     */
    private void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, label + " copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only exact upper-case codes are mapped. Any other value is shown as received, so "amazon"
     * stays "amazon" and is shown as "amazon Card".
     */
    private String formatCardName(String cardType) {
        switch (cardType) {
            case "GOOGLE_PLAY": return "Google Play";
            case "AMAZON": return "Amazon";
            case "FLIPKART": return "Flipkart";
            case "STEAM": return "Steam";
            default: return cardType;
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" into month, day and 12-hour time in the default time zone.
     * Input whose start does not match the pattern is returned unchanged.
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
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds row views found once at inflation. giftCardDetailsArea contains the code, PIN row and
     * copy buttons whose visibility bind toggles.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvWithdrawalId, tvGiftCardType, tvDate, tvAmount, tvStatus;
        View giftCardDetailsArea;
        TextView tvGiftCardCode;
        View btnCopyCode;
        View giftCardPinRow;
        TextView tvGiftCardPin;
        View btnCopyPin;

        ViewHolder(View itemView) {
            super(itemView);
            tvWithdrawalId = itemView.findViewById(R.id.tvWithdrawalId);
            tvGiftCardType = itemView.findViewById(R.id.tvGiftCardType);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            
            giftCardDetailsArea = itemView.findViewById(R.id.giftCardDetailsArea);
            tvGiftCardCode = itemView.findViewById(R.id.tvGiftCardCode);
            btnCopyCode = itemView.findViewById(R.id.btnCopyCode);
            giftCardPinRow = itemView.findViewById(R.id.giftCardPinRow);
            tvGiftCardPin = itemView.findViewById(R.id.tvGiftCardPin);
            btnCopyPin = itemView.findViewById(R.id.btnCopyPin);
        }
    }
}
