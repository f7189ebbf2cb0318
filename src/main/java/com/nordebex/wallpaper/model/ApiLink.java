/*
 * Holds paging URL strings for the current, previous and next pages.
 */
package com.nordebex.wallpaper.model;

public class ApiLink {

    /**
     * 本页资源地址
     */

    public String self;

    /**
     * 前一页资源地址
     */

    public String prev;

    /**
     * 下一页资源地址
     */

    public String next;

}
