/*
 * Collects a delivery address and phone number and returns it as JSON under "userInfo" with
 * RESULT_OK. onCreate shows an optional group-buy price taken from the launching intent's extras.
 * onClick either leaves at once on back, or checks the form and finishes with the packed result.
 */
package com.dradetor.api.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetor.api.R;
import com.dradetor.api.content.UserInfo;
import com.dradetor.api.loader.JsonParse;
import com.dradetor.api.v3.library.InputValidator;

/**
 * 填写收货信息，返回 "userInfo"(JsonParse.packAddressInfo 生成的JSON)，由调用方提交订单
 */
public class Pay extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);

        // 团购价格及说明
        int salePrice = getIntent().getIntExtra("sale_price", 0);
        int saleCoupon = getIntent().getIntExtra("sale_coupon", 0);
        String saleMessage = getIntent().getStringExtra("sale_message");
        TextView price = (TextView) findViewById(R.id.payPrice);
        // The price line shows only when both extras are positive. For example, sale_price 99 and
        // sale_coupon 20 show 团购价：79元, with sale_message on a new line when present; otherwise the
        // view is hidden.
        if (salePrice > 0 && saleCoupon > 0) {
            price.setText("团购价：" + (salePrice - saleCoupon) + "元" + (saleMessage != null ? "\n" + saleMessage : ""));
        } else {
            price.setVisibility(View.GONE);
        }

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.paySubmit).setOnClickListener(this);
    }

    /**
     * Trimmed text of the EditText with this id, so a field holding only spaces counts as empty
     * below.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // Back finishes without setting a result, so the caller gets RESULT_CANCELED.
        if (v.getId() == R.id.back) {
            finish();
            return;
        }
        UserInfo info = new UserInfo(text(R.id.payName), text(R.id.payProvince), text(R.id.payCity),
                text(R.id.payDistrict), text(R.id.payPhone), text(R.id.payAddress));
        // The phone is left out of this check and is judged only by InputValidator.validateMobile
        // below.
        if (TextUtils.isEmpty(info.getName()) || TextUtils.isEmpty(info.getProvince()) || TextUtils.isEmpty(info.getCity())
                || TextUtils.isEmpty(info.getDistrict()) || TextUtils.isEmpty(info.getAddress())) {
            Toast.makeText(this, "请填写完整的收货信息！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!InputValidator.validateMobile(info.getPhoneNum())) {
            Toast.makeText(this, "请填写正确的手机号码！", Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("userInfo", JsonParse.packAddressInfo(info)));
        finish();
    }
}
