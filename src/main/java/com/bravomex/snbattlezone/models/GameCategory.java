/*
 * Built directly from one JSON object: getString makes category_key and title required and throws
 * JSONException if either is missing, while image_url is optional and goes through
 * ApiConfig.resolveImageUrl.
 */
package com.bravomex.snbattlezone.models;

import com.bravomex.snbattlezone.classes.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game category of get_categories.php. category_key filters the tournament list.
 */
public class GameCategory {
    private final String categoryKey;
    private final String title;
    private final String imageUrl;

    public GameCategory(JSONObject obj) throws JSONException {
        categoryKey = obj.getString("category_key");
        title = obj.getString("title");
        imageUrl = ApiConfig.resolveImageUrl(obj.optString("image_url", ""));
    }

    public String getCategoryKey() { return categoryKey; }
    public String getTitle() { return title; }
    public String getImageUrl() { return imageUrl; }
}
