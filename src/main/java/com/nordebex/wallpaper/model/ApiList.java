package com.nordebex.wallpaper.model;

import java.util.ArrayList;

public class ApiList {

    public String name;

    /**
     * 包含分页属性
     */

    public ApiLink link;

    /**
     * 壁纸item列表，包含壁纸图片和详情页key
     */

    public ArrayList<Item> data;

    public String color;

    public ArrayList<Color> colorlist;

    /**
     * 最新、最热列表地址
     */

    public Url url;

    public ArrayList<ApiTag.Tag> tags;

    /**
     * Also used by the home data and special lists, so field changes reach those too.
     * Its fields (dlview, image, key, detail) are those of Api2Item, so the current grid adapter
     * shows it.
     */
    public static class Item extends Api2Item {

    }

    public static class Color {

        public int id;

        public String name;

        public String url;

    }

    /**
     * Addresses of the newest and the hottest lists.
     */
    public static class Url {

        public String newest;

        public String hot;

    }

}
