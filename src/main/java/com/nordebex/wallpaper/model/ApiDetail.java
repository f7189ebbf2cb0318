/*
 * Holds one wallpaper's detail: its key, name, image URL set, tags, and a list of key/value data
 * pairs.
 */
package com.nordebex.wallpaper.model;

import java.util.ArrayList;

public class ApiDetail {

    /**
     * 详情页key
     */

    public String key;

    /**
     * wallpaper名字
     */

    public String name;

    /**
     * 这张图片的image url集合
     */

    public ApiImage image;

    /**
     * 关键字
     */

    public ArrayList<ApiTag.Tag> tags;

    public ArrayList<Data> data;

    public String dlview;

    /**
     * One key/value pair, both strings; the data list keeps these in order.
     */
    public static class Data {
        public String key;
        public String value;
    }

}
