/*
 * Base activity that gives each subclass an ActivityHelper, a back arrow in the support action bar
 * that finishes the activity, and a progress dialog that the user cannot dismiss, shown and hidden
 * through showLoading and hideLoading. The dialog is created in onCreate, so neither loading
 * method may be called before it has run.
 */
package com.dradetor.api.v3.library;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dradetor.api.R;
import com.dradetor.api.v3.ActivityHelper;

public class BaseActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    public ActivityHelper activityHelper;
    public void showLoading() {
        progressDialog.show();
    }
    public void hideLoading() {
        progressDialog.cancel();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityHelper = new ActivityHelper(this);
        super.onCreate(savedInstanceState);
        // getSupportActionBar returns null when the theme provides no action bar, so subclasses
        // need a theme that has one.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.diy_back_btn_icon);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("资源加载中");
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a still-visible dialog from outliving the activity's window.
        progressDialog.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
