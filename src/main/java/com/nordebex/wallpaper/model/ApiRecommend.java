/*
 * Holds a named list of recommended apps, each with image, download URL, name, rating, description
 * and size.
 */
package com.nordebex.wallpaper.model;

import java.util.ArrayList;

public class ApiRecommend {

    public String name;

    public ArrayList<Recommend> data;

    /**
     * The rating is a float, so it can hold fractional values, while the app size stays text.
     */
    public static class Recommend {

        /**
         * 推荐图
         */

        public String image;

        /**
         * 下载地址
         */

        public String download;

        /**
         * 推荐名
         */

        public String name;

        /**
         * 推荐星级
         */

        public float recommend;

        /**
         * 推荐简介
         */

        public String description;

        /**
         * 推荐应用大小
         */

        public String appsize;

    }

}
