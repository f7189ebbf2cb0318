/*
 * Builds and shows the long-press menu for a wallpaper item. createAlert collects the menu labels
 * from resources and lets an optional OnAlertEventListener add or change entries. It then maps the
 * chosen label back to an action by comparing it with the same resource strings; most actions are
 * Wallpaper.saveAndSetup calls with a mode number. After every choice the listener's
 * onSelectedItem hook runs. The instance methods pass this object as the wallpaper completion
 * listener, and its callbacks do nothing here.
 */
package com.nordebex.wallpaper.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.wallpaper.Wallpaper;
import com.nordebex.wallpaper.wallpaper.WallpaperTaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;

public class ListOnItemLongClickBaseListener implements Wallpaper.OnSetWallpaperListener {

    private Activity mAct;
    private Wallpaper wallpaper;

    /**
     * Each instance creates its own Wallpaper helper from the activity.
     */
    public ListOnItemLongClickBaseListener(Activity activity) {
        mAct = activity;
        wallpaper = Wallpaper.Create(activity);
    }

    public ListOnItemLongClickBaseListener(Activity activity,
            ListOnItemLongClickBaseListener.OnAlertEventListener listener) {
        mAct = activity;
        wallpaper = Wallpaper.Create(activity);
        this.alertEventListener = listener;
    }

    /**
     * onCreateMenuItem can edit the label list before it becomes the menu. onSelectedItem runs
     * after the built-in action for any chosen label, including labels this class has no action
     * for.
     */
    public interface OnAlertEventListener extends EventListener {

        public void onCreateMenuItem(ArrayList<String> listMenu);

        public void onSelectedItem(String text, Api2Item item);
    }

    private OnAlertEventListener alertEventListener;

    /**
     * OnReady and OnFinish do nothing here; subclasses can override them to react to wallpaper
     * tasks.
     */
    @Override
    public void OnReady(boolean isCache) {

    }

    @Override
    public void OnFinish(WallpaperTaskInfo info) {

    }

    @SuppressLint("NewApi")
    public static AlertDialog createAlert(final Activity context, final Api2Item item,
            final Wallpaper wallpaper, final Wallpaper.OnSetWallpaperListener listener,
            final OnAlertEventListener alertListener) {
        AlertDialog alertDialog = null;
        // Without an item or its image, no menu is built and null is returned.
        if (item != null && item.image != null) {
            try {
                ArrayList<String> listmenu = new ArrayList<String>();
                final Resources resource = context.getResources();
                // When Common.isSmartisanOS() is true, the first entry uses the lock-screen label,
                // so choosing it runs the mode 6 branch.
                listmenu.add(resource
                        .getString(Common.isSmartisanOS() ? R.string.speedsetlockwallpaper
                                : R.string.speedsetwallpaper));

                // A separate lock-screen entry is added only when the helper reports lock support.
                if (wallpaper.hasLock()) {
                    listmenu.add(resource.getString(R.string.speedsetlockwallpaper));
                }

                listmenu.add(resource.getString(Common.isSmartisanOS() ? R.string.cutsetlockwallpaper
                        : R.string.cutsetwallpaper));

                // The download entry appears only when the original image has an HTTP URL.
                if (Common.isHttpUrl(item.image.original)) {
                    listmenu.add(resource.getString(R.string.download));
                }

                listmenu.add(resource.getString(R.string.saveas));

                listmenu.add(resource.getString(R.string.games));

                // This label is a literal rather than a resource. The click handler matches it by
                // the same literal text, so it is the same in every locale.
                listmenu.add("图片分享");
                listmenu.add(resource.getString(R.string.diy));

                if (alertListener != null)
                    alertListener.onCreateMenuItem(listmenu);

                // The list is copied into an array after the hook has run, so the dialog and the
                // click handler see the same final labels in the same order.
                final String[] stringmenu = new String[listmenu.size()];
                for (int i = 0; i < listmenu.size(); i++) {
                    stringmenu[i] = listmenu.get(i);
                }
                alertDialog = Common.alert(context)
                        .setItems(stringmenu, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Labels, not positions, decide the action, so entries inserted by
                                // the hook do not shift the built-in actions.
                                if (stringmenu[which].equals("图片分享")) {
                                    OAuth.current().share(context, item);
                                } else {
                                    if (stringmenu[which].equals(resource
                                            .getString(R.string.speedsetwallpaper))) {
                                        wallpaper.saveAndSetup(item, 2,
                                                listener);
                                    } else if (stringmenu[which]
                                            .equals(resource
                                                    .getString(R.string.speedsetlockwallpaper))) {
                                        wallpaper.saveAndSetup(item, 6,
                                                listener);
                                    } else if (stringmenu[which]
                                            .equals(resource.getString(R.string.cutsetwallpaper))) {
                                        wallpaper.saveAndSetup(item, 3,
                                                listener);
                                    } else if (stringmenu[which].equals(resource
                                            .getString(R.string.viewsourceimage))) {
                                        // This class never adds the view-source label, so only a
                                        // label with that text added by the hook reaches this
                                        // call.
                                        wallpaper.saveAndSetup(item, 4,
                                                listener);
                                    } else if (stringmenu[which].equals(resource
                                            .getString(R.string.download))) {
                                        // Download goes through Common.clickto, and mode 1 starts
                                        // from its OnDownLoad callback.
                                        Common.clickto(context, item,
                                                new Common.ClickToEvent() {

                                                    @Override
                                                    public void OnDownLoad() {
                                                        wallpaper.saveAndSetup(item,
                                                                1, listener);
                                                    }

                                                });
                                    } else if (stringmenu[which].equals(resource
                                            .getString(R.string.saveas))) {
                                        // Save-as opens a folder picker at the remembered folder.
                                        // On completion it stores the chosen folder, then starts a
                                        // mode 1 task whose path is that folder.
                                        SaveAsAlertDialog saveAs = new SaveAsAlertDialog(
                                                context);
                                        saveAs.setOnCompleteEvent(new SaveAsAlertDialog.CompleteEvent() {

                                            @Override
                                            public void Complete(SaveAsAlertDialog sender,
                                                    File selectedPath) {
                                                Common.setSaveAsFolder(context,
                                                        selectedPath.getPath());
                                                WallpaperTaskInfo info = new WallpaperTaskInfo(
                                                        item, 1, listener);
                                                info.path = selectedPath.getPath();
                                                wallpaper.saveAndSetup(info);
                                            }

                                        });
                                        saveAs.showAlertDialog(new File(Common
                                                .getSaveAsFolder(context)));
                                    } else if (stringmenu[which].equals(resource
                                            .getString(R.string.games))) {
                                        wallpaper.saveAndSetup(item, 5,
                                                listener);
                                    } else if (stringmenu[which]
                                            .equals(resource.getString(R.string.diy))) {
                                        wallpaper.saveAndSetup(item, 11,
                                                listener);
                                    }
                                }

                                if (alertListener != null)
                                    alertListener.onSelectedItem(stringmenu[which], item);
                            }
                        }).create();
            } catch (Exception e) {
                // Any exception while building the menu leaves the result null, so no dialog is
                // shown.
                e.printStackTrace();
                alertDialog = null;
            }
        }
        return alertDialog;
    }

    /**
     * Always reports the long press as handled, even when no dialog could be built.
     */
    public boolean onItemLongClick(Api2Item item) {
        try {
            AlertDialog alertDialog = createAlert(mAct, item, wallpaper, this, alertEventListener);
            if (alertDialog != null) {
                alertDialog.show();
            }
        } catch (Exception e) {
        }
        return true;
    }

}
