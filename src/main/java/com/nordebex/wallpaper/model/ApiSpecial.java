/*
 * Holds one special's page: name, paging link, item list, cover image and description, with items
 * reusing ApiList.Item.
 */
package com.nordebex.wallpaper.model;

import java.util.ArrayList;

public class ApiSpecial {

    /**
     * 专题名字
     */

    public String name;

    /**
     * 包含分页属性
     */

    public ApiLink link;

    /**
     * 壁纸item列表，包含壁纸图片和详情页key
     */

    public ArrayList<ApiList.Item> data;

    /**
     * 当前专题图片
     */

    public ApiImage image;

    /**
     * 专题介绍
     */

    public String description;

}
