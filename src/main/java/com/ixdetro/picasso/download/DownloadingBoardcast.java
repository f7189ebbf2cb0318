/*
 * Lets a notification's delete action cancel one running download. regester creates a receiver for
 * a notification id and registers it. getDeletePendingIntent builds the matching broadcast, which
 * carries that id. When a matching broadcast arrives, the receiver sets a flag that callers read
 * through isInterrupted. unregester removes the receiver when it is no longer needed.
 */
package com.ixdetro.picasso.download;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadingBoardcast extends BroadcastReceiver {

    public static final String ACTION_FAVORATE_INTERRUPT="ACTION_FAVORATE_INTERRUPT";
    /**
     * Compared with the id in each incoming broadcast, so several receivers can share the action
     * and only the targeted one reacts.
     */
    public final int mNotifyId;
    public static final String DATA_NOTIFY_ID="DATA_NOTIFY_ID";

    public DownloadingBoardcast(int notifyId){
        mNotifyId=notifyId;
    }

    /**
     * Set once and never cleared; atomic so a reader on another thread sees the update made in
     * onReceive.
     */
    private AtomicBoolean isInterrupt=new AtomicBoolean(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        if(ACTION_FAVORATE_INTERRUPT.equals(action)){
            // A broadcast without the extra yields -1, which matches no receiver unless it was
            // created with -1.
            int notifyId=intent.getIntExtra(DATA_NOTIFY_ID,-1);
            if(notifyId==mNotifyId) {
                isInterrupt.set(true);
                ToastUtil.showToast(context,R.string.notification_download_cancel);
            }
        }
    }

    public static DownloadingBoardcast regester(Context context,int notifyId){
        DownloadingBoardcast boardcast=new DownloadingBoardcast(notifyId);
        IntentFilter intentFilter=new IntentFilter(ACTION_FAVORATE_INTERRUPT);
        context.registerReceiver(boardcast,intentFilter);
        return boardcast;
    }
    /**
     * Swallows the exception that unregisterReceiver throws when the receiver was already removed
     * or never registered.
     */
    public static void  unregester(Context context,DownloadingBoardcast downloadingBoardcast){
        try {
            context.unregisterReceiver(downloadingBoardcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PendingIntent getDeletePendingIntent(Context context, int notifyId) {
        Intent cancelIntent = new Intent(ACTION_FAVORATE_INTERRUPT);
        cancelIntent.putExtra(DATA_NOTIFY_ID,notifyId);
        // Using notifyId as the request code keeps each notification's PendingIntent distinct;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        return PendingIntent.getBroadcast(context,notifyId, cancelIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean isInterrupted(){
        return isInterrupt.get();
    }

}
