/*
 * Pairs each activity's lifetime with the application's counter, calling retain before
 * super.onCreate and release after super.onDestroy.
 */
package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nordebex.wallpaper.LoveApplication;

public class CoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoveApplication.current().retain();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoveApplication.current().release();
    }

}
