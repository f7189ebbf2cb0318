/*
 * A plain holder of six public string fields, all set by the constructor and writable afterwards;
 * no checks are made, so any of them may be null.
 */
package com.nordebex.wallpaper.library;

public class AdsData {
    public String name;
    public String key;
    public String link;
    public String analyze;
    public String from;
    public String title;

    public AdsData(String name, String key, String link, String analyze, String from, String title) {
        this.name = name;
        this.key = key;
        this.link = link;
        this.analyze = analyze;
        this.from = from;
        this.title = title;
    }
}
