/*
 * Backs a lock-screen notification list with a LinkedList of MessageBean, newest first. Each
 * mutator changes the list, calls notifyDataSetChanged, and then tells an OnCountChangeListener
 * when the list becomes empty or gets its first item. getView binds rows through a ViewHolder. It
 * gives each row's NotifyHorScroll a slide callback that reads the row's position from the scroll
 * view's tag. A left slide removes the item, and a right slide passes the item's package name to
 * OnSlideListener and then removes it.
 */
package com.ixdetro.picasso.model.adapter.screenlocker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdetro.picasso.model.bean.screenlocker.MessageBean;
import com.ixdetro.picasso.view.screenlocker.NotifyHorScroll;
import com.ixdetro.util.DeviceUtil;
import com.nordebex.wallpaper.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EnhancedListAdapter extends BaseAdapter {
    private Context mContext;
    private LinkedList<MessageBean> mItems = new LinkedList<>();
    /**
     * Shared by every inflated row; the constructor sizes it to the display width and one eighth
     * of that as height, e.g. a 1080 px wide display gives 135 px tall rows.
     */
    private LinearLayout.LayoutParams lp;
    private OnCountChangeListener mOnCountChangeListener;
    private OnSlideListener mSlideListener;

    public EnhancedListAdapter(Context context){
        this.mContext = context;
        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        lp.width = DeviceUtil.getDisplayW(mContext);
        lp.height = lp.width / 8;
    }

    public void setOnCountChangeListener(OnCountChangeListener listener){
        this.mOnCountChangeListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener){
        this.mSlideListener = listener;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; the slide callbacks check
     * the position against the size before calling it.
     */
    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
        checkItemEmpty();
    }

    public void removeItem(MessageBean messageBean) {
        mItems.remove(messageBean);
        notifyDataSetChanged();
        checkItemEmpty();
    }

    /**
     * Inserts at the head, so the newest message is row 0 and every existing row's position moves
     * up by one, which is why rows read their position from a tag set on each bind.
     */
    public void add(MessageBean messageBean) {
        mItems.addFirst(messageBean);
        notifyDataSetChanged();
        checkItemHasContent();
    }

    /**
     * Throws NoSuchElementException when the list is empty.
     */
    public void removeFirst() {
        mItems.removeFirst();
        notifyDataSetChanged();
        checkItemEmpty();
    }

    private void checkItemEmpty(){
        if(mItems == null || mItems.size() == 0){
            if(mOnCountChangeListener != null){
                mOnCountChangeListener.onCountChange(true);
            }
        }
    }

    /**
     * Fires only when the size is exactly 1 after an add, that is on the change from empty to one
     * item; adding a second item (size 2) sends no notification.
     */
    private void checkItemHasContent(){
        if(mItems != null && mItems.size() == 1){
            if(mOnCountChangeListener != null){
                mOnCountChangeListener.onCountChange(false);
            }
        }
    }

    /**
     * Returns the live list, so changes made through it skip notifyDataSetChanged and the count
     * listener.
     */
    public List<MessageBean> getAllMsg(){
        return mItems;
    }

    public interface OnCountChangeListener{
        void onCountChange(boolean isEmpty);
    }

    public interface OnSlideListener{
        void openMessage(String pkgName);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MessageBean getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The id is just the position, so a row's id shifts whenever add or remove shifts the list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        MessageBean bean = mItems.get(position);
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.sl_unlock_notify_list, viewGroup, false);
            holder = new ViewHolder();
            holder.mIcon = (ImageView) view.findViewById(com.ixdetro.ad.R.id.icon);
            holder.mTitle = (TextView) view.findViewById(com.ixdetro.ad.R.id.title);
            holder.mText = (TextView) view.findViewById(com.ixdetro.ad.R.id.text);
            holder.mTime = (TextView) view.findViewById(R.id.list_time);
            holder.mTipLeft = (TextView) view.findViewById(R.id.tip_left);
            holder.mTipRight = (TextView) view.findViewById(R.id.tip_right);
            holder.mNotifyLayout = (LinearLayout) view.findViewById(R.id.notification_item);
            // Set only when a view is inflated; recycled views keep these params.
            holder.mNotifyLayout.setLayoutParams(lp);
            holder.mNotifyScroll = (NotifyHorScroll) view.findViewById(R.id.notification_scroll);
            // The callback is created once per inflated view and outlives recycling, so it reads
            // the current position from the tag at slide time rather than capturing the position
            // parameter.
            holder.mNotifyScroll.setOnSlideListener(new NotifyHorScroll.onSlideListener() {
                @Override
                public void onSlidLeft(NotifyHorScroll notifyScroll) {
                    // If reading the tag fails, position keeps 0 and the size check below still
                    // guards the removal.
                    int position = 0;
                    try{
                        position = (int)notifyScroll.getTag();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The size check covers a row whose item was already removed before the
                    // callback ran.
                    if(position < mItems.size()){
                        remove(position);
                    }
                }

                @Override
                public void onSlidRight(NotifyHorScroll notifyScroll) {
                    int position = 0;
                    try{
                        position = (int)notifyScroll.getTag();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Without an OnSlideListener a right slide neither opens nor removes the item;
                    // the package name is read before remove because removal shifts the item at
                    // this position.
                    if(mSlideListener != null && position < mItems.size()){
                        mSlideListener.openMessage(mItems.get(position).getPackageName());
                        remove(position);
                    }
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set on every bind, including recycled rows, so the slide callbacks see this row's
        // current position.
        holder.mNotifyScroll.setTag(position);
        holder.mNotifyScroll.reset();
        // A bean with a null or empty title gets a blank row instead of leftover content from a
        // recycled view.
        if (!TextUtils.isEmpty(bean.getTitle())) {
            holder.mIcon.setImageBitmap(bean.getIcon());
            holder.mTitle.setText(bean.getTitle());
            holder.mText.setText(bean.getText());
            // Formats the clock time at bind time as hours and minutes rather than a time held in
            // the bean, so the shown time changes whenever the row is rebound.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            long time = new Date().getTime();
            String timeStr = sdf.format(time);
            holder.mTime.setText(timeStr);
        } else {
            holder.mIcon.setImageBitmap(null);
            holder.mTitle.setText("");
            holder.mText.setText("");
            holder.mTime.setText("");
        }
        return view;
    }

    static class ViewHolder {
        ImageView mIcon;
        TextView mTitle;
        TextView mText;
        TextView mTime;
        TextView mTipLeft;
        TextView mTipRight;
        LinearLayout mNotifyLayout;
        NotifyHorScroll mNotifyScroll;
    }
}
