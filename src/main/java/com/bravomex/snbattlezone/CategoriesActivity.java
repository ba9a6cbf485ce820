/*
 * Fetches game categories from the server and shows them in a three-column grid, and a tapped
 * category opens the tournaments screen. onCreate builds the Volley queue and views, then
 * loadCategories shows the spinner and hands the request to JsonArrayRequestWrapper. On success
 * onCategoriesLoaded hides the spinner, turns each array element into a GameCategory and installs
 * a new CategoryAdapter with this activity as its click listener. onCategoryClick passes the
 * category key and title as extras to TournamentsActivity.
 */
package com.bravomex.snbattlezone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.adapters.CategoryAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.JsonArrayRequestWrapper;
import com.bravomex.snbattlezone.models.GameCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoriesActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategoryClickListener {

    /**
     * One queue per activity instance, created in onCreate before loadCategories sends anything.
     */
    private RequestQueue requestQueue;
    private RecyclerView rvCategories;
    private View loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_categories);

        requestQueue = Volley.newRequestQueue(this);

        rvCategories     = findViewById(R.id.rvCategories);
        loadingIndicator = findViewById(R.id.loadingIndicator);

        // Span count 3 puts three cells in a row, so seven categories take three rows (3, 3, 1).
        rvCategories.setLayoutManager(new GridLayoutManager(this, 3));

        // Tapping anywhere on the toolbar, or on its navigation icon, finishes the activity.
        findViewById(R.id.toolbar).setOnClickListener(v -> finish());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        loadCategories();
    }

    private void loadCategories() {
        loadingIndicator.setVisibility(View.VISIBLE);

        JsonArrayRequestWrapper.request(
                requestQueue,
                ApiConfig.GET_CATEGORIES_URL,
                this::onCategoriesLoaded,
                error -> {
                    // The spinner is hidden on failure as well, and no adapter is set, so the grid
                    // stays empty.
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(this, "Failed to load categories", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void onCategoriesLoaded(JSONArray data) {
        loadingIndicator.setVisibility(View.GONE);

        List<GameCategory> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // An element that throws while parsing is skipped, so the grid can hold fewer items
            // than the array, and an empty array gives an empty grid.
            try { list.add(new GameCategory(data.getJSONObject(i))); } catch (JSONException ignored) {}
        }

        // A new adapter is built on every load instead of updating an existing one.
        CategoryAdapter adapter = new CategoryAdapter(list, this);
        rvCategories.setAdapter(adapter);
    }

    @Override
    public void onCategoryClick(GameCategory category) {
        Intent intent = new Intent(this, TournamentsActivity.class);
        // Extras are looked up by exact key strings, so the receiving screen must use the same
        // spelling.
        intent.putExtra("CATEGORY_KEY",   category.getCategoryKey());
        intent.putExtra("CATEGORY_TITLE", category.getTitle());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
