/*
 * Immutable list entry carrying only a title string.
 */
package com.welnevel.videodownloader.ui;

public class ListItem {

    private final String title;

    public ListItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
