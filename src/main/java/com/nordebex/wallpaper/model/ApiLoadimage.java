/*
 * Describes a splash image window with long unix start and end times and separate horizontal and
 * vertical images.
 */
package com.nordebex.wallpaper.model;

public class ApiLoadimage {

    /**
     * 闪屏开始时间 unix_timestamp
     */

    public long stime;

    /**
     * 闪屏过期时间 unix_timestamp
     */

    public long etime;

    /**
     * 横
     */

    public Image heng;

    /**
     * 竖
     */

    public Image shu;

    /**
     * Pairs an image URL with an int size, which stays 0 if unset.
     */
    public static class Image {

        /**
         * 图url
         */

        public String url;

        /**
         * 图大小
         */

        public int size;

    }
}
