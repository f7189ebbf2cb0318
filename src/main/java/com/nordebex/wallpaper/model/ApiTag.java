/*
 * Holds a list of tags, each giving a name, the address of its list and an image.
 */
package com.nordebex.wallpaper.model;

import java.util.ArrayList;

public class ApiTag {

    public ArrayList<Tag> data;

    public static class Tag {

        /**
         * 标签名
         */

        public String name;

        /**
         * 标签列表地址
         */

        public String url;

        /**
         * 标签图
         */

        public String image;

    }

}
