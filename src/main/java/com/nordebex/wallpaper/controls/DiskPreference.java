/*
 * A settings row that shows storage use as a two-layer progress bar and a coloured legend. refresh
 * reads the total and free space of the storage folder through StatFs. It adds up the sizes of the
 * plain files directly inside the save and include folders, and splits the used space into those
 * files and everything else. It runs once after inflation and can be called again to update the
 * row.
 */
package com.nordebex.wallpaper.controls;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Folder;

import java.io.File;

public class DiskPreference extends LinearLayout {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DiskPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    public DiskPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public DiskPreference(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this view with attachToRoot set to true makes pbState and tvStat children
        // of this view, so refresh can find them.
        inflater.inflate(R.layout.pref_disk, this, true);
        refresh();
    }

    public void refresh() {
        try {
            ProgressBar pbState = (ProgressBar) findViewById(R.id.pbState);
            StatFs stat = new StatFs(Folder.storage().getPath());
            // Block counts are multiplied by the block size as long values, which gives sizes in
            // bytes.
            long blocksize = stat.getBlockSize();
            long count = stat.getBlockCount() * blocksize;
            long available = stat.getAvailableBlocks() * blocksize;
            long save = 0, include = 0;
            // Only top-level regular files count, and subfolders are skipped. A null listing adds
            // nothing.
            File[] saves = Folder.save().listFiles();
            if (saves != null) {
                for (File f : saves) {
                    if (f.isFile()) {
                        save += f.length();
                    }
                }
            }
            File[] includes = Folder.include().listFiles();
            if (includes != null) {
                for (File f : includes) {
                    if (f.isFile()) {
                        include += f.length();
                    }
                }
            }

            // Bar values are whole megabytes. For example, a 32 GB volume with 10 GB free and 2 GB
            // of saved files gives max 32768, secondary progress 20480 for other use, and progress
            // 2048.
            int mb = 1048576;
            pbState.setMax((int) (count / mb));
            pbState.setSecondaryProgress((int) ((count - available - save - include) / mb));
            pbState.setProgress((int) ((save + include) / mb));

            String source = getContext().getString(R.string.folder_stat);
            // The format string gets four values in this order: total, other use, saved files and
            // free space, each turned into text by transfromSize.
            source = String.format(source, transfromSize(count), transfromSize(count - available - save - include), transfromSize(save + include), transfromSize(available));

            SpannableStringBuilder style = new SpannableStringBuilder(source);
            // The formatted text is expected to contain three ■ markers. Each is coloured in turn,
            // and each search starts just after the previous marker, so every marker acts as a
            // legend swatch for one part of the bar.
            int use = source.indexOf("■");
            style.setSpan(new ForegroundColorSpan(0xff3584e3), use, use + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            int bizhi = source.indexOf("■", use + 1);
            style.setSpan(new ForegroundColorSpan(0xff9c1a19), bizhi, bizhi + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            int etc = source.indexOf("■", bizhi + 1);
            style.setSpan(new ForegroundColorSpan(0xffb8b8b8), etc, etc + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            TextView tvStat = (TextView) findViewById(R.id.tvStat);
            tvStat.setText(style);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    @SuppressLint("DefaultLocale")
    public String transfromSize(long s) {
        if (s < 1024) {
            return String.format("%dB", s);
        } else if (s < 1024 * 1024) {
            return String.format("%.2fKB", s / 1024f);
        } else if (s < 1024 * 1024 * 1024) {
            return String.format("%.2fMB", s / (1024f * 1024f));
        } else if (s < 1024l * 1024l * 1024l * 1024l) {
            return String.format("%.2fGB", s / (1024f * 1024f * 1024f));
        } else {
            return String.format("%.2fTB", s / (1024f * 1024f * 1024f * 1024f));
        }
    }
}
