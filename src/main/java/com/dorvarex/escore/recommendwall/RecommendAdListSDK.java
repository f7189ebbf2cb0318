/*
 * Fetches pages of recommended ads from a remote service, turns each JSON entry into a WallInfo
 * kept for the wall screens, and routes the user's taps to a download, a web page or a detail
 * page. One shared instance from getInstance holds the context, the UI handler, paging values and
 * two lists. bufInfos grows with every fetched page, while wallInfoTag collects ads whose ids are
 * not yet reported. getAdInitInfo stores the page size and the handler that adListFromServer posts
 * errors to. getAdList then reports new ids and returns the accumulated list, and onDestroy resets
 * paging and empties that list.
 */
package com.dorvarex.escore.recommendwall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorvarex.escore.sdk.util.Util;
import com.dorvarex.escore.sdk.view.DetailActivity;
import com.dorvarex.escore.sdk.view.WebActivity;
import com.dorvarex.escore.sdk.widget.GeneralInfo;
import com.dorvarex.escore.sdk.widget.WallInfo;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAdListSDK {
    Context context;                                    //上下文
    Handler mHandler;                                    //当前线程的handler,用于和UI线程交互
    private Thread wallThread;                                //获取广告列表的子线程
    /**
     * Defaults to 1; onDestroy puts it back to 1 so a reopened wall starts from the first page
     * again.
     */
    int pageNumber = 1;                                            //获取广告列表时的页号
    private int pageSize;
    /**
     * Total pages as last reported by the server's wallPage object; it keeps its previous value
     * when a request fails before that object is read.
     */
    private int pageCount;
    /**
     * Every ad parsed since the last onDestroy, across all pages; adListFromServer appends to it
     * and returns this same list object.
     */
    List bufInfos = new LinkedList();
    public static RecommendAdListSDK instance = null;
    /**
     * Ads fetched since the last getAdList call whose ids still have to be handed to the reporting
     * thread; idStatistics empties it.
     */
    private List wallInfoTag = new LinkedList();

    private RecommendAdListSDK() {
    }

    /**
     * Requests one page and returns the accumulated bufInfos on success, or null otherwise. Null
     * comes back without a request when k.c(context) is false or the download yields no bytes. It
     * also comes back for an ok reply with no ads, a page_type other than 0, 1 or 2, an error
     * reply, or any parsing exception. Only page_type 0 posts to mHandler: what 6 with the server
     * text, or what 5 for other failures.
     */
    final List adListFromServer(Context context, int pageNumber, int page_type, int image_type) {
        // A page number of 0 or less is sent as page 1.
        if (pageNumber < 1) {                                    //页号最小为1
            pageNumber = 1;
        }

        String param = "sid=" + com.dorvarex.escore.sdk.util.k.k(context) + "&uuid=" + com.dorvarex.escore.sdk.util.k.j(context)
                + "&pageNo=" + pageNumber + "&pageSize=" + pageSize + "&page_type=" + page_type + "&image_type=" + image_type;
        if (!com.dorvarex.escore.sdk.util.k.c(context)) {
            return null;
        }

        byte[] bytes = com.dorvarex.escore.sdk.c.i.a(context, "http://sdk.yijifen.com/EScore_Service/visit/page_adlistE.do", param);
        if (bytes == null) {
            return null;
        }
        try {
            //将字节流转化成json对象
            JSONObject returnJson = Util.Bytes2Json(bytes);
            com.dorvarex.escore.sdk.util.j.b("[SDK]", "adListFromServer returnJson: " + returnJson.toString());

            String status = returnJson.getString("status");
            // getJSONObject throws when data is missing, so such a reply goes to the catch block
            // and then to the generic error message.
            JSONObject returnData = returnJson.getJSONObject("data");
            if (returnData != null) {
                //请求成功
                if (status.equalsIgnoreCase("ok")) {
                    // Only these three page types are parsed; for any other type an ok reply ends
                    // in the null return below.
                    if (page_type ==0 || page_type == 1 || page_type ==2) {
                        JSONObject warllPageJson = returnData.getJSONObject("wallPage");
                        pageCount = warllPageJson.getInt("pageCount");

                        JSONArray jsonArr = returnData.getJSONArray("adList");
                        WallInfo info;
                        if (jsonArr != null && jsonArr.length() > 0) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                info = json2WallInfo(jsonArr.getJSONObject(i), page_type);

                                if (info != null) {
                                    //如果广告已经安装,则设置其状态为3
                                    if (com.dorvarex.escore.sdk.util.c.a(context, info.packageName)) {
                                        info.state = 3;
                                    }
                                    //未安装时从缓存读取广告状态
                                    if (info.state == 0) {
                                        // Cache entries are keyed by the ad id as a string, the
                                        // same key that downloadAd removes.
                                        com.dorvarex.escore.sdk.b.e adCache = (com.dorvarex.escore.sdk.b.e) com.dorvarex.escore.a.d.a.get(String.valueOf(info.id));
                                        if (adCache != null) {
                                            info.state = adCache.a.state;
                                        }
                                    }
                                    // Added to both lists: bufInfos keeps it for display, and
                                    // wallInfoTag keeps it until idStatistics reports its id.
                                    bufInfos.add(info);
                                    wallInfoTag.add(info);
                                }
                            }
                            // Returns the shared list that also holds earlier pages, so after
                            // fetching pages 1 and 2 the caller sees both.
                            return bufInfos;
                        }
                    }
                }

                //请求出错
                else if (status.equalsIgnoreCase("error")) {
                    //获取错误码,如果不是程序,网络,服务器异常,则出具体提示信息
                    String code = returnData.getString("code");
                    String errMess = returnData.getString("message");
                    //只在,能看到广告的tab作出处理
                    if (page_type == 0 || page_type == 1 || page_type ==2) {
                        // Codes whose first character is 1, such as 1003, carry text meant for the
                        // user and are posted as what 6. An empty code makes substring throw,
                        // which lands in the catch and the generic message.
                        if (code != null && (code.substring(0, 1)).equals("1")) {
                            if (page_type == 0 && context != null) {
                                Message msg = Message.obtain();
                                msg.what = 6;
                                Bundle bundle = new Bundle();
                                //具体错误信息
                                bundle.putString("message", errMess);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        } else if (code == null || !code.equals("5002")) {
                            //程序错误
                            if (page_type == 0 && context != null) {
                                Message msg = Message.obtain();
                                msg.what = 5;
                                Bundle bundle = new Bundle();
                                bundle.putString("message", errMess);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }
                // An error reply, an ok reply without ads, or an unhandled page type all end here
                // without adding to either list.
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 服务器内部异常
        if (page_type == 0 || page_type == 1 || page_type ==2) {
            if (page_type == 0) {
                if (context != null) {
                    Message msg = Message.obtain();
                    msg.what = 5;
                    Bundle bundle = new Bundle();
                    bundle.putString("message", com.dorvarex.escore.sdk.widget.b.c);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }
        return null;
    }

    /**
     * Returns the single shared instance, creating it on first use; each call replaces the stored
     * context, so later navigation uses the latest caller's context.
     */
    public static RecommendAdListSDK getInstance(
            Context mcontext) {
        if (instance == null) {
            instance = new RecommendAdListSDK();
        }
        instance.setContext(mcontext);
        return instance;
    }

    /**
     * json转WallInfo
     */
    private WallInfo json2WallInfo(JSONObject json, int page_type) {
        // Every field is required: a missing or wrongly typed value, including inside the nested
        // general object, makes the whole entry null, and adListFromServer skips it.
        WallInfo info = null;

        try {
            info = new WallInfo();
            info.id = json.getInt("id");
            info.ownerId = json.getInt("adv_id");
            info.resourceSize = json.getInt("resourceSize");
            info.title = json.getString("title");
            info.resourceUrl = json.getString("resourceUrl");
            info.fileName = json.getString("fileName");
            info.packageName = json.getString("packageName");
            info.page_type = json.getInt("page_type");
            info.interval = json.getInt("interval");

            info.adimage_url = json.getString("adimage_url");
            info.adimage_width = json.getInt("adimage_width");
            info.adimage_height = json.getInt("adimage_height");
            info.ad_url = json.getString("ad_url");
            info.ad_type = json.getInt("ad_type");

            JSONObject generalJson = json.getJSONObject("general");
            info.generalInfo = new GeneralInfo();
            info.generalInfo.wall_icon_Url = generalJson.getString("wall_icon_Url");
            info.generalInfo.wall_left_first = generalJson.getString("wall_left_first");
            info.generalInfo.wall_left_second = generalJson.getString("wall_left_second");
            info.generalInfo.wall_left_third = generalJson.getString("wall_left_third");
            info.generalInfo.wall_right = generalJson.getString("wall_right");
            info.generalInfo.wall_desc = generalJson.getString("wall_desc");
        } catch (Exception e) {
            com.dorvarex.escore.sdk.util.j.a("[ERR]", "json2WallInfo: " + e);
            info = null;
        }

        return info;
    }

    private void setContext(Context cont) {
        context = cont;
    }

    /**
     * Only ad_type 0 is handled in-app; any other type is shown in WebActivity.
     */
    public void downloadAd(WallInfo info) {
        if (info.ad_type == 0) {
            // State 2 is treated as a retry: it goes back to 0, and the cached entry is dropped so
            // that adListFromServer will not restore it.
            if (info.state == 2) {
                info.state = 0;
                //清除广告缓存信息
                com.dorvarex.escore.a.d.a.remove(String.valueOf(info.id));
            }
            // States 0 and 3 are passed to a_2.a(mHandler); any other state, such as 1, does
            // nothing.
            if (info.state == 0 || info.state == 3) {
                com.dorvarex.escore.sdk.b.a_2.a(mHandler).a(context, info);
            }
        } else {
            // The ad reaches the next screen through the static a_2.l rather than the intent, so
            // it must be set before startActivity.
            com.dorvarex.escore.sdk.a_2.l = info;
            Intent intent = new Intent();
            intent.setClass(context, WebActivity.class);
            this.context.startActivity(intent);
        }
    }

    /**
     * Stores paging values and the handler on the shared instance, then starts a_2 on a new thread
     * on every call; adListFromServer posts its error messages to the handler set here.
     */
    public void getAdInitInfo(int pageSize, int pageNo, Handler mHandlerp) {
        instance.pageSize = pageSize;
        instance.pageNumber = pageNo;
        instance.mHandler = mHandlerp;

        wallThread = new Thread(new a_2(this));
        wallThread.start();
    }

    /**
     * Joins the ids in wallInfoTag into a comma list, so ads 12, 15 and 20 give "12,15,20". It
     * passes the list to b on a new thread, then clears wallInfoTag so each id goes out once. When
     * bufInfos is empty nothing is sent and wallInfoTag is kept.
     */
    private void idStatistics() {
        if (bufInfos == null || bufInfos.size() <= 0) {
            return;
        }

        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < wallInfoTag.size(); i++) {
            // An empty buffer means this is the first id, which takes no leading comma.
            if (buffer.toString().length() == 0) {
                buffer.append(((WallInfo) wallInfoTag.get(i)).id);
            } else {
                buffer.append("," + ((WallInfo) wallInfoTag.get(i)).id);
            }
        }
        //异步处理本次取得的广告id
        new Thread(new b(this, buffer)).start();
        wallInfoTag.clear();
    }

    /**
     * Each call reports pending ids before returning the whole accumulated list; an empty list is
     * returned as null.
     */
    public List getAdList() {
        idStatistics();

        if (bufInfos == null || bufInfos.size() <= 0) {
            return null;
        }

        return bufInfos;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void gotoDetail(WallInfo info) {
        //跳转详细页, 与 downloadAd 的网页一样经 a_2.l 交给详细页
        com.dorvarex.escore.sdk.a_2.l = info;
        Intent intent = new Intent(context, DetailActivity.class);
        context.startActivity(intent);
    }

    /**
     * Resets paging, interrupts the worker if it is still running and empties bufInfos; the
     * singleton and its context stay in place.
     */
    public void onDestroy() {
        pageNumber = 1;
        if (wallThread != null && wallThread.isAlive()) {
            wallThread.interrupt();
        }

        if (bufInfos != null && bufInfos.size() > 0) {
            bufInfos.clear();
        }
    }
}
