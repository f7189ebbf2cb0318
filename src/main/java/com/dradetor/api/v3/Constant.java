/*
 * Holds this app's client id, user id, success message and endpoint URL templates, with values
 * read from the Android manifest meta-data. Each template already contains the client id and keeps
 * %s/%d placeholders that callers fill with String.format. Building with an Activity reads the ids
 * and rebuilds every template. If that lookup throws, the field defaults stay in place.
 */
package com.dradetor.api.v3;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Constant {
    public int CLIENT_ID = 70003;
    public int USER_ID = 70002;

    public final String HOST_VERSION = "api.casemaker.example/v3";

    /**
     * Field initializers run before the constructor body, so these templates first embed the
     * default CLIENT_ID 70003 and are rebuilt once the real value is read.
     */
    public String URL_PROMOTIONS = "https://"+HOST_VERSION+"/promotions?client_id=" + CLIENT_ID + "&sp_level=%d&machine=%s";
    public String URL_MODELS = "https://"+HOST_VERSION+"/diy_models?client_id=" +CLIENT_ID ;
    public String URL_DETAIL = "https://"+HOST_VERSION+"/diy_detail?client_id=" + CLIENT_ID + "&mid=%d";
    public String URL_ADDRESS =  "https://"+HOST_VERSION+"/get_address?uid=%s" + "&client_id="+CLIENT_ID;
    public String URL_ADDRESS_ADD = "https://"+HOST_VERSION+"/add_address?client_id=" + CLIENT_ID + "&add_id=%s";
    public String URL_ORDER = "https://"+HOST_VERSION+"/create_order?order_id=%s&&client_id="+CLIENT_ID;
    public String URL_ORDER_DETAIL = "https://"+HOST_VERSION+"/order_detail?order_id=%s&client_id="+CLIENT_ID;
    public String URL_ORDER_PAY = "https://"+HOST_VERSION+"/pay?order_id=%s&pay_method=%d&client_id="+CLIENT_ID;
    public String URL_ORDER_LIST = "https://"+HOST_VERSION+"/list_order?uid=%s&client_id="+CLIENT_ID;

    /**
     * 消息提示内容
     */
    public String SUCCEEDED_MESSAGE ;

    public Constant(Activity activity) {
        try {
            ApplicationInfo appInfo =
                    activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key. A null metaData throws a
            // NullPointerException into the catch below, which skips every later assignment and
            // leaves the URLs and SUCCEEDED_MESSAGE at their defaults.
            CLIENT_ID = appInfo.metaData.getInt("diy_client_id");
            USER_ID = appInfo.metaData.getInt("diy_user_id");

            // The templates must be rebuilt here because concatenation copied CLIENT_ID's value
            // when the strings were built; changing the field does not update them.
            URL_PROMOTIONS = "https://"+HOST_VERSION+"/promotions?client_id=" +CLIENT_ID + "&sp_level=%d&machine=%s";
            URL_MODELS = "https://"+HOST_VERSION+"/diy_models?client_id=" +CLIENT_ID ;
            URL_DETAIL = "https://"+HOST_VERSION+"/diy_detail?client_id="+CLIENT_ID+"&mid=%d";
            URL_ADDRESS =  "https://"+HOST_VERSION+"/get_address?uid=%s" + "&client_id="+CLIENT_ID;
            URL_ADDRESS_ADD = "https://"+HOST_VERSION+"/add_address?client_id="+CLIENT_ID+"&add_id=%s";
            URL_ORDER = "https://"+HOST_VERSION+"/create_order?order_id=%s&&client_id="+CLIENT_ID;
            URL_ORDER_DETAIL = "https://"+HOST_VERSION+"/order_detail?order_id=%s&client_id="+CLIENT_ID;
            URL_ORDER_PAY = "https://"+HOST_VERSION+"/pay?order_id=%s&pay_method=%d&client_id="+CLIENT_ID;
            URL_ORDER_LIST = "https://"+HOST_VERSION+"/list_order?uid=%s&client_id="+CLIENT_ID;
            SUCCEEDED_MESSAGE = appInfo.metaData.getString("diy_succeeded_message");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins USER_ID and the id with an underscore. For example, USER_ID 70002 and id "abc" give
     * "70002_abc".
     */
    public String uid(String id){
        return String.format("%s_%s",USER_ID,id);
    }
}
