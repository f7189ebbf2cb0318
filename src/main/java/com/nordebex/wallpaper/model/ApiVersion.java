/*
 * Holds update info: version name and code, notes, download string, client id.
 */
package com.nordebex.wallpaper.model;

public class ApiVersion {


    public String version_name;

    /**
     * 更新说明
     */

    public String descripation;

    public String download;

    public int version_code;

    public int client_id;

}
