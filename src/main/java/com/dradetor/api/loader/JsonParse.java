/*
 * Static helpers that turn server JSON into model lists and resource URLs, and build the JSON
 * strings sent with orders and addresses. Parse errors are caught and logged rather than thrown:
 * getMobile returns the list read so far and getDiyResource returns null. getMobile also records
 * the default model in static fields.
 */
package com.dradetor.api.loader;

import com.dradetor.api.content.DiyMobileType;
import com.dradetor.api.content.DiyResourceItem;
import com.dradetor.api.content.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {
	/**
	 * Filled as a side effect of getMobile; a later parse error can leave them partly updated.
	 */
	public static String defModelId;// 默认机型ID
	public static String defModelTitle;// 默认机型标题
    public static String defDiyPrice;//默认DIY订单价格
	public static List<DiyMobileType> getMobile(String json) {
		List<DiyMobileType> mobileTypes = new ArrayList<DiyMobileType>();
		// Null or empty input returns an empty list, and a parse error returns the types read
		// before it.
		if (json != null && !json.equals("")) {
			JSONObject jsonobj;
			try {
				jsonobj = new JSONObject(json);
				JSONObject defobj = jsonobj.getJSONObject("defModel");// 默认机型对象
				defModelId = defobj.getString("jid");
				defModelTitle = defobj.getString("ModelName");
				defDiyPrice = defobj.getString("Price");
				JSONArray jarray = jsonobj.getJSONArray("diyMobile");// 机型数组
				for (int i = 0; i < jarray.length(); i++) {// 遍历解析
					JSONObject dtype = jarray.getJSONObject(i);
					DiyMobileType diyMobileType = new DiyMobileType();
					diyMobileType.setId(dtype.getString("jid"));
					diyMobileType.setTitle(dtype.getString("ModelName"));
					diyMobileType.setPrice(dtype.getString("Price"));
					mobileTypes.add(diyMobileType);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mobileTypes;
	}

	public static DiyResourceItem getDiyResource(String json) {
		DiyResourceItem diyResourceItem = null;
		// Returns null for null or empty input and when any key is missing.
		if (json != null && !json.equals("")) {
			JSONObject jsonobj;
			try {
				diyResourceItem = new DiyResourceItem();
				jsonobj = new JSONObject(json);
				JSONObject jobj = jsonobj.getJSONObject("diyDetails");
				diyResourceItem.setName(jobj.getString("ModelName"));
				// Fixed order kong, back, bai; readers index the list by position.
				ArrayList<String> diyResUrlList = new ArrayList<String>();
				diyResUrlList.add(jobj.getString("t_kong").replaceAll("\\/", "/"));
				diyResUrlList.add(jobj.getString("t_back").replaceAll("\\/", "/"));
				diyResUrlList.add(jobj.getString("t_bai").replaceAll("\\/", "/"));
				diyResourceItem.setResourceList(diyResUrlList);
			} catch (JSONException e) {
				e.printStackTrace();
				diyResourceItem = null;
			}
		}
		return diyResourceItem;
	}

	public static String packAddressInfo(UserInfo info) {
		// Null input gives null. Null fields are omitted, because JSONObject.put with a null value
		// removes the key.
		if (info == null) {
			return null;
		}
		JSONObject jsonobject = null;
		try {
			jsonobject = new JSONObject();
			JSONObject addressDetailsObj = new JSONObject();
			addressDetailsObj.put("Consignee", info.getName());
			addressDetailsObj.put("Province", info.getProvince());
			addressDetailsObj.put("City", info.getCity());
			addressDetailsObj.put("District", info.getDistrict());
			addressDetailsObj.put("Phone", info.getPhoneNum());
			addressDetailsObj.put("Address", info.getAddress());
			jsonobject.put("AddressDatails", addressDetailsObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonobject.toString();
	}

	public static String packDiyOrder(String price) {
		// For example, "89" gives {"diyOrder":{"Price":"89","CompanyNum":"90002"}}, and a null
		// price leaves Price out.
		JSONObject orderObj = new JSONObject();
		JSONObject diyOrderObj = new JSONObject();
		try {
			orderObj.put("Price", price);
			orderObj.put("CompanyNum", "90002");
			diyOrderObj.put("diyOrder", orderObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return diyOrderObj.toString();
	}

}
