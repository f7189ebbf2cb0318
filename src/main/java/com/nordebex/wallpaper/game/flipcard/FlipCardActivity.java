/*
 * Entry screen of the flip-card game. It reads the game's settings from the JSON passed as the
 * "api" extra. One background task then downloads any missing card images into the game's folder
 * and loads the ranking list, while the busy state is on. The start button is enabled only once
 * the folder holds at least FlipCard.COUNT files, and it opens the endless mode with the same JSON
 * string.
 */
package com.nordebex.wallpaper.game.flipcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.model.Api2IndexGame.Api2FlipCard;

import java.io.File;

/**
 * 翻牌游戏入口(api: Api2FlipCard 的 JSON): 下载牌面图片(images), 显示排行(ranking), 开始无尽模式。
 */
public class FlipCardActivity extends BaseActivity implements View.OnClickListener {
    private Api2FlipCard mApi;
    private Button btStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = JsonEx.parse(getIntent().getStringExtra("api"), Api2FlipCard.class);
        // Without parseable settings there is nothing to download or show, so the screen closes
        // before any layout is set.
        if (mApi == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_flipcard);
        setTitle(R.string.flipcard_title);
        btStart = (Button) findViewById(R.id.button1);
        btStart.setOnClickListener(this);
        // Stays disabled until the background task has counted enough card images.
        btStart.setEnabled(false);
        final ListView list = (ListView) findViewById(R.id.list1);

        setBusy(true);
        new AsyncTaskForBackground<Void, Void, Api2FlipCard.Record[]>() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
            private boolean ready;

            @Override
            protected Api2FlipCard.Record[] doInBackground(Void... params) {
                // 牌面图片缓存在 FlipCard.folder(), 以地址的 MD5 命名
                String[] images = JsonEx.parseUrl(mApi.images, String[].class);
                if (images != null) for (String url : images) {
                    File file = new File(FlipCard.folder(), Md5Utils.computeMD5(url) + ".jpg");
                    // Cached files are skipped, so reopening the screen downloads only what is
                    // missing. A failed download is not retried here; it surfaces only through the
                    // file count below.
                    if (!file.exists()) HttpEx.saveUrlToFile(url, file);
                }
                File[] files = FlipCard.files();
                // Counts every file in the folder, not only those listed by this run, so images
                // left from earlier runs count too. For example, if COUNT were 10 and 12 files
                // remained from before, the game could start even if every download here failed.
                ready = files != null && files.length >= FlipCard.COUNT;
                return JsonEx.parseUrl(mApi.ranking, Api2FlipCard.Record[].class);
            }

            @Override
            protected void onPostExecute(Api2FlipCard.Record[] records) {
                setBusy(false);
                btStart.setEnabled(ready);
                // The network message appears only when images are short. A missing ranking just
                // leaves the list empty.
                if (!ready) Common.showMessage(FlipCardActivity.this, R.string.str_network_failed);
                if (records != null) list.setAdapter(new RecordAdapter(records));
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Passes the raw JSON string on, so the next screen parses it itself.
        startActivity(new Intent(this, FlipCardEndless.class).putExtra("api", getIntent().getStringExtra("api")));
    }

    private class RecordAdapter extends ArrayAdapter<Api2FlipCard.Record> {
        RecordAdapter(Api2FlipCard.Record[] records) {
            super(FlipCardActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, records);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter first fills text1 from the record's toString. Both lines are then
            // overwritten below with rank, user name, formatted time, steps and day.
            View view = super.getView(position, convertView, parent);
            Api2FlipCard.Record r = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(String.format("第%d名 %s", r.rank, r.user != null ? r.user.name : ""));
            ((TextView) view.findViewById(android.R.id.text2)).setText(String.format("%s, %d步 %s", Common.second2String(r.time_score), r.click_score, r.day != null ? r.day : ""));
            return view;
        }
    }
}
