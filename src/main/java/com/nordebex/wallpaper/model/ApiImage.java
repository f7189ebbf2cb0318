/*
 * Groups the small, big and original URL strings of one image.
 */
package com.nordebex.wallpaper.model;

public class ApiImage {

    /**
     * 小图
     */

    public String small;

    /**
     * 大图
     */

    public String big;

    /**
     * 原图
     */

    public String original;

}
