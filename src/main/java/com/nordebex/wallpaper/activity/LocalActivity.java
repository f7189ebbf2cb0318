/*
 * Shows wallpapers stored on the device in a grid. Each readable image in the save folder and the
 * include folder becomes an Api2Item whose small, big and original paths all point at the file.
 * The items are sorted with FileComparator. Tapping one hands the whole list to
 * PreviewImageActivity through the application dictionary, together with the tapped item's index.
 */
package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.LocalImageAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.FileComparator;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.model.Api2Image;
import com.nordebex.wallpaper.model.Api2Item;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView localGrid;
    private LocalImageAdapter localAdapter;
    private ArrayList<Api2Item> localData;
    private Comparator<Api2Item> comparator = new FileComparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "130");
        setDisplayHomeAsUpEnabled(false);
        this.localGrid = new GridView(this);
        setContentView(localGrid);
        setTitle(R.string.app_name);
        int columns = Common.getColumnNums(this);
        this.localData = new ArrayList<Api2Item>();
        ArrayList<Api2Item> local = new ArrayList<Api2Item>();
        String url = null;
        // Detail urls are built only once the index api has loaded; otherwise url stays null and
        // no item gets one.
        if (LoveApplication.current().api2Index != null) {
            url = LoveApplication.current().api2Index.more.showinfo;
        }
        addToList(Folder.save(), local, url);
        // Only files from the save folder get a detail url.
        addToList(Folder.include(), local, null);
        Collections.sort(local, comparator);
        localData.addAll(local);
        this.localAdapter = new LocalImageAdapter(this, localData);
        this.localAdapter.setCols(columns);
        this.localGrid.setNumColumns(columns);
        this.localGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.localGrid.setAdapter(localAdapter);
        this.localGrid.setOnItemClickListener(this);
    }

    /**
     * Appends one item for each file in dir whose image info has a positive width and height; any
     * other entry, including one for which handle2 returns null, is deleted from disk. A null dir,
     * or one that cannot be listed, adds nothing.
     */
    private void addToList(File dir, ArrayList<Api2Item> list, String url) {
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    ImageInfo info = ImageEx.handle2(file);
                    if (info != null && info.width > 0 && info.height > 0) {
                        Api2Item item = new Api2Item();
                        item.image = new Api2Image();
                        item.image.small = file.getAbsolutePath();
                        item.image.big = item.image.small;
                        item.image.original = item.image.small;
                        if (url != null) {
                            String filename = file.getName();
                            // A file name without a dot is used whole as the key. Example:
                            // "123.jpg" with a template ending "/{key}" gives a URL ending "/123".
                            int dot = filename.lastIndexOf(".");
                            String key = dot >= 0 ? filename.substring(0, dot) : filename;
                            item.detail = url.replace("{key}", key);
                        }
                        item.lastModified = file.lastModified();
                        list.add(item);
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * After a configuration change the column count is recomputed and set on both the adapter and
     * the grid, so the two stay equal.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.localAdapter != null) {
            int columns = Common.getColumnNums(this);
            this.localAdapter.setCols(columns);
            this.localGrid.setNumColumns(columns);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list is stored before the activity starts, and index is the tapped item's position
        // in that same list, so the preview can open on it; system is passed as true.
        LoveApplication.current().putDictionary("data", this.localAdapter.getList());
        Intent intent = new Intent(this, PreviewImageActivity.class);
        final Api2Item item = (Api2Item) parent.getAdapter().getItem(position);
        intent.putExtra("index", this.localAdapter.getList().indexOf(item));
        intent.putExtra("system", true);
        startActivity(intent);
    }
}
