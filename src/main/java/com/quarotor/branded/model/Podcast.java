/*
 * An immutable pair of title and url for one podcast: PodcastService plays the url and shows the
 * title.
 */
package com.quarotor.branded.model;

public class Podcast {

    private final String title;
    private final String url;

    public Podcast(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
