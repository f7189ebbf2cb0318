package com.nordebex.wallpaper.model;

/**
 * Three base addresses, each held as a plain string.
 */
public class ApiStart {

    /**
     * data base url
     */

    public String data;

    /**
     * stat base url
     */

    public String stat;

    /**
     * init base url
     */

    public String init;

}
