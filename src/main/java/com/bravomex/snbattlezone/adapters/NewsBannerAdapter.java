/*
 * Fills banner cards from a list of SliderImage items, each with a Glide-loaded image and a title
 * and description that are hidden when empty. Tapping a card opens its link with whatever app
 * handles the URL. If the link is blank or the launch throws, the tap opens CategoriesActivity
 * instead. When the context is an Activity, either path then applies a right-to-left slide
 * transition. Every child view is null-checked before use, so the layout may leave any of them
 * out.
 */
package com.bravomex.snbattlezone.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravomex.snbattlezone.CategoriesActivity;
import com.bravomex.snbattlezone.R;
import com.bravomex.snbattlezone.models.SliderImage;

import java.util.List;

public class NewsBannerAdapter extends RecyclerView.Adapter<NewsBannerAdapter.ViewHolder> {

    /**
     * Stored as passed; each position's item is read at bind time and captured by that row's click
     * handler.
     */
    private final List<SliderImage> sliderList;

    public NewsBannerAdapter(List<SliderImage> sliderList) {
        this.sliderList = sliderList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SliderImage item = sliderList.get(position);

        // Load Image
        if (holder.ivBanner != null) {
            // The tournament card background serves as both the loading placeholder and the error
            // image.
            Glide.with(holder.ivBanner.getContext())
                    .load(item.getImageUrl())
                    .placeholder(R.drawable.bg_card_tournament)
                    .error(R.drawable.bg_card_tournament)
                    .centerCrop()
                    .into(holder.ivBanner);
        }

        // Load Title
        if (holder.tvTitle != null) {
            String t = item.getTitle();
            // A null or empty title hides the view. Because each branch sets visibility, a reused
            // card that hid its title shows it again for the next item that has one.
            if (t != null && !t.isEmpty()) {
                holder.tvTitle.setText(t);
                holder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                holder.tvTitle.setVisibility(View.GONE);
            }
        }

        // Load Description
        if (holder.tvDesc != null) {
            String d = item.getDescription();
            // Same rule as the title: a null or empty description is hidden, and any other text is
            // shown.
            if (d != null && !d.isEmpty()) {
                holder.tvDesc.setText(d);
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDesc.setVisibility(View.GONE);
            }
        }

        // Click Handle link
        holder.itemView.setOnClickListener(v -> {
            // The link is read at tap time from the item captured when this row was bound.
            String link = item.getLinkUrl();
            if (link != null && !link.trim().isEmpty()) {
                try {
                    String trimmedLink = link.trim();
                    String finalUrl = trimmedLink;
                    // If it doesn't start with http, let's auto-append https
                    if (!trimmedLink.startsWith("http://") && !trimmedLink.startsWith("https://")) {
                        finalUrl = "https://" + trimmedLink;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                    // startActivity throws when nothing can handle the URI, and the catch below
                    // then falls back to CategoriesActivity.
                    v.getContext().startActivity(intent);
                } catch (Exception e) {
                    // fallback if link cannot be opened
                    Intent intent = new Intent(v.getContext(), CategoriesActivity.class);
                    v.getContext().startActivity(intent);
                }
            } else {
                // Default redirection behavior when link is blank/null: redirect to CategoriesActivity
                Intent intent = new Intent(v.getContext(), CategoriesActivity.class);
                // A blank or null link takes the same destination as a failed launch.
                v.getContext().startActivity(intent);
            }

            // Cast to Activity to apply transition animations
            if (v.getContext() instanceof Activity) {
                ((Activity) v.getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sliderList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBanner;
        TextView tvTitle;
        TextView tvDesc;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Views are found once here; any ID missing from the layout leaves a null field, which
            // the null checks above handle.
            ivBanner = itemView.findViewById(R.id.ivBannerImage);
            tvTitle = itemView.findViewById(R.id.tvNewsTitle);
            tvDesc = itemView.findViewById(R.id.tvNewsDesc);
        }
    }
}
