/*
 * Builds command Intents for DownloadService and hands them off. Each Intent carries an integer
 * "type" command code and usually the item id; add requests also carry a "down_type" content kind
 * and the download URL. Every add path uses the same command code 6 and differs only in down_type
 * and the extras it sets. All methods go through DownloadService.start except pauseAll, which
 * starts the service itself.
 */
package com.ixdetro.picasso.download;

import android.content.Context;
import android.content.Intent;

import com.ixdetro.picasso.model.bean.AppBean;
import com.ixdetro.picasso.model.bean.ItemBean;
import com.ixdetro.picasso.model.bean.livewallpaper.LwBean;
import com.ixdetro.picasso.model.bean.livewallpaper.LwThirdBean;
import com.ixdetro.picasso.model.bean.scorewall.SWBean;

import java.util.List;

public class DownloadCommonUtils {
    /**
     * Picks the add method from the item's meta type, then casts to the matching bean class, so a
     * type code paired with the wrong bean class throws ClassCastException. Any type other than 2,
     * 17, 26 or 21 falls through the switch and nothing is sent.
     */
    public static void add(Context context, ItemBean item) {
        switch (item.metaInfo().type) {
            case 2: {
                LwBean lwBean = (LwBean) item;
                DownloadCommonUtils.addLw(context, lwBean.id, lwBean.name, lwBean.imageURL, lwBean.zipURL, lwBean.diy);
                break;
            }
            case 17: {
                AppBean appBean = (AppBean) item;
                DownloadCommonUtils.addAd(context, appBean.id, appBean.apkURL);
                break;
            }
            case 26: {
                SWBean swBean = (SWBean) item;
                DownloadCommonUtils.addScoreApk(context, swBean.id, swBean.apkURL);
                break;
            }
            case 21: {
                LwThirdBean lwThirdBean = (LwThirdBean) item;
                DownloadCommonUtils.addTw(context, lwThirdBean.id, lwThirdBean.zipURL);
                break;
            }
        }
    }

    /**
     * Pause uses command 3 and sends the item's own meta type as down_type, so it works for any
     * item kind.
     */
    public static void pause(Context context, ItemBean itemBean) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 3);
        intent.putExtra("id", itemBean.id);
        intent.putExtra("down_type", itemBean.metaInfo().type);
        DownloadService.start(context, intent);
    }

    /**
     * down_type 2 here matches case 2 in add, so both routes send the same request.
     */
    public static void addLw(Context context, String id, String name, String imgUrl, String zipURl, int diy) {
        Intent intent = getIntentForSlAndLw(id, name, imgUrl, zipURl, 2, diy);
        DownloadService.start(context, intent);
    }


    /**
     * Only the live wallpaper path uses this helper; it alone adds name, imgUrl and diy to the
     * request.
     */
    private static Intent getIntentForSlAndLw(String id, String name, String imgUrl, String zipURl, int type, int diy) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 6);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("url", zipURl);
        intent.putExtra("down_type", type);
        intent.putExtra("diy", diy);
        return intent;
    }

    /**
     * Sends no name or image; down_type 21 matches case 21 in add.
     */
    public static void addTw(Context context, String id, String zipURL) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 6);
        intent.putExtra("id", id);
        intent.putExtra("url", zipURL);
        intent.putExtra("down_type", 21);
        DownloadService.start(context, intent);
    }

    public static void addAd(Context context, String id, String apk) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 6);
        intent.putExtra("id", id);
        intent.putExtra("url", apk);
        intent.putExtra("down_type", 17);
        DownloadService.start(context, intent);
    }

    public static void addScoreApk(Context context, String id, String apk) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 6);
        intent.putExtra("id", id);
        intent.putExtra("url", apk);
        intent.putExtra("down_type", 26);
        DownloadService.start(context, intent);
    }

    /**
     * Unlike the other methods, sets the component explicitly and calls startService directly
     * instead of going through DownloadService.start.
     */
    public static void pauseAll(Context context) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 9);
        intent.setClass(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Command 10 with an id and no down_type; stopAll sends one of these per id.
     */
    public static void stopApk(Context context, String id) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 10);
        intent.putExtra("id", id);
        DownloadService.start(context, intent);
    }

    public static void stopDownloadService(Context context) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 7);
        DownloadService.start(context, intent);
    }

    /**
     * Sends the caller's kind as "delete_type" rather than "down_type".
     */
    public static void delete(Context context, String id, int live_type) {
        Intent intent = new Intent("com.ixdetro.picasso.download.DownloadService");
        intent.putExtra("type", 4);
        intent.putExtra("delete_type", live_type);
        intent.putExtra("id", id);
        DownloadService.start(context, intent);
    }

    /**
     * Sends one separate stop Intent per id; an empty list sends nothing and a null list throws
     * NullPointerException.
     */
    public static void stopAll(Context context, List<String> down_list) {
        for (String live_id : down_list) {
            DownloadCommonUtils.stopApk(context, live_id);
        }
    }
}
