/*
 * Holds int settings: model id, rotate, wallpaper width and height, expiry.
 */
package com.nordebex.wallpaper.model;

public class ApiInit {

    /**
     * 型号
     */

    public int model_id;

    public int rotate;

    /**
     * 壁纸宽高
     */

    public int bizhi_width;
    public int bizhi_height;

    /**
     * 过期时间
     */

    public int expires;

}
