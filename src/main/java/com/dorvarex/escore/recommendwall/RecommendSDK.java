/*
 * Shows the recommendation wall, plus a red badge with a number on a given view, at most once per
 * calendar day. A single shared instance is used. showYiJiHuaNum compares today's date with the
 * one stored under YJF_DATA and adds the badge if they differ. showYiJiHuaWall stores today's
 * date, calls b on any badge and opens the wall.
 */
package com.dorvarex.escore.recommendwall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecommendSDK {
    private Context context = null;                // 上下文
    private String newData ;                                   //用于记录对比时间参数
    private BadgeView badge = null;                           //提示红点


    public static RecommendSDK instance = null;

    /**
     * 单实例对象
     * @param mcontext
     * @return
     */
    public static RecommendSDK getInstance(Context mcontext) {
        // The context is replaced on every call, and showAdlist uses the latest one.
        if (instance == null) {
            instance = new RecommendSDK();
        }
        instance.setContext(mcontext);
        return instance;
    }

    private RecommendSDK() {
    }

    private void setContext(Context cont) {
        context = cont;
    }

    public void showAdlist(boolean showAd) {
        ShowWallRecommendActivity.a(context, 1,showAd);
    }

    /**
     * 显示提示红点
     * @param context2   当前上下文
     * @param view       放置红点的控件
     */
    public void showYiJiHuaNum(Context context2,View view){

        //判断 当前时间
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        long nowDate=System.currentTimeMillis();//当前时间
        String date=simpleDateFormat.format(new Date(nowDate));
        newData = date;

        SharedPreferences  settings = null;
        settings = context2.getSharedPreferences("com.emar.escore.sdk.SharedPreferences", 0);
        // Defaults to an empty string, so on a first run the value never matches today and the
        // badge appears.
        String money = settings.getString("YJF_DATA", "");

        //当天未打开过时显示红点
        if(!money.equals(newData)){
            badge=new BadgeView(context2, view);
            // Math.random lies in [0,1), so num is 5 to 9; a draw of 0.62 gives 5 + 3.1, truncated
            // to 8.
            int num=(int) (5+(Math.random()*5));
            badge.setText(String.valueOf(num));
            badge.setTextSize(9);
            badge.a(-1, -1);
            badge.a();
        }
    }

    /**
     *   显示推荐墙
     * @param context2    当前上下文
     * @param menuPosition    进入动画
     * @param tabBarHeight    未使用
     * @param nowPosition       退出动画
     * @param localActivity     是否是当前窗口跳入
     */
    public void showYiJiHuaWall(Context context2,int menuPosition,int tabBarHeight,int nowPosition,boolean localActivity){
        SharedPreferences  settings = null;
        settings = context2.getSharedPreferences("com.emar.escore.sdk.SharedPreferences", 0);
        // commit writes synchronously, so a showYiJiHuaNum call later the same day finds today's
        // date and adds no badge.
        settings.edit().putString("YJF_DATA",new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()))).commit();

        if(badge !=null){
            badge.b();
        }
        ShowWallRecommendActivity.a(context2,1,localActivity);
        // context2 must be an Activity, or this cast throws.
        Activity a = (Activity) context2;
        a.overridePendingTransition(menuPosition,nowPosition);
    }

}
