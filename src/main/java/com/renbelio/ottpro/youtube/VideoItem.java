/*
 * Immutable video record whose constructors turn null fields into empty strings, give a default
 * title and build a watch URL from the id.
 */
package com.renbelio.ottpro.youtube;

final class VideoItem {
    final String id;
    final String title;
    final String channel;
    final String description;
    final String thumbnail;
    final String duration;
    final String published;
    final long views;
    final String viewText;
    final String url;

    /**
     * Delegates with an empty viewText.
     */
    VideoItem(String id, String title, String channel, String description,
              String thumbnail, String duration, String published, long views) {
        this(id, title, channel, description, thumbnail, duration, published, views, "");
    }

    VideoItem(String id, String title, String channel, String description,
              String thumbnail, String duration, String published, long views, String viewText) {
        this.viewText = viewText == null ? "" : viewText;
        this.id = id == null ? "" : id;
        // A null or empty title becomes the Portuguese placeholder, so title is never empty.
        this.title = title == null || title.isEmpty() ? "Vídeo sem título" : title;
        this.channel = channel == null ? "" : channel;
        this.description = description == null ? "" : description;
        this.thumbnail = thumbnail == null ? "" : thumbnail;
        this.duration = duration == null ? "" : duration;
        this.published = published == null ? "" : published;
        this.views = views;
        // Built from the normalized id, so a null id gives a URL ending in "v=".
        this.url = "https://www.youtube.com/watch?v=" + this.id;
    }
}
