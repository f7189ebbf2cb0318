/*
 * Registers a downloaded ring file in the media store with one role flag set and makes it the
 * system default ringtone, notification sound or alarm. setCalling, setNotification and setAlarm
 * each build their flags and pass them to getUri, which adds file metadata and either inserts a
 * new media row or updates the row that getAudioId finds for the file path. The setters return
 * false when the file is absent, when no URI comes back or when any exception is thrown, for
 * example from RingtoneManager when system settings may not be written. deleteRing removes the
 * media row and then the file itself.
 */
package com.ixdetro.picasso.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixdetro.picasso.model.bean.ringtone.RtBean;
import com.ixdetro.util.CtxUtil;

import java.io.File;

public class RingsUtil {

    /**
     * The flags mark the entry as a ringtone only, so it no longer counts as notification, alarm
     * or music.
     */
    public static boolean setCalling(Context context, RtBean ring) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri uri = getUri(context, ring, contentValues);
            if (uri == null)
                return false;
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the ring has no download file or the file does not exist. The caller's
     * values are filled in place, so its role flags and the metadata go into one insert or update.
     */
    public static Uri getUri(Context context, RtBean ring, ContentValues values) {
        Uri uri;
        if (values == null)
            values = new ContentValues();
        File targetFile = ring.getDownLoadFile();
        if (targetFile != null && targetFile.exists()) {
            String audioPath = targetFile.getAbsolutePath();
            // The lookup runs before any write so an existing row for the same path is updated
            // rather than duplicated.
            int nId = getAudioId(context, audioPath);
            values.put(MediaStore.MediaColumns.DATA, targetFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, ring.name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, ring.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.DURATION, Long.valueOf(ring.duration));
            values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(ring.size));
            // getAudioId queries the same collection URI for the path, so an id found there can be
            // appended to ringCons.
            Uri ringCons = MediaStore.Audio.Media.getContentUriForPath(audioPath);
            if (nId == -1) {
                // insert may return null, which every setter treats as failure.
                uri = context.getContentResolver().insert(ringCons, values);
            } else {
                // already in the media store: update the existing row
                uri = Uri.withAppendedPath(ringCons, "" + nId);
                context.getContentResolver().update(ringCons, values, MediaStore.MediaColumns.DATA + "=?", new String[]{audioPath});
            }
            return uri;
        } else {
            return null;
        }
    }

    /**
     * Looks up the media row whose DATA column equals path. If several rows match the last one
     * read wins; with no match or a null cursor the result stays -1, which getUri treats as
     * "insert".
     */
    public static int getAudioId(Context context, String path) {
        int result = -1;
        Uri uriAudio = MediaStore.Audio.Media.getContentUriForPath(path);
        Cursor c = context.getContentResolver().query(uriAudio, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        while (c != null && c.moveToNext()) {
            result = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
        }
        CtxUtil.closeDBCursor(c);
        return result;
    }


    /**
     * Returns true whenever delete did not throw, whether or not any row matched.
     */
    public static boolean deleteAudioId(Context context, String path) {
        boolean result = false;
        try {
            Uri uriAudio = MediaStore.Audio.Media.getContentUriForPath(path);
            context.getContentResolver().delete(uriAudio, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Same flow as setCalling with only the notification flag set.
     */
    public static boolean setNotification(Context context, RtBean ring) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri uri = getUri(context, ring, contentValues);
            if (uri == null)
                return false;
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as setCalling with only the alarm flag set.
     */
    public static boolean setAlarm(Context context, RtBean ring) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri uri = getUri(context, ring, contentValues);
            if (uri == null)
                return false;
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true unless an exception escapes; the result of File.delete is not checked.
     */
    public static boolean deleteRing(Context context, String path) {
        try {
            deleteAudioId(context, path);
            File file = new File(path);
            file.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteRing(Context context, File file) {
        try {
            deleteAudioId(context, file.getAbsolutePath());
            file.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
