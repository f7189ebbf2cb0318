/*
 * Lets the user pick a phone model, fetch that model's resource URL list and download it, then
 * returns the choice to the calling activity. onCreate starts a GET for the model list keyed by
 * the device model name, and every response arrives in loadResult. There, mobileType tells the
 * first successful response (the model list) apart from later ones (resource details for one
 * model). Choosing a row or the default-model banner stores title, price and modelId and issues
 * the details request, whose URL list goes to HttpUtil.downDiyResource. A type 2 callback then
 * schedules a handler message that packs the stored fields into the result intent and closes the
 * page.
 */
package com.dradetor.api.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetor.api.R;
import com.dradetor.api.content.DiyMobileType;
import com.dradetor.api.content.DiyResourceItem;
import com.dradetor.api.loader.HttpUtil;
import com.dradetor.api.loader.JsonParse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DiyResource extends Activity implements HttpUtil.loadFinishListener {

  private ListView listView;
  private RelativeLayout defaultView; // 默认机型点击背景
  private TextView defaultText;       // 默认机型内容
  private HttpUtil util;
  private List<DiyMobileType> list;
  private ProgressDialog dialog;
  private ArrayList<String> diyResUrlList;
  private String title, price, modelId;
  /**
   * True until a non-empty model list has been shown; while true, a type 0 response is parsed as
   * the model list, afterwards as resource details.
   */
  private boolean mobileType = true;
  /**
   * Set only in showMobileList; loadDefaultModel does nothing while it is false.
   */
  private boolean defaultType = false; // 是否存在默认机型
  /**
   * Discount read from the launching intent, 0 if absent, and subtracted from each listed price in
   * getData.
   */
  int sale_coupon;

  private static final String DIY_MOBILE_TYPE = "http://mobile.phone-custom.example/andsdk/diy_mobile.php?defmodel=";
  private static final String DIY_RESOURCE_LOAD = "http://mobile.phone-custom.example/andsdk/diy_details.php?jid=";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.diy_resource);

    Intent intent = getIntent();

    sale_coupon = intent.getIntExtra("sale_coupon", 0);

    init();
    util = new HttpUtil();
    util.setLoadFinishListener(this);
    // The dialog is not cancelable, so it stays up until a branch of loadResult dismisses it.
    dialog.show();

    // 机型名需要URL转码
    String model = DIY_MOBILE_TYPE + URLEncoder.encode(android.os.Build.MODEL);
    util.httpGet(model);
  }

  /**
   * Reads the default-model values that JsonParse kept from the model list response, so it only
   * acts after showMobileList has found a default model.
   */
  private void loadDefaultModel(){
    if (defaultType) {
        title = JsonParse.defModelTitle;
        price = JsonParse.defDiyPrice;
        modelId = JsonParse.defModelId;
        dialog.show();
        util.httpGet(DIY_RESOURCE_LOAD+modelId);
    }
  }

  /**
   * 初始化界面
   */
  private void init(){
    listView = (ListView) findViewById(R.id.list);
    defaultView = (RelativeLayout) findViewById(R.id.layoutModel);
    defaultText = (TextView) findViewById(R.id.current);
    list = new ArrayList<DiyMobileType>();
    diyResUrlList = new ArrayList<String>();
    dialog = new ProgressDialog(this);
    dialog.setCancelable(false);
    dialog.setMessage("资源加载中...");

    defaultView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadDefaultModel();
      }
    });
    // position indexes list directly, which holds because getData builds exactly one row per list
    // element in the same order.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        title = list.get(position).getTitle();
        price = list.get(position).getPrice();
        modelId = list.get(position).getId();
        dialog.show();
        util.httpGet(DIY_RESOURCE_LOAD+modelId);
      }
    });

    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exit();
      }
    });

  }

  /**
   * close this page
   */
  private void exit() {
    finish();
    overridePendingTransition(R.anim.push_up_in_1, R.anim.push_up_out_1);
  }

  @Override
  public void onBackPressed() {
    exit();
  }

  /**
   * Builds one row per model; e.g. price "30" with sale_coupon 5 shows as "title   [ 25元 ]", and a
   * price that does not parse as an integer is shown unchanged. The discount affects only this
   * text; onItemClick still stores the undiscounted price.
   */
  private List<Map<String, Object>> getData(){
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    for(int i=0; i<list.size(); i++) {
      String title = list.get(i).getTitle();
      String price = list.get(i).getPrice();
      try {
        price = String.valueOf(Integer.parseInt(price) - sale_coupon);
      } catch (Exception ignored) {
      }
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("name", title+"   [ "+ price +"元 ]");
      map.put("arrow", R.drawable.tableview_arrow);
      data.add(map);
    }
    return data;
  }

  /**
   * show a mobile model list
   * if defModelId not null, show another layout
   */
  private void showMobileList(){
    // A default model counts as absent when defModelId is the text "null"; otherwise the banner is
    // shown and, if the caller passed autoSelect, the default model's resources are requested at
    // once.
    if (JsonParse.defModelId.equals("null")) {
      defaultView.setVisibility(View.GONE);
    } else {
      defaultType = true;
      defaultView.setVisibility(View.VISIBLE);
      defaultText.setText(JsonParse.defModelTitle+"   [ "+JsonParse.defDiyPrice+"元 ]");
      if (getIntent().getBooleanExtra("autoSelect", false)) {
        loadDefaultModel();
      }
    }

    ListAdapter ad = new SimpleAdapter(
        this, getData(), R.layout.category_list_item,
        new String[] {"name", "arrow"},
        new int[] {R.id.name, R.id.arrowimg});
    listView.setAdapter(ad);
    dialog.dismiss();
  }


  @Override
  public void loadResult(String json, int type) {
    // Type 0 is a successful response, 1 a failed request, 2 leads to returning the result, and 3
    // a failed image download.
    if (type == 0) {
      if (mobileType){
        list = JsonParse.getMobile(json);
        if (list.size() != 0) {
          showMobileList();
          // Cleared only after a non-empty list, so after an empty list the next type 0 response
          // is still parsed as a model list.
          mobileType = false;
        } else {
          dialog.dismiss();
          Toast.makeText(this, "资源未找到!", Toast.LENGTH_SHORT).show();
        }
      } else {
        // parse json of diy resource and get Urls
        DiyResourceItem item = JsonParse.getDiyResource(json);
        if (item == null) {
          dialog.dismiss();
          Toast.makeText(this, "资源未找到!", Toast.LENGTH_SHORT).show();
          return;
        }
        // Kept in the field because loadResourceFinished returns it to the caller once the
        // download ends.
        diyResUrlList = item.getResourceList();
        util.downDiyResource(diyResUrlList);
      }
    } else if (type == 1) {
      dialog.dismiss();
      Toast.makeText(this, "数据加载失败!", Toast.LENGTH_SHORT).show();
    } else if (type == 2) {
      dialog.dismiss();
      // A one-shot Timer waits 300 ms and then messages handler, so loadResourceFinished runs on
      // the thread that owns handler rather than on the Timer thread; the timer cancels itself
      // after firing.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          handler.sendEmptyMessage(0);
          timer.cancel();
        }
      }, 300);
    } else if (type == 3) {
      dialog.dismiss();
      Toast.makeText(this, "图片下载失败!", Toast.LENGTH_SHORT).show();
    }
  }

  private void loadResourceFinished() {
    Bundle bundle = new Bundle();
    bundle.putString("MId", modelId);
    bundle.putString("Title", title);
    bundle.putString("Price", price);
    bundle.putStringArrayList("diyResUrlList", diyResUrlList);
    // The result reuses the launching intent with the chosen id, title, undiscounted price and URL
    // list added, then the page closes with the slide animation.
    setResult(RESULT_OK, getIntent().putExtras(bundle));
    exit();
  }

  /**
   *  handle return message
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only what 0, sent by the Timer in loadResult, is acted on.
      if (msg.what == 0) {
        loadResourceFinished();
      }
    }
  };

}
