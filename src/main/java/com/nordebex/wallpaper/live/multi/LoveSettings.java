/*
 * Presents the settings screen for the multi-picture wallpaper and keeps every choice in the
 * default SharedPreferences, under keys built by MultiPictureSetting.getKey or fixed names.
 * onCreate reads those preferences to fill the labels, the checkboxes and the list of per-screen
 * sources, and onClick sends each button to a choice dialog or to the file picker opened by
 * selectPicture. The picker hands its result to Complete, which uses the request code stored as
 * the dialog tag to decide which key to write. A separate restore flow replaces the live wallpaper
 * with a static image, trying local files before downloading one. The activity finishes itself
 * whenever it stops, except while the gallery pick for that restore is open.
 */
package com.nordebex.wallpaper.live.multi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.SaveAsAlertDialog;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.live.multi.library.Common;
import com.nordebex.wallpaper.live.multi.multi.MultiPictureSetting;
import com.nordebex.wallpaper.model.Api2Home;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Item;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class LoveSettings extends AppCompatActivity implements View.OnClickListener, SaveAsAlertDialog.CompleteEvent {

    public static final String CLASSNAME = LoveSettings.class.getName();

    /**
     * Number of per-screen slots scanned in onCreate, so keys for screens 0 to 19 are read. It is
     * also the fallback screen count in the per-screen picker.
     */
    private final int max = 20;
    private static final int REQUEST_DEFAULT = 1;
    private static final int REQUEST_KEYGUARD_IMAGE = 2;
    /**
     * Base for per-screen picker requests: the screen index is added to it, so the third screen
     * (index 2) becomes 0x1002, and Complete subtracts it again to get the index back.
     * REQUEST_DEFAULT (1) and REQUEST_KEYGUARD_IMAGE (2) lack the 0x1000 bit, so they reach their
     * own branches instead.
     */
    private static final int REQUEST_IMAGE = 0x1000;
    /**
     * Used only for the gallery chooser in the restore flow. Its result arrives in
     * onActivityResult, not in Complete.
     */
    private static final int RESTORE_REQUEST_IMAGE = 0x2001;
    /**
     * Holds only the most recently opened picker, so that onDestroy can cancel it.
     */
    private SaveAsAlertDialog save;
    private SharedPreferences mShared;
    /**
     * True from the moment the gallery chooser is launched until its result returns. onStop checks
     * it so the screen is not finished while the chooser is in front.
     */
    private boolean restorePicking;

    /**
     * Rows for the screens that have their own source, kept sorted by screen index.
     */
    private ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lms_activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.btDefault).setOnClickListener(this);

        mShared = PreferenceManager.getDefaultSharedPreferences(this);

        // Index -1 is the default-source slot, kept apart from the per-screen slots 0 to max-1.
        // The value is null when no default was ever chosen, and the label then shows nothing.
        String folder = mShared.getString(MultiPictureSetting.getKey("screen.%s.picsource.service", -1), null);
        ((TextView) findViewById(R.id.tvDefault)).setText(folder);


        adapter = new ItemAdapter(this);
        ListView gridView = (ListView) findViewById(R.id.lvSigned);
        gridView.setAdapter(adapter);

        // Only slots that have a stored source become rows, and gaps are allowed. For example,
        // sources for screens 0 and 4 give two rows, titled 1 and 5.
        for (int i = 0; i < max; i++) {
            String source = mShared.getString(MultiPictureSetting.getKey("screen.%s.picsource.service", i), null);
            if (source != null) adapter.add(new Item(i, source));
        }
        adapter.notifyDataSetChanged();
        // The tips button is shown only when at least one row exists. The add and delete paths
        // apply the same rule again after every change.
        findViewById(R.id.btSignedTips).setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.btSigned).setOnClickListener(this);
        findViewById(R.id.btTrans).setOnClickListener(this);

        // The stored value is looked up in the entry-values array, and the entry at the same
        // position is shown. A value that matches none leaves the layout's own text in place.
        String trans = mShared.getString("draw.transition", "random");
        String[] transvals = getResources().getStringArray(R.array.pref_draw_transition_entryvalues);
        for (int i = 0; i < transvals.length; i++) {
            if (trans.equals(transvals[i])) {
                String[] trants = getResources().getStringArray(R.array.pref_draw_transition_entries);
                ((TextView) findViewById(R.id.tvTrans)).setText(trants[i]);
                break;
            }
        }

        CheckBox cbkey = (CheckBox) findViewById(R.id.cbKeyguard);
        // Only this listener writes the keyguard flag. The button dialog and Complete just call
        // setChecked, and their change is saved through this listener.
        cbkey.setChecked(mShared.getBoolean(MultiPictureSetting.getKey("screen.%s.enable", "keyguard"), false));
        cbkey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mShared.edit().putBoolean(MultiPictureSetting.getKey("screen.%s.enable", "keyguard"), isChecked).apply();
            }
        });
        findViewById(R.id.btKeyguard).setOnClickListener(this);


        CheckBox cbTap = (CheckBox) findViewById(R.id.cbTap);
        // The tap option defaults to on when it has never been stored.
        cbTap.setChecked(mShared.getBoolean("folder.changetap", true));
        cbTap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mShared.edit().putBoolean("folder.changetap", isChecked).apply();
            }
        });

        // The duration row is hidden, but its click handler is still attached and still works if
        // the row is made visible again.
        findViewById(R.id.btDuration).setVisibility(View.GONE);
        findViewById(R.id.btDuration).setOnClickListener(this);

        // The duration is stored as a string of seconds, so it can be compared directly with the
        // string entry values.
        String duration = mShared.getString("folder.duration_sec", String.valueOf(3600));
        String[] durations = getResources().getStringArray(R.array.pref_folder_duration_entryvalues);
        for (int i = 0; i < durations.length; i++) {
            if (duration.equals(durations[i])) {
                String[] durationts = getResources().getStringArray(R.array.pref_folder_duration_entries);
                ((TextView) findViewById(R.id.tvDuration)).setText(durationts[i]);
                break;
            }
        }


        findViewById(R.id.btSlider).setOnClickListener(this);

        // The slider choice is stored as an int but compared as text, because the entry-values
        // resource is a string array. The default is 0.
        String slider = String.valueOf(mShared.getInt("folder.changeslider", 0));
        String[] sliders = getResources().getStringArray(R.array.pref_folder_slider_entryvalues);
        for (int i = 0; i < sliders.length; i++) {
            if (slider.equals(sliders[i])) {
                String[] sliderts = getResources().getStringArray(R.array.pref_folder_slider_entries);
                ((TextView) findViewById(R.id.tvSlider)).setText(sliderts[i]);
                break;
            }
        }

        findViewById(R.id.btShortcut).setOnClickListener(this);
        findViewById(R.id.btTap).setOnClickListener(this);
        findViewById(R.id.btAbout).setOnClickListener(this);
        findViewById(R.id.btOff).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The action-bar up arrow closes this screen; every other menu item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btDefault:
                // The current default source, used both to decide whether fast setup is offered
                // and as the picker's starting directory.
                final String old = mShared.getString(MultiPictureSetting.getKey("screen.%s.picsource.service", -1), null);
                final String path = Common.getWallpaperFolderFromLoveWallpaper(this);
                // Fast setup is offered only when the suggested folder is non-null and differs
                // from the current default, ignoring case. Otherwise the picker opens directly.
                if (path != null && !path.equalsIgnoreCase(old)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.lms_select_default_folder);
                    alert.setMessage(R.string.lms_folder_fast_setup_tip);
                    alert.setNegativeButton(R.string.lms_cancel, null);
                    alert.setNeutralButton(R.string.lms_save_select_file, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectPicture(REQUEST_DEFAULT, getString(R.string.lms_picker_pick_default), old);
                        }
                    });
                    alert.setPositiveButton(R.string.lms_folder_fast_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Fast setup writes the suggested folder straight to the default key
                            // and the label, without going through the picker or Complete.
                            mShared.edit().putString(MultiPictureSetting.getKey("screen.%s.picsource.service", -1), path).apply();
                            ((TextView) findViewById(R.id.tvDefault)).setText(path);
                        }
                    });
                    alert.create().show();
                } else {
                    selectPicture(REQUEST_DEFAULT, getString(R.string.lms_picker_pick_default), old);
                }
                break;
            case R.id.btShortcut:
                String title = getResources().getString(R.string.lms_wallpaper_settings);

                Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                        this, R.drawable.lms_logo);
                Intent tagetIntent = new Intent(this, Launcher.class);

                // Launcher install-shortcut broadcast. Its target intent opens the Launcher
                // activity, and "duplicate" set to false asks the launcher not to add a second
                // copy.
                Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra("duplicate", false);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, tagetIntent);

                sendBroadcast(shortcut);
                break;

            case R.id.btTap:
                CheckBox cbTap = (CheckBox) findViewById(R.id.cbTap);
                // Flipping the checkbox fires its change listener, which saves the new value.
                cbTap.setChecked(!cbTap.isChecked());
                break;

            case R.id.btDuration: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Stays -1 when the stored value matches no entry, so no row in the dialog is
                // preselected.
                int index = -1;
                String duration = mShared.getString("folder.duration_sec", String.valueOf(3600));
                String[] durations = getResources().getStringArray(R.array.pref_folder_duration_entryvalues);
                for (int i = 0; i < durations.length; i++) {
                    if (duration.equals(durations[i])) {
                        index = i;
                        break;
                    }
                }
                alert.setSingleChoiceItems(R.array.pref_folder_duration_entries, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] durations = getResources().getStringArray(R.array.pref_folder_duration_entryvalues);
                        // The chosen position is used in the parallel values array and again in
                        // the entries array for the label. Picking a row saves it and closes the
                        // dialog straight away.
                        mShared.edit().putString("folder.duration_sec", durations[which]).apply();
                        String[] vals = getResources().getStringArray(R.array.pref_folder_duration_entries);
                        ((TextView) findViewById(R.id.tvDuration)).setText(vals[which]);
                        dialog.cancel();
                    }
                });
                alert.setNegativeButton(R.string.lms_cancel, null);
                alert.setTitle(R.string.lms_str_pic_duration);
                alert.create().show();
                break;
            }

            case R.id.btSlider: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                int index = -1;
                String slider = String.valueOf(mShared.getInt("folder.changeslider", 0));
                String[] sliders = getResources().getStringArray(R.array.pref_folder_slider_entryvalues);
                for (int i = 0; i < sliders.length; i++) {
                    if (slider.equals(sliders[i])) {
                        index = i;
                        break;
                    }
                }
                alert.setSingleChoiceItems(R.array.pref_folder_slider_entries, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] durations = getResources().getStringArray(R.array.pref_folder_slider_entryvalues);
                        // The chosen value is parsed back to an int so that it matches the getInt
                        // read in onCreate and above.
                        mShared.edit().putInt("folder.changeslider", Integer.parseInt(durations[which])).apply();
                        String[] vals = getResources().getStringArray(R.array.pref_folder_slider_entries);
                        ((TextView) findViewById(R.id.tvSlider)).setText(vals[which]);
                        dialog.cancel();
                    }
                });
                alert.setNegativeButton(R.string.lms_cancel, null);
                alert.setTitle(R.string.lms_str_pic_slider);
                alert.create().show();
                break;
            }

            case R.id.btTrans: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                int index = -1;
                String trans = mShared.getString("draw.transition", "random");
                String[] transvals = getResources().getStringArray(R.array.pref_draw_transition_entryvalues);
                for (int i = 0; i < transvals.length; i++) {
                    if (trans.equals(transvals[i])) {
                        index = i;
                        break;
                    }
                }
                alert.setSingleChoiceItems(R.array.pref_draw_transition_entries, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] transvals = getResources().getStringArray(R.array.pref_draw_transition_entryvalues);
                        mShared.edit().putString("draw.transition", transvals[which]).apply();
                        String[] trans = getResources().getStringArray(R.array.pref_draw_transition_entries);
                        ((TextView) findViewById(R.id.tvTrans)).setText(trans[which]);
                        dialog.cancel();
                    }
                });
                alert.setNegativeButton(R.string.lms_cancel, null);
                alert.setTitle(R.string.lms_str_pic_trans);
                alert.create().show();
                break;
            }

            case R.id.btKeyguard:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // The dialog offers the opposite of the current state. Choosing it calls
                // setChecked on the checkbox, and the checkbox listener saves the change.
                if (mShared.getBoolean(MultiPictureSetting.getKey("screen.%s.enable", "keyguard"), false)) {
                    alert.setNeutralButton(R.string.lms_turn_off, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CheckBox) findViewById(R.id.cbKeyguard)).setChecked(false);
                        }
                    });
                } else {
                    alert.setNeutralButton(R.string.lms_turn_on, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CheckBox) findViewById(R.id.cbKeyguard)).setChecked(true);
                        }
                    });
                }
                alert.setNegativeButton(R.string.lms_cancel, null);
                alert.setTitle(R.string.lms_pref_screen_keyguard);
                alert.setMessage(R.string.lms_pref_screen_keyguard_tips);
                alert.create().show();
                break;

            case R.id.btSigned:
                // The list has as many rows as the stored screen count, or max when no count is
                // stored.
                int m = mShared.getInt("launcher.screens.size", max);
                String[] d = new String[m];
                final String fmt = getString(R.string.lms_picker_pick_signed);
                // Row labels count from 1 (the format receives i + 1), while the indexes used for
                // keys and request codes count from 0.
                for (int i = 0; i < m; i++) d[i] = String.format(fmt, i + 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(d, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The 0-based row index goes into the request code and the preference key.
                        // The picker starts in that screen's current source when one exists.
                        selectPicture(which + REQUEST_IMAGE, getString(R.string.lms_picker_pick_signed, which + 1), mShared.getString(MultiPictureSetting.getKey("screen.%s.picsource.service", which), null));
                    }
                });
                builder.setNegativeButton(R.string.lms_cancel, null);
                builder.setTitle(R.string.lms_select_idx);
                builder.create().show();
                break;
            case R.id.btOff: {

                // Restore dialog: the positive button tries a chain of images to set as the static
                // wallpaper, and the neutral button lets the user pick one from the gallery
                // instead.
                com.nordebex.wallpaper.library.Common.alert(this)
                        .setTitle("关闭一屏一景")
                        .setMessage("    由于动态壁纸的特殊性，需要使用其他壁纸来代替动态壁纸。\n" +
                                "    直接关闭会尝试随机从爱壁纸中获取一张。\n" +
                                "    当然你也可以从图库中选择一张壁纸。")
                        .setPositiveButton("直接关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chain stops at the first success: the saved last.jpg in
                                // private storage, then the first file in Folder.save(), then the
                                // first file in Folder.include(), then a download.
                                File last = new File(getFilesDir(), "last.jpg");
                                if (setWallpaper(last)) {
                                    com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原成功");
                                } else {
                                    // "First" means the first entry returned by listFiles, whose
                                    // order is not defined. The file is not checked to be an
                                    // image; if setting it fails, the chain moves on.
                                    File save = Folder.save();
                                    if (save != null && save.exists() && save.isDirectory()) {
                                        File[] fs = save.listFiles();
                                        if (fs != null && fs.length > 0 && setWallpaper(fs[0])) {
                                            com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原成功");
                                            return;
                                        }
                                    }
                                    File include = Folder.include();
                                    if (include != null && include.exists() && include.isDirectory()) {
                                        File[] fs = include.listFiles();
                                        if (fs != null && fs.length > 0 && setWallpaper(fs[0])) {
                                            com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原成功");
                                            return;
                                        }
                                    }
                                    // Last resort, used only when the app's index data has a home
                                    // URL. Otherwise the failure message at the end of this
                                    // handler is shown.
                                    Api2Index api = LoveApplication.current().api2Index;
                                    if (api != null && !TextUtils.isEmpty(api.home)) {
                                        com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "请稍候");
                                        // The feed is parsed asynchronously, and its callback
                                        // reports the outcome. An empty or missing data array
                                        // gives the failure message.
                                        JsonEx.parseUrlAsync(api.home, Api2Home.class, new JsonEx.OnJsonParsedListener<Api2Home>() {
                                            @Override
                                            public void OnJsonParsed(String url, final Api2Home api2Home) {
                                                if (api2Home != null && api2Home.data != null && api2Home.data.length > 0) {
                                                    final Api2Item item = api2Home.data[0];
                                                    new AsyncTask<Void, Void, File>() {
                                                        @Override
                                                        protected File doInBackground(Void... params) {
                                                            // The file is named by the MD5 of the image URL and
                                                            // downloaded on a background thread, and the
                                                            // wallpaper is set in onPostExecute. Whether the
                                                            // download worked is judged only by the result of
                                                            // setWallpaper.
                                                            File file = new File(Folder.cache(), Md5Utils.computeMD5(item.image.original));
                                                            HttpEx.saveUrlToFile(item.image.original, file);
                                                            return file;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(File file) {
                                                            if (setWallpaper(file)) {
                                                                com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原成功");
                                                            } else {
                                                                com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原失败，请重试或尝试其它方式。");
                                                            }
                                                        }
                                                    }.execute();
                                                } else {
                                                    com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原失败，请重试或尝试其它方式。");
                                                }
                                            }
                                        });
                                        // Returning here keeps the failure message below from
                                        // showing while the download is still pending.
                                        return;
                                    }
                                    com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原失败，请重试或尝试其它方式。");
                                }
                            }
                        })
                        .setNeutralButton("图库选择", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/jpeg");
                                // The flag is set before the chooser starts, so the onStop that
                                // follows does not finish this activity.
                                restorePicking = true;
                                startActivityForResult(Intent.createChooser(intent, "请选择"), RESTORE_REQUEST_IMAGE);
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .create().show();

            }
        }
    }

    /**
     * Returns true only when the file exists and setStream completes. Any exception, such as an
     * unreadable or undecodable file, gives false, and the stream is closed in every case once it
     * is open.
     */
    boolean setWallpaper(File file) {
        try {
            if (file.exists()) {
                WallpaperManager manager = WallpaperManager.getInstance(this);
                FileInputStream stream = new FileInputStream(file);
                try {
                    manager.setStream(stream);
                } finally {
                    stream.close();
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared for every result, including a cancelled pick, so later stops close
        // the screen again.
        if (requestCode == RESTORE_REQUEST_IMAGE) restorePicking = false;
        if (requestCode == RESTORE_REQUEST_IMAGE && data != null && data.getData() != null) {
            // The content URI is turned into a file path. When no path can be resolved, nothing is
            // shown at all.
            String file = com.nordebex.wallpaper.library.Common.getFileFromUri(this, data.getData());
            if (!TextUtils.isEmpty(file)) {
                if (setWallpaper(new File(file))) {
                    com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原成功");
                } else {
                    com.nordebex.wallpaper.library.Common.showMessage(LoveSettings.this, "还原失败，请重试或尝试其它方式。");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The finish is posted rather than called directly, so it runs after onStop returns. The
        // effect is that this screen closes whenever it leaves the foreground, except while the
        // gallery restore pick is open, and coming back always builds a fresh activity.
        if (restorePicking) return;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels a picker that is still open so it does not outlive the activity.
        if (save != null) save.cancel();
        super.onDestroy();
    }

    /**
     * Opens a file and folder picker whose result comes back through Complete. The request code is
     * stored as the dialog tag so Complete knows which setting to write.
     */
    private void selectPicture(int request, String title, String def) {
        save = new SaveAsAlertDialog(this);
        save.setEnableCreateFolder(false);
        save.setEnableTestWritable(false);
        save.setEnableListFile(true);
        save.setSureButtonText(R.string.lms_picker_folder);
        save.setOnCompleteEvent(this);
        save.setEnableSelectFile(true);
        save.setTag(request);
        save.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Directories always pass so the user can move through them; files pass only with
                // a .jpg extension, checked without regard to case.
                return !pathname.isFile() || pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".jpg");
            }
        });
        // Starts in the current source for this slot, or in Folder.save() when no source is set.
        save.showAlertDialog(def != null ? new File(def) : Folder.save());
    }

    @Override
    public void Complete(SaveAsAlertDialog sender, File path) {
        // Ignores a chosen path that no longer exists.
        if (path.exists()) {
            int requestCode = (Integer) sender.getTag();
            // Per-screen requests carry the screen index added to REQUEST_IMAGE
            if ((requestCode & REQUEST_IMAGE) > 0) {
                // Worked example: a request code of 0x1002 gives screen index 2. The adapter
                // replaces that row's source if the row exists, or inserts a new row in sorted
                // order.
                Item item = new Item(requestCode - REQUEST_IMAGE, path.getPath());
                adapter.add(item);
                adapter.notifyDataSetChanged();
                findViewById(R.id.btSignedTips).setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                mShared.edit().putString(MultiPictureSetting.getKey("screen.%s.picsource.service", item.idx), path.getPath()).apply();
            } else if (requestCode == REQUEST_KEYGUARD_IMAGE) {
                ((CheckBox) findViewById(R.id.cbKeyguard)).setChecked(true);
                // Checking the box first lets its listener turn the keyguard flag on, and then the
                // chosen path is stored under the "keyguard" slot.
                mShared.edit().putString(MultiPictureSetting.getKey("screen.%s.picsource.service", "keyguard"), path.getPath()).apply();
            } else if (requestCode == REQUEST_DEFAULT) {
                ((TextView) findViewById(R.id.tvDefault)).setText(path.getPath());
                // The default slot (-1) is written here, together with its label.
                mShared.edit().putString(MultiPictureSetting.getKey("screen.%s.picsource.service", -1), path.getPath()).apply();
            }
        }
    }

    /**
     * List of per-screen sources. Each row shows the 1-based screen number and the source, and its
     * button deletes the row and the stored preference.
     */
    private class ItemAdapter extends BaseAdapter {

        private ArrayList<Item> data = new ArrayList<>();
        private Context context;
        /**
         * Sorts by ascending screen index. Indexes are small and non-negative, so the subtraction
         * cannot overflow.
         */
        private Comparator<Item> sort = new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.idx - rhs.idx;
            }
        };

        /**
         * One listener is shared by every row's delete button. The row's Item is taken from the
         * button tag set in getView.
         */
        private View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = (Item) v.getTag();
                // Removal uses object identity because Item does not override equals. It works
                // because the tag holds the same instance that is stored in the list.
                data.remove(item);
                notifyDataSetChanged();
                findViewById(R.id.btSignedTips).setVisibility(getCount() > 0 ? View.VISIBLE : View.GONE);
                mShared.edit().remove(MultiPictureSetting.getKey("screen.%s.picsource.service", item.idx)).apply();
            }
        };

        public ItemAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps at most one row per screen index. A duplicate only replaces the source, and the
         * list is not sorted again because the index is unchanged.
         */
        public void add(Item i) {
            for (Item o : data) {
                if (o.idx == i.idx) {
                    o.source = i.source;
                    return;
                }
            }
            data.add(i);
            Collections.sort(data, sort);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The screen index serves as the row id, so ids stay stable while the list changes.
            return data.get(position).idx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: views are looked up once at inflation and reused through the
            // tag of convertView.
            Control c;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lms_settings_source_item, parent, false);
                // The delete listener is attached only when the view is inflated, since the same
                // shared listener serves every row.
                convertView.findViewById(R.id.btDefault).setOnClickListener(click);
                c = new Control();
                c.title = (TextView) convertView.findViewById(R.id.tvTitle);
                c.desc = (TextView) convertView.findViewById(R.id.tvDesc);
                c.button = (ImageView) convertView.findViewById(R.id.btDefault);
                convertView.setTag(c);
            } else {
                c = (Control) convertView.getTag();
            }
            Item item = data.get(position);
            c.title.setText(getString(R.string.lms_picker_pick_signed, item.idx + 1));
            // Sources inside the app's private files directory show only their file name; any
            // other source shows its full path.
            if (item.source.startsWith(context.getFilesDir().getPath())) {
                c.desc.setText(new File(item.source).getName());
            } else {
                c.desc.setText(item.source);
            }
            // Rebinding a recycled view updates this tag, so delete always acts on the row
            // currently shown.
            c.button.setTag(item);

            return convertView;
        }


        private class Control {
            public TextView title;
            public TextView desc;
            public ImageView button;
        }

        /**
         * Decodes a thumbnail for a source file or folder off the UI thread. The result is applied
         * only if the ImageView still carries the same source in its tag.
         */
        private class Task extends AsyncTask<Void, Void, Bitmap> {

            private String source;
            private ImageView image;

            public Task(ImageView image, String source) {
                this.image = image;
                this.source = source;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Skips the decode when the view was rebound to another source before this task
                // started.
                if (source.equals(image.getTag())) {
                    File file = new File(source);
                    if (file.exists()) {
                        if (file.isFile()) {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            // The image is decoded subsampled to keep the thumbnail bitmap small.
                            op.inSampleSize = 5;
                            return BitmapFactory.decodeFile(source, op);
                        } else if (file.isDirectory()) {
                            // For a folder, the first .jpg returned by listFiles is used, matched
                            // without regard to case.
                            File[] files = file.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getPath().toLowerCase().endsWith(".jpg");
                                }
                            });
                            if (files != null && files.length > 0) {
                                BitmapFactory.Options op = new BitmapFactory.Options();
                                op.inSampleSize = 5;
                                return BitmapFactory.decodeFile(files[0].getPath(), op);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The tag is checked again because the view may have been recycled while the
                // decode was running.
                if (result != null && source.equals(image.getTag())) {
                    image.setImageBitmap(result);
                }
                super.onPostExecute(result);
            }
        }

    }

    /**
     * One per-screen row: a 0-based screen index and its picture source path.
     */
    private class Item {
        public int idx;
        public String source;

        public Item(int i, String s) {
            idx = i;
            source = s;
        }
    }

}
