/*
 * Generic list adapter over a mutable List. Subclasses give a layout resource, and getView handles
 * recycling: initView runs once for each newly inflated view, and bindView runs for every item
 * shown. A null list is replaced by an empty ArrayList. add, clear and remove only change the
 * list; none of them calls notifyDataSetChanged.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
	protected Activity mContext;
	protected List<T> listData;
	protected LayoutInflater mInflater;
	protected int resourceId;

	/**
	 * The list passed in is stored, not copied, so the caller's later changes to it also change
	 * the adapter's data.
	 */
	public BaseAdapter(Activity context, List<T> listData, int resourceId) {
		mContext = context;
		this.listData = listData;
		mInflater = LayoutInflater.from(context);
		this.resourceId = resourceId;
		if (this.listData == null)
			this.listData = new ArrayList<T>();
	}

	public List<T> getList() {
		return listData;
	}

	public void add(T t) {
		listData.add(t);
	}
	
	public void add(List<T> tList) {
		if (tList == null) {
			return;
		}
		listData.addAll(tList);
	}

	/**
	 * 添加数组
	 * @param ts
	 */
	public void add(T[] ts) {
		if (ts == null)
			return;
		Collections.addAll(listData, ts);
	}

	protected View genView(ViewGroup parent) {
		View view = mInflater.inflate(resourceId, parent, false);
		return view;
	}

	protected void initView(View view) {

	}

	protected void bindView(View view, T t) {

	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		if (contentView == null) {
			contentView = genView(parent);
			initView(contentView);
		}
		bindView(contentView, getItem(position));
		return contentView;
	}
	
	public void clear(){
		listData.clear();
	}
	
	public void remove(T t){
		listData.remove(t);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public T getItem(int position) {
		return listData.get(position);
	}

	/**
	 * Ids equal positions, so an item's id changes when items are inserted or removed before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * A null observer is ignored instead of being passed to the superclass.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}

}
