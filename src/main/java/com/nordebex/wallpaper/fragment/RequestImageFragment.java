/*
 * Shows a paged list of image requests, lets the user post a new request and lets them raise an
 * item's "top" count. request() loads the page at mUrl, and OnJsonParsed appends its items and
 * moves mUrl to the server's next link. Scrolling to the end of the list calls request() again.
 * The mBusy flag is shared by page loads and posts, so only one of them runs at a time. A
 * successful post clears the list and reloads it from the first page. Tapping an item opens a chat
 * screen with that item passed as JSON.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.MenuFragment;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.RequestImageChatActivity;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2RequestImage;
import com.nordebex.wallpaper.model.Api2RequestImages;
import com.nordebex.wallpaper.model.Api2Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class RequestImageFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener, JsonEx.OnJsonParsedListener<Api2RequestImages> {

    /**
     * First page URL. It stays null if the app index has no imagehelp entry, and then nothing ever
     * loads.
     */
    private String baseUrl;  // load图片

    /**
     * URL of the next page to load. It is null once the last page has arrived, which stops paging.
     */
    private String mUrl;  // 加载图片api

    /**
     * Target of new posts. When it is empty, onClick does nothing.
     */
    private String postUrl;  // 提交内容

    private List<Api2RequestImage> mData;

    private EditText etContent;

    private RequestAdapter mAdapter;

    /**
     * True while a page load or a post is running. Both request() and onClick return early while
     * it is set.
     */
    private boolean mBusy = false;

    private Http.OnPostComplete postContent = new Http.OnPostComplete() {
        @Override
        public void onComplete(String html, Object... params) {
            // Clears the busy state before anything else, so the reload that request() starts
            // below is not blocked.
            MainActivity.current(RequestImageFragment.this).setBusy(false);
            mBusy = false;

            Api2Result result = JsonEx.parse(html, Api2Result.class);
            if (result != null) {
                // A state above 0 means success. The input is cleared and paging restarts from
                // baseUrl, so the new entry shows up in a fresh first page.
                if (result.state > 0) {
                    Common.showMessage(getActivity(), "成功");
                    etContent.setText(null);

                    mData.clear();
                    mUrl = baseUrl;
                    mAdapter.notifyDataSetChanged();

                    request();
                }

                // The message to show is chosen by checking, in order, whether showEcho handled
                // the result, then the result's info text, then its state.
                if (!Common.showEcho(getActivity(), result)) {
                    if (Common.stringIsEmpty(result.info)) {
                        if (result.state > 0) {
                            Common.showMessage(getActivity(), "成功");
                        } else {
                            Common.showMessage(getActivity(), "失败");
                        }
                    } else {
                        Common.showMessage(getActivity(), result.info);
                    }
                }
            } else {
                Common.showMessage(getActivity(), "失败");
            }
        }
    };

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires whenever the last row is visible, which can happen on many scroll events in a
            // row. The mBusy check and the null mUrl check in request() stop duplicate loads and
            // stop loading past the last page. Example: 20 items, first visible row 15 and 5 rows
            // visible give 15 + 5 = 20 >= 20, so request() is called.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                request();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (LoveApplication.current().api2Index != null) {
            if (LoveApplication.current().api2Index.imagehelp != null) {
                baseUrl = LoveApplication.current().api2Index.imagehelp.api;
            }
            if (LoveApplication.current().api2Index.more != null) {
                postUrl = LoveApplication.current().api2Index.more.imagehelp;
            }
        }
        // Paging starts at the first page, and the list and adapter are created here before any
        // view exists.
        mUrl = baseUrl;
        mData = new ArrayList<Api2RequestImage>();
        mAdapter = new RequestAdapter(getActivity(), mData);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.request_image);
        View view = inflater.inflate(R.layout.fragment_request_image, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(mScrollListener);
        listView.setOnItemClickListener(this);

        etContent = (EditText) view.findViewById(R.id.etContent);
        view.findViewById(R.id.btCreate).setOnClickListener(this);
        etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Send action is handled like a tap on the create button. onClick
                // does not use its view argument, so null is accepted.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClick(null);
                }
                return false;
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.tvTips);
        tv.setClickable(true);
        tv.setText(getClickableSpan());
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLongClickable(false);

        // Starts loading the first page. The extra call in onActivityCreated returns early while
        // this load is still running, because mBusy is set.
        request();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        request();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private SpannableString getClickableSpan() {
        String interestText = getResources().getString(R.string.request_image_tips);
        SpannableString spanableInfo = new SpannableString(interestText);

        String clickableText = "反馈区";
        // The span covers the first place this text appears in the tips string.
        int start = interestText.indexOf(clickableText);
        int end = start + clickableText.length();
        spanableInfo.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                MainActivity.current(RequestImageFragment.this).menuSelected(MenuFragment.Menu.Feedback);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(0xFF008AFF), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanableInfo;
    }

    @Override
    public void onClick(View v) {
        if (mBusy || Common.stringIsEmpty(postUrl)) {
            return;
        }

        String content = etContent.getText().toString();
        if (Common.stringIsEmpty(content)) {
            Common.showMessage(getActivity(), "内容不能为空.");
            etContent.requestFocus();
            return;
        }

        // Hides the keyboard before the post starts.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);

        mBusy = true;
        MainActivity.current(this).setBusy(true);

        TreeMap<String, String> data = new TreeMap<String, String>();
        // The content is trimmed only for sending. A text made of spaces alone is not empty, so it
        // still passes the check above.
        data.put("content", content.trim());
        HttpEx.postAsync(postUrl, data, postContent);
    }

    private void request() {
        if (mBusy || Common.stringIsEmpty(mUrl)) {
            return;
        }
        mBusy = true;
        MainActivity.current(this).setBusy(true);

        // The parsed result arrives in OnJsonParsed.
        JsonEx.parseUrlAsync(mUrl, Api2RequestImages.class, this);
    }

    @Override
    public void OnJsonParsed(String url, Api2RequestImages data) {
        MainActivity.current(this).setBusy(false);
        mBusy = false;

        // On a failed load, mUrl is left unchanged, so the next scroll to the end retries the same
        // page.
        if (data != null) {
            if (data.data != null) {
                Collections.addAll(mData, data.data);
            }

            // Without a link or a next URL, mUrl stays null and paging stops.
            mUrl = null;
            if (data.link != null) {
                mUrl = data.link.next;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Uses the row position to pick the item. The item is passed to the chat activity as a
        // JSON string under the key "data".
        Api2RequestImage data = mData.get(position);

        Intent intent = new Intent(getActivity(), RequestImageChatActivity.class);
        intent.putExtra("data", JsonEx.toJSONString(data));
        startActivity(intent);
    }

    private class RequestAdapter extends BaseAdapter<Api2RequestImage>
            implements View.OnClickListener, Http.OnPostComplete {

        /**
         * Positions whose top request is still running. A second tap on the same row is ignored
         * until the reply arrives.
         */
        private HashSet<Integer> mQueue = new HashSet<Integer>();

        public RequestAdapter(Activity context, List<Api2RequestImage> data) {
            super(context, data, R.layout.request_image_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row caches its child views in a Controls tag, so findViewById runs only when a
            // row is first inflated.
            Controls ctrl;
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, parent, false);
                ctrl = new Controls();
                convertView.setTag(ctrl);

                ctrl.tvUser = (TextView) convertView.findViewById(R.id.tvUser);
                ctrl.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
                ctrl.tvCreate = (TextView) convertView.findViewById(R.id.tvCreate);

                ctrl.tvTop = (TextView) convertView.findViewById(R.id.tvTop);
                ctrl.llTop = convertView.findViewById(R.id.llTop);
                ctrl.llTop.setOnClickListener(this);
            } else {
                ctrl = (Controls) convertView.getTag();
            }

            Api2RequestImage data = listData.get(position);
            ctrl.tvUser.setText(data.nick_name);
            ctrl.tvContent.setText(data.content);
            ctrl.tvCreate.setText(data.created);

            ctrl.tvTop.setText(String.valueOf(data.top_hits));
            // Tags the button with the position being bound. A recycled row then reports its
            // current item, and onComplete can check whether the row still shows that item.
            ctrl.llTop.setTag(position);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag set in getView gives the list position of the tapped row.
            int position = (Integer) v.getTag();
            if (!mQueue.contains(position)) {
                mQueue.add(position);

                Api2RequestImage data = listData.get(position);
                TreeMap<String, String> post = new TreeMap<String, String>();
                post.put("top", String.valueOf(1));
                // position, v and the item come back in onComplete as params[0], params[1] and params[2].
                HttpEx.postAsync(data.top, post, this, position, v, data);
            }
        }

        @Override
        public void onComplete(String html, Object... params) {
            int position = (Integer) params[0];
            Api2RequestImage data = (Api2RequestImage) params[2];

            Api2Result result = JsonEx.parse(html, Api2Result.class);
            if (result != null) {
                // For this request, a state of 0 counts as success, and the server's count
                // replaces the local top_hits.
                if (result.state == 0) {
                    data.top_hits = result.count;

                    // refresh only if the view is still bound to the same position
                    View v = (View) params[1];
                    if (params[0].equals(v.getTag())) {
                        notifyDataSetChanged();
                    }

                    Common.showMessage(RequestImageFragment.this.getActivity(), "成功");
                } else {
                    Common.showMessage(RequestImageFragment.this.getActivity(), "失败");
                }
            }

            // Removes the position on every reply, including a failed parse, so the row can be
            // tapped again.
            mQueue.remove(position);
        }

        /**
         * Holds a row's child views after the first lookup.
         */
        private class Controls {
            public TextView tvUser;
            public TextView tvContent;
            public TextView tvCreate;
            public TextView tvTop;
            public View llTop;
        }
    }
}
