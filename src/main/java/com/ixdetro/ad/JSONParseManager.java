/*
 * Turns a JSON response whose top-level "res" object holds an array under a given field into a
 * list of BaseAd subclasses. Each item is created through its no-argument constructor and fills
 * itself from its own JSON object.
 */
package com.ixdetro.ad;

import com.ixdetro.ad.model.BaseAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseManager<T extends BaseAd> {

    /**
     * 数据解析
     *
     * @param type
     * @param jsonStr
     * @return
     */
    public static <P extends BaseAd> List<P> getAdsItems(Class<P> type, String jsonStr) {
        return getItems(type, jsonStr, "ads");
    }

    public static <P extends BaseAd> List<P> getItems(Class<P> type, String jsonStr, String field) {
        List<P> list = new ArrayList<P>();

        try {
            JSONArray jsonarray = getJSONArray(jsonStr, "res", field);
            // A missing "res" object or a missing array yields an empty list, not null.
            if (jsonarray == null) {
                return list;
            }
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject json = jsonarray.optJSONObject(i);
                P item = type.newInstance();
                item.parseJson(json);
                list.add(item);
            }
        } catch (Exception e) {
            // Any failure, such as unparseable JSON or a type that cannot be instantiated, stops
            // the loop. The items parsed before it are still returned.
            e.printStackTrace();
        }
        return list;
    }

    private static JSONArray getJSONArray(String jsonStr, String res, String field)
            throws Exception {
        JSONObject resJson = new JSONObject(jsonStr);
        JSONObject jsonRes = resJson.optJSONObject(res);
        if (jsonRes == null) {
            return null;
        }
        JSONArray jsonarray = jsonRes.optJSONArray(field);
        return jsonarray;
    }

    public static JSONObject getResJSONObject(String jsonStr) throws Exception {
        JSONObject resJson = new JSONObject(jsonStr);
        // Returns null when the top level has no "res" object; malformed JSON throws instead.
        JSONObject jsonRes = resJson.optJSONObject("res");
        return jsonRes;
    }

}
