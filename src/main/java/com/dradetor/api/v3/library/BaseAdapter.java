/*
 * Base for list adapters backed by a mutable List, with one layout resource inflated per row.
 * getView inflates a row and calls initView only when no view is recycled, then calls bindView
 * with the position's item on every call. Subclasses fill in those two hooks. The add, remove and
 * clear methods change the list without notifying observers, so callers must call
 * notifyDataSetChanged themselves.
 */
package com.dradetor.api.v3.library;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    protected  Activity mContext;
    protected List<T> listData;
    protected LayoutInflater mInflater;
    protected int resourceId;

    public BaseAdapter(Activity context, List<T> listData, int resource) {
        mContext = context;
        this.listData = listData;
        mInflater = LayoutInflater.from(context);
        this.resourceId = resource;
        // A null list is swapped for an empty ArrayList so the other methods need no null checks.
        // A non-null list is kept by reference, so outside changes to it show up in the adapter.
        if (this.listData == null) {
            this.listData = new ArrayList<>();
        }
    }

    public List<T> getList() {
        return listData;
    }

    public void add(T object) {
        listData.add(object);
    }

    public void add(List<T> data) {
        if (data != null) {
            listData.addAll(data);
        }
    }

    public void add(T[] data) {
        if (data != null) {
            Collections.addAll(listData, data);
        }
    }

    protected View genView(ViewGroup parent) {
        return mInflater.inflate(resourceId, parent, false);
    }

   /**
    * Recycled rows skip initView and are only rebound, so bindView must reset every per-item state
    * it sets.
    */
   public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = genView(parent);
            initView(convertView);
        }
        bindView(convertView, getItem(position));
        return convertView;
    }

    protected void initView(View view) {
    }

    protected void bindView(View view, T node) {
    }

 public void clear() {
        listData.clear();
    }

    public void remove(T object) {
        listData.remove(object);
    }

    public int getCount() {
        return listData.size();
    }

    public T getItem(int i) {
        return listData.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * A null observer is skipped here and never reaches the framework's unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        if (dataSetObserver != null) {
            super.unregisterDataSetObserver(dataSetObserver);
        }
    }
}
