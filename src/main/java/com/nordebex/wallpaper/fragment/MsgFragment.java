/*
 * Shows a message center and keeps its read state on the device. The static init method fetches
 * the server's message list in the background and copies each stored item's tid onto the fetched
 * item with the same id. It then counts the items whose tid is still 0, saves the merged list to
 * "messages.config" and passes that count to a listener. The fragment lists whatever was last
 * saved in "messages.config". A tap marks the tapped item as read, saves the list again, refreshes
 * the main activity's unread mark and opens a dialog with the message.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class MsgFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private MsgAdapter mAdapter;

    /**
     * Does nothing when the app has no api2Index, so the listener is not called at all in that
     * case.
     */
    public static void init(final Context context, final MsgCenterListener listener) {
        if (LoveApplication.current().api2Index != null) {
            new AsyncTaskForBackground<Void, Void, Integer>() {

                @Override
                protected void onPostExecute(Integer result) {
                    // The listener is optional and may be null. The result is the unread count
                    // computed in doInBackground.
                    if (listener != null) {
                        listener.onMsgCenterHasNewMessage(result);
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    String api = LoveApplication.current().api2Index.more.message;
                    String html = HttpEx.requestHtml(api);
                    Api2Tag[] tags = JsonEx.parse(html, Api2Tag[].class);
                    int pendingCount = 0;
                    // When the download or parse fails, tags is null: the stored list is left as
                    // it is and 0 is reported.
                    if (tags != null) {
                        LoveConfig config = new LoveConfig(context, "messages.config");
                        Api2Tag[] datas = config.get("data", Api2Tag[].class);
                        if (datas != null) {
                            // Matches by id, so read flags survive each refresh. Example: the
                            // server returns ids 1, 2 and 3, and the stored id 2 has tid 1. Id 2
                            // gets tid 1, ids 1 and 3 keep tid 0, and pendingCount is 2.
                            for (Api2Tag tag : tags) {
                                for (Api2Tag item : datas) {
                                    if (tag.id == item.id) {
                                        tag.tid = item.tid;
                                    }
                                }
                                if (tag.tid == 0) {
                                    pendingCount++;
                                }
                            }
                        } else {
                            for (Api2Tag tag : tags) {
                                if (tag.tid == 0) {
                                    pendingCount++;
                                }
                            }
                        }
                        // Overwrites the stored list with the fetched one. Items that the server
                        // no longer returns are dropped from storage.
                        config.set("data", tags);
                        config.save();
                    }
                    return pendingCount;
                }
            }.execute();
        }
    }

    @Override
    protected BaseAdapter onCreateListAdapter(Bundle savedInstanceState) {
        mAdapter = new MsgAdapter(getActivity(), new ArrayList<Api2Tag>());
        return mAdapter;
    }

    @Override
    protected View onCreateListView(LayoutInflater inflater) {
        ListView lv = new ListView(getActivity());
        // Derives the view id from a fixed string, so every list this method creates gets the same
        // id.
        lv.setId("list.msg".hashCode());
        lv.setSelector(R.drawable.drawable_transparent);
        lv.setDividerHeight(0);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        return lv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getActivity().setTitle(R.string.menu_msgcenter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loads the list saved by init or by earlier taps. With nothing saved, the list stays
        // empty.
        LoveConfig config = new LoveConfig(getActivity(), "messages.config");
        Api2Tag[] datas = config.get("data", Api2Tag[].class);
        if (datas != null) {
            mAdapter.add(datas);
            mAdapter.notifyDataSetChanged();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        final Api2Tag tag = mAdapter.getItem((int) id);
        // A tid of 1 marks the item as read. The whole list is saved at once so the flag is still
        // there after the next init merge.
        tag.tid = 1;
        LoveConfig config = new LoveConfig(getActivity(), "messages.config");
        config.set("data", mAdapter.getList());
        config.save();
        mAdapter.notifyDataSetChanged();

        // Counts unread items again over the whole adapter. With no unread items, null is passed,
        // which clears the mark instead of showing "0".
        int pendingCount = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Api2Tag item = mAdapter.getItem(i);
            if (item.tid == 0) {
                pendingCount++;
            }
        }
        MainActivity.current(this).setMarkMsgCenter(pendingCount > 0 ? String.valueOf(pendingCount) : null);

        Common.alert(getActivity())
                .setTitle(tag.title)
                .setMessage(tag.content)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private class MsgAdapter extends BaseAdapter<Api2Tag> {

        public MsgAdapter(Activity context, List<Api2Tag> data) {
            super(context, data, R.layout.msg_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = genView(parent);
            }

            Api2Tag data = getItem(position);

            final TextView tvTitle = (TextView) convertView.findViewById(R.id.text1);
            tvTitle.setText(data.title);

            final TextView tvTime = (TextView) convertView.findViewById(R.id.text3);
            tvTime.setText(data.show_time);

            // Rows are recycled, so both branches set the badge's visibility. Without the else
            // branch, a reused row would keep an old unread badge.
            if (data.tid == 0) {
                final TextView tvNew = (TextView) convertView.findViewById(R.id.text2);
                tvNew.setText(String.valueOf(1));
                convertView.findViewById(R.id.text2).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.text2).setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    /**
     * Callback that init uses to report how many messages are still unread.
     */
    public interface MsgCenterListener extends EventListener {
        void onMsgCenterHasNewMessage(int newCount);
    }
}
