/*
 * Maps the root data into sections: home items, categories, specials, try-luck, more-info URLs,
 * tag search and statistics. Most sections pair a name with either one URL string or a nested
 * type, so callers reach URLs through two levels, such as moreinfo.api.feedback or
 * tagsearch.api.tags. Home and special items reuse ApiList.Item, so they carry the same fields as
 * list pages and the same grid can show them. Fields left out stay null or 0.
 */
package com.nordebex.wallpaper.model;

import java.util.ArrayList;

public class ApiRoot {

    /**
     * 首页数据
     */

    public IndexData indexdata;

    /**
     * 分类列表
     */

    public Category category;

    /**
     * 专题列表
     */

    public Special special;

    /**
     * 试手气
     */

    public TryLuck tryluck;

    /**
     * 更多信息接口
     */

    public MoreInfo moreinfo;

    /**
     * 搜索接口
     */

    public Search tagsearch;

    /**
     * 用户行为统计
     */

    public Statistics statistics;

    public static class IndexData {

        public String name;

        /**
         * Items share ApiList.Item, so a change to that class reaches this list too.
         */
        public ArrayList<ApiList.Item> data;

    }

    public static class Category {

        public String name;

        /**
         * Each CategoryApi gives an int id, a name, a list URL and a background image.
         */
        public ArrayList<CategoryApi> api;

    }

    public static class CategoryApi {

        public int id;

        /**
         * 分类名称
         */

        public String name;

        /**
         * 分类地址
         */

        public String url;

        /**
         * 分类图
         */
        public String bgimage;

    }

    /**
     * Every field here is one URL string for a single service.
     */
    public static class MoreInfoApi {

        /**
         * 推荐
         */

        public String recommend;

        /**
         * 版本更新
         */

        public String version;

        /**
         * 图片详情
         */

        public String showinfo;

        /**
         * 问题反馈
         */

        public String feedback;

        /**
         * 异常上报
         */

        public String exception;

        /**
         * 闪屏图片
         */

        public String loadimage;
    }

    public static class Special {

        public String name;

        /**
         * Holds both an api URL string and a list of SpecialApi entries.
         */
        public String api;

        public ArrayList<SpecialApi> data;

    }

    public static class SpecialApi {

        public String name;

        /**
         * The detail link is a plain string, while the picture comes as a full ApiImage URL set.
         */
        public String detail;

        public ApiImage image;

        public String description;

    }

    public static class MoreInfo {

        public String name;

        public MoreInfoApi api;

    }

    public static class Search {

        public String name;

        public SearchApi api;

    }

    public static class SearchApi {

        /**
         * Both search entries are plain URL strings.
         */
        public String tags;

        public String rets;

    }

    public static class TryLuck {

        public String name;

        /**
         * Unlike Special, try-luck carries only a name and one api string, with no entry list.
         */
        public String api;

    }

    public static class Statistics {

        public String data;

        /**
         * Holds one data string plus a Device with open, install and uninstall strings.
         */
        public Device device;

    }

    public static class Device {

        public String open;

        public String install;

        public String uninstall;

    }

}
