/*
 * Adds a selection mode for deleting local images to the cached image grid. startRemove turns the
 * mode on, and each tap then toggles an item in the removes set along with its check mark.
 * overRemove deletes the chosen files, drops them from the list and asks for a media rescan of
 * their paths. cancelRemove leaves the mode without deleting anything.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.view.View;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Item;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

// 图片管理时，加载本地图片视图的Adapter
// 支持：删除选择功能
public class LocalImageRemoveAbleAdapter extends LocalImageAdapter implements View.OnClickListener {

    private boolean removeing = false;
    private HashSet<Api2Item> removes;

    public LocalImageRemoveAbleAdapter(Activity context, List<Api2Item> data) {
        super(context, data, R.layout.local_item_manage);
        removes = new HashSet<Api2Item>();
    }

    public int getRemoveCount() {
        return removes.size();
    }

    public void startRemove() {
        removeing = true;
        removes.clear();
        notifyDataSetChanged();
    }

    public void cancelRemove() {
        removeing = false;
        removes.clear();
        notifyDataSetChanged();
    }

    public void overRemove() {
        removeing = false;
        if (removes.size() > 0) {
            ArrayList<String> files = new ArrayList<String>(removes.size());
            Iterator<Api2Item> iter = removes.iterator();
            while (iter.hasNext()) {
                Api2Item item = iter.next();
                files.add(item.image.small);
                // image.small is used as a file path here. The list entry is removed whether or
                // not the delete succeeds, and iter.remove leaves the set empty afterwards.
                new File(item.image.small).delete();
                listData.remove(item);
                iter.remove();
            }
            notifyDataSetChanged();
            Common.scanFile(mContext, Common.toArray(files, String.class));
        }
    }

    @Override
    protected void initView(View convertView) {
        convertView.setClickable(true);
        convertView.setOnClickListener(this);
        super.initView(convertView);
    }

    @Override
    protected void bindView(View convertView, Api2Item data) {
        // Rows accept clicks only while remove mode is on, so taps toggle selection only in that
        // mode.
        convertView.setClickable(removeing);
        View check = convertView.findViewById(R.id.image2);
        if (removes.contains(data)) {
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.INVISIBLE);
        }
        // The tag carries the item to onClick, which reads it back from this same child view.
        check.setTag(data);
        super.bindView(convertView, data);
    }

    @Override
    public void onClick(View v) {
        View check = v.findViewById(R.id.image2);
        Api2Item item = (Api2Item) check.getTag();
        if (removes.contains(item)) {
            check.setVisibility(View.INVISIBLE);
            removes.remove(item);
        } else {
            check.setVisibility(View.VISIBLE);
            removes.add(item);
        }
    }
}
