/*
 * Pairs a try-luck number with the ApiImage URL set for that picture.
 */
package com.nordebex.wallpaper.model;

public class ApiLuck {

    /**
     * 试一试序号
     */
    public int id;

    /**
     * 图片集合
     */
    public ApiImage image;

}
