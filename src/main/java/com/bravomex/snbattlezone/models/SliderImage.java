/*
 * Immutable values for one slider banner, all set in the constructor. The getters expose the
 * image, link, title and description.
 */
package com.bravomex.snbattlezone.models;

/**
 * One banner of the dashboard slider, as get_sliders.php returns it.
 */
public class SliderImage {
    private final int id;
    private final String imageUrl;
    private final String linkUrl;
    private final String title;
    private final String description;

    public SliderImage(int id, String imageUrl, String linkUrl, String title, String description) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.title = title;
        this.description = description;
    }

    public String getImageUrl() { return imageUrl; }
    public String getLinkUrl() { return linkUrl; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
