/*
 * Binds a list of GameCategory objects into RecyclerView rows inflated from item_category, each
 * showing a title and a Glide-loaded image, and hands a tapped row's category to the listener
 * given at construction. The list is stored as passed, so the owner must call the adapter's notify
 * methods after changing it. onCreateViewHolder builds a row once, and onBindViewHolder refills it
 * each time RecyclerView reuses it for another position.
 */
package com.bravomex.snbattlezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravomex.snbattlezone.R;
import com.bravomex.snbattlezone.models.GameCategory;

import java.util.List;

/**
 * Adapter that binds game categories into item_category.xml cards
 * and reports clicks through an OnCategoryClickListener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    // ---- Click callback ----
    public interface OnCategoryClickListener {
        void onCategoryClick(GameCategory category);
    }

    /**
     * Read directly by getItemCount and onBindViewHolder, so its size and order are what the list
     * shows.
     */
    private final List<GameCategory> categories;
    /**
     * Invoked from every bound row's click handler, so it must be non-null before the first tap.
     */
    private final OnCategoryClickListener listener;

    public CategoryAdapter(List<GameCategory> categories, OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout's params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click lambda below captures this object, so a recycled row reports whichever
        // category it was last bound to.
        GameCategory category = categories.get(position);

        // Title
        holder.tvTitle.setText(category.getTitle());

        // Image via Glide
        Glide.with(holder.itemView.getContext())
                .load(category.getImageUrl())
                .placeholder(R.drawable.bg_poster_placeholder)
                .error(R.drawable.bg_poster_placeholder)
                .centerCrop()
                .into(holder.ivImage);

        // Click
        holder.itemView.setOnClickListener(v -> listener.onCategoryClick(category));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    // ---- ViewHolder ----
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Child views are looked up once per holder so that binding does not repeat
            // findViewById.
            ivImage = itemView.findViewById(R.id.ivCategoryImage);
            tvTitle = itemView.findViewById(R.id.tvCategoryTitle);
        }
    }
}
