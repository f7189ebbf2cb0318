/*
 * Lets the user choose which wallpaper sources are on (local, loved and a set of categories), plus
 * the is3G flag and a local ordering, and stores them in the setup.source.config LoveConfig file.
 * onCreate loads the saved Api2Sources and, when the app index has a "category" browse entry,
 * fetches the category list asynchronously. OnJsonParsed then fills the grid adapter and restores
 * the stored selections. Each toggle updates mSource or a field and calls saveConfig(false), which
 * delays the write by five seconds, while onPause writes at once. Upload and download exchange the
 * whole source object with the user's auto-wallpaper options endpoint when OAuth is available.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.CheckPreference;
import com.nordebex.wallpaper.controls.TextPreference;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Category;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Sources;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class SettingsSourceFragment extends BaseFragment implements View.OnClickListener, JsonEx.OnJsonParsedListener<Api2Category[]> {

    /**
     * KEY_DATA holds the serialized Api2Sources, KEY_3G the boolean flag and KEY_ORDER the index
     * into the local order string array.
     */
    public static final String CONFIG_FILE = "setup.source.config";
    public static final String KEY_DATA = "data";
    public static final String KEY_3G = "is3G";
    public static final String KEY_ORDER = "order";

    /**
     * Both are loaded in onCreateView and written back only by saveConfig or saveRunnable.
     */
    private boolean is3G = false;
    private int localOrder = 0;
    private CategoryAdapter mAdapter;
    private LoveConfig mConfig;
    private Api2Sources mSource;
    /**
     * Used only to post and cancel saveRunnable, so every delayed save runs on the thread that
     * created the fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * A missing or unparsable entry yields a fresh Api2Sources, so callers get a non-null object.
     */
    public static Api2Sources getSource(Context context, LoveConfig config) {
        Api2Sources source = config.get(KEY_DATA, Api2Sources.class);
        if (source == null) {
            source = new Api2Sources();
        }
        return source;
    }

    /**
     * Opens its own LoveConfig on the same file and saves right away.
     */
    public static void setBaseUrl(Context context, String url) {
        LoveConfig config = new LoveConfig(context, CONFIG_FILE);
        config.set("auto.url", url);
        config.save();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = new LoveConfig(getActivity(), CONFIG_FILE);
        mSource = getSource(getActivity(), mConfig);
        // The adapter starts empty and exists before the async parse starts, so both OnJsonParsed
        // and onCreateView can use it.
        mAdapter = new CategoryAdapter(getActivity(), new ArrayList<Api2Category>());
        mAdapter.setEnable(mSource.category.open);
        if (LoveApplication.current().api2Index != null) {
            Api2Index index = LoveApplication.current().api2Index;
            if (index != null) {
                // Only the first browse entry with id "category" triggers a fetch, and its result
                // arrives in OnJsonParsed. Without an index the grid stays empty.
                for (Api2Browse api : index.browse) {
                    if (api.id.equals("category")) {
                        JsonEx.parseUrlAsync(api.api, Api2Category[].class, this);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(R.string.menu_changesource);
        View v = inflater.inflate(R.layout.fragment_settings_source, null);
        CheckPreference pref = (CheckPreference) v.findViewById(R.id.prefLocal);
        pref.setChecked(mSource.local.open);
        pref.setOnClickListener(this);
        CheckPreference preffav = (CheckPreference) v.findViewById(R.id.prefFav);
        preffav.setChecked(mSource.loved.open);
        preffav.setOnClickListener(this);
        CheckPreference prefCateogyt = (CheckPreference) v.findViewById(R.id.prefCategory);
        prefCateogyt.setChecked(mSource.category.open);
        prefCateogyt.setOnClickListener(this);
        GridView grid = (GridView) v.findViewById(R.id.grid1);
        // Three columns when getMaxPixels reports at least 720, so 1080 gives 3 and 480 gives 2.
        grid.setNumColumns(Common.getMaxPixels(getActivity()) >= 720 ? 3 : 2);
        grid.setAdapter(mAdapter);
        TextPreference prefSave = (TextPreference) v.findViewById(R.id.prefSave);
        prefSave.getSummaryTextView().setVisibility(View.GONE);
        v.findViewById(R.id.btUpload).setOnClickListener(this);
        v.findViewById(R.id.btDownload).setOnClickListener(this);
        // Read each time the view is built, so a rebuilt view reflects the last saved value.
        is3G = mConfig.get(KEY_3G, boolean.class, false);
        CheckPreference pref3G = (CheckPreference) v.findViewById(R.id.pref3G);
        pref3G.setChecked(is3G);
        pref3G.setOnClickListener(this);
        localOrder = mConfig.get(KEY_ORDER, int.class, 0);
        TextPreference prefLocalOrder = (TextPreference) v.findViewById(R.id.prefLocalOrder);
        String[] arrays = getResources().getStringArray(R.array.settings_source_local_order_vls);
        // Keeps arrays[localOrder] in range. With a stored 4 and a three-entry array, the index
        // falls back to 0.
        if (localOrder < 0 || localOrder >= arrays.length) {
            localOrder = 0;
        }
        prefLocalOrder.setSummary(arrays[localOrder]);
        prefLocalOrder.setOnClickListener(this);

        // The order preference is usable only while the local source is checked.
        Common.enableViewTree(prefLocalOrder, pref.isChecked());
        return v;
    }

    /**
     * Re-syncs every control after mSource is replaced by a download. clearSelected empties the
     * set, then put re-adds only the ids that match a loaded category.
     */
    private void refreshUI() {
        CheckPreference pref = (CheckPreference) findViewById(R.id.prefLocal);
        pref.setChecked(mSource.local.open);
        CheckPreference preffav = (CheckPreference) findViewById(R.id.prefFav);
        preffav.setChecked(mSource.loved.open);
        CheckPreference prefCateogyt = (CheckPreference)  findViewById(R.id.prefCategory);
        prefCateogyt.setChecked(mSource.category.open);
        mAdapter.setEnable(mSource.category.open);
        TextPreference prefLocalOrder = (TextPreference) findViewById(R.id.prefLocalOrder);
        Common.enableViewTree(prefLocalOrder, pref.isChecked());
        mAdapter.clearSelected();
        if (mSource.category.data != null) {
            for (int tid : mSource.category.data) {
                mAdapter.put(tid);
            }
        }
    }

    @Override
    public void onPause() {
        // The forced branch cancels any pending delayed save, so pending changes are written once
        // here.
        saveConfig(true);
        super.onPause();
    }

    // Saves immediately when forced, otherwise schedules a delayed save.
    private void saveConfig(boolean force) {
        Handler handler = mHandler;
        // Removing first means a burst of changes keeps restarting the timer, giving one write
        // 5000 ms after the last change.
        handler.removeCallbacks(saveRunnable);
        if (force) {
            mConfig.set(KEY_ORDER, localOrder);
            mConfig.set(KEY_3G, is3G);
            // The selection is copied from the adapter only at save time, because checkbox taps
            // change just the adapter's set.
            mSource.category.data = mAdapter.getSelected();
            mConfig.set(KEY_DATA, mSource);
            mConfig.save();
        } else {
            handler.postDelayed(saveRunnable, 5000);
        }
    }

    /**
     * Performs the same write as the forced branch of saveConfig, on mHandler's thread.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            mConfig.set(KEY_ORDER, localOrder);
            mConfig.set(KEY_3G, is3G);
            mSource.category.data = mAdapter.getSelected();
            mConfig.set(KEY_DATA, mSource);
            mConfig.save();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prefLocal: {
                mSource.local.open = mSource.local.open ? false : true;
                CheckPreference pref = (CheckPreference) findViewById(R.id.prefLocal);
                pref.setChecked(mSource.local.open);
                // Schedules a save instead of writing, so rapid toggles cost a single write.
                saveConfig(false);
                TextPreference prefLocalOrder = (TextPreference) findViewById(R.id.prefLocalOrder);
                Common.enableViewTree(prefLocalOrder, pref.isChecked());
                break;
            }
            case R.id.prefLocalOrder: {
                // The dialog preselects the current localOrder. Picking the same item only closes
                // the dialog and saves nothing.
                Common.alert(getActivity()).setTitle(R.string.settings_source_local_order).setSingleChoiceItems(R.array.settings_source_local_order_vls, localOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        if (localOrder != which) {
                            localOrder = which;
                            String[] arrays = getResources().getStringArray(R.array.settings_source_local_order_vls);
                            TextPreference prefLocalOrder = (TextPreference) findViewById(R.id.prefLocalOrder);
                            prefLocalOrder.setSummary(arrays[localOrder]);
                            saveConfig(false);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
                break;
            }
            case R.id.prefFav: {
                mSource.loved.open = mSource.loved.open ? false : true;
                CheckPreference pref = (CheckPreference) findViewById(R.id.prefFav);
                pref.setChecked(mSource.loved.open);
                saveConfig(false);
                break;
            }
            case R.id.prefCategory: {
                mSource.category.open = mSource.category.open ? false : true;
                CheckPreference pref = (CheckPreference)  findViewById(R.id.prefCategory);
                pref.setChecked(mSource.category.open);
                mAdapter.setEnable(mSource.category.open);
                saveConfig(false);
                break;
            }
            case R.id.pref3G: {
                is3G = is3G ? false : true;
                CheckPreference pref3G = (CheckPreference) findViewById(R.id.pref3G);
                pref3G.setChecked(is3G);
                saveConfig(false);
                break;
            }
            // Does nothing until the index has loaded. Without OAuth it shows a sign-in message
            // instead of posting.
            case R.id.btUpload: {
                if (LoveApplication.current().api2Index != null) {
                    if (OAuth.current().available()) {
                        mSource.category.data = mAdapter.getSelected();
                        // Posted as form fields: user_id and options (mSource as JSON with the
                        // current selection). TreeMap keeps the keys in sorted order.
                        TreeMap<String, String> map = new TreeMap<String, String>();
                        map.put("user_id", String.valueOf(OAuth.current().oAuth().user_id));
                        map.put("options", JsonEx.toJSONString(mSource));
                        HttpEx.postAsync(LoveApplication.current().api2Index.user.auto_wallpaper_options, map, new Http.OnPostComplete() {
                            @Override
                            public void onComplete(String html, Object... objects) {
                                // Shown whatever the response text is.
                                Common.showMessage(getActivity(), "上传完毕");
                            }
                        });
                    } else {
                        Common.showMessage(getActivity(), getString(R.string.settings_source_oauth, getString(R.string.settings_source_upload)));
                    }
                }
                break;
            }
            case R.id.btDownload: {
                if (LoveApplication.current().api2Index != null) {
                    if (OAuth.current().available()) {
                        // Parses the same endpoint into Api2Sources. A null result leaves the
                        // local state unchanged, but the completion message is still shown.
                        JsonEx.parseUrlAsync(LoveApplication.current().api2Index.user.auto_wallpaper_options, Api2Sources.class, new JsonEx.OnJsonParsedListener<Api2Sources>() {
                            @Override
                            public void OnJsonParsed(String url, Api2Sources source) {
                                if (source != null) {
                                    mSource = source;
                                    refreshUI();
                                    // The downloaded settings are persisted through the normal
                                    // delayed save, or by onPause if that comes first.
                                    saveConfig(false);
                                }
                                Common.showMessage(getActivity(), "下载完毕");
                            }
                        });
                    } else {
                        Common.showMessage(getActivity(), getString(R.string.settings_source_oauth, getString(R.string.settings_source_download)));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void OnJsonParsed(String url, Api2Category[] category) {
        if (category != null) {
            mAdapter.add(category);
            if (mSource.category.data != null) {
                for (int tid : mSource.category.data) {
                    mAdapter.put(tid);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    protected class CategoryAdapter extends BaseAdapter<Api2Category> implements CompoundButton.OnCheckedChangeListener {

        /**
         * The tids of checked categories. It changes only through put, clearSelected and the
         * checkbox listener.
         */
        private HashSet<Integer> map;
        /**
         * When false, rows are drawn disabled but the set is kept, so re-enabling restores the
         * earlier ticks.
         */
        private boolean mEnable;

        public CategoryAdapter(Activity context, List<Api2Category> data) {
            super(context, data, 0);
            mEnable = true;
            map = new HashSet<Integer>();
        }

        public void setEnable(boolean enable) {
            mEnable = enable;
            notifyDataSetChanged();
        }

        public void clearSelected() {
            map.clear();
            notifyDataSetChanged();
        }

        /**
         * Linear scan with no redraw. For example, put(12) adds 12 only if a loaded category has
         * tid 12.
         */
        public void put(int id) {
            for (Api2Category c : listData) {
                if (c.tid == id) {
                    map.add(id);
                    break;
                }
            }
        }

        /**
         * Returns a sorted copy, so the set {9, 3, 5} gives [3, 5, 9] and an empty set gives an
         * empty array.
         */
        public int[] getSelected() {
            ArrayList<Integer> lst = new ArrayList<Integer>();
            for (Integer id : map) {
                lst.add(id);
            }
            Collections.sort(lst);
            int[] ary = new int[lst.size()];
            for (int i = 0; i < lst.size(); i++) {
                ary[i] = lst.get(i);
            }
            return ary;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each recycled CheckBox is created and wired once, with this adapter as its listener.
            if (convertView == null) {
                convertView = new CheckBox(mContext);
                ((CheckBox) convertView).setOnCheckedChangeListener(this);
                ((CheckBox) convertView).setButtonDrawable(R.drawable.checkofauto);
                ((CheckBox) convertView).setTextColor(ContextCompat.getColor(mContext, R.color.summary));
            }
            Api2Category category = (Api2Category) listData.get(position);
            convertView.setEnabled(mEnable);
            // The tag is set before setChecked, so a listener fired by setChecked updates this
            // row's category. The checked value comes from the set, so that callback leaves the
            // set unchanged.
            convertView.setTag(category);
            ((CheckBox) convertView).setText(category.name);
            ((CheckBox) convertView).setChecked(map.contains(category.tid));
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The row's category comes from the tag set in getView. Adding an id that is already
            // present has no effect on the HashSet.
            Api2Category category = (Api2Category) buttonView.getTag();
            if (isChecked) {
                map.add(category.tid);
            } else {
                map.remove(category.tid);
            }
        }
    }
}
