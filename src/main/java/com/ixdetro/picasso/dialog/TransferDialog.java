/*
 * A confirmation dialog with title, content, a commit button, a cancel text and a "no more
 * messages" checkbox, configured through chained setters. Each setter stores a string resource id
 * and applies it at once only if the views already exist. Before the first show() the views are
 * null, because onCreate inflates and binds them. buildTransfer therefore calls show() first and
 * then applies every stored id. Both click callbacks receive the dialog and the checkbox state,
 * and the dialog never dismisses itself on a click, so the callbacks must do so.
 */
package com.ixdetro.picasso.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

/**
 * 直播变现通知的Dialog
 *
 */
public class TransferDialog extends Dialog {


    private CheckBox checkBox;
    private TextView btnCancel;
    private Button btnCommit;
    private TextView tvTitle;
    private TextView tvContent;

    private OnTransferCancel transferCancel;
    private OnTransferCommit transferCommit;

    public static interface OnTransferCommit {
        public void onClick(TransferDialog dialog, boolean isNoMsg);
    }

    public static interface OnTransferCancel {
        public void onClick(TransferDialog dialog, boolean isNoMsg);
    }

    /**
     * -1 means "not set": the layout's own text is left in place.
     */
    private int titleResId = -1;
    private int commitResId = -1;
    private int cancelResId = -1;
    private int contentResId = -1;

    public TransferDialog(Context context) {
        this(context, R.style.ActionDialogStyle_NOAnim);
    }

    public TransferDialog(Context context, int theme) {
        super(context, theme);
        // Back-press and outside taps still dismiss the dialog without invoking either callback.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public TransferDialog setTransferTitle(int resId) {
        this.titleResId = resId;
        // The view is null until onCreate has run. The stored id covers that case and is applied
        // later by buildTransfer.
        if (tvTitle != null) {
            tvTitle.setText(resId);
        }
        return this;
    }

    public TransferDialog setTransferContent(int resId) {
        this.contentResId = resId;
        if (tvContent != null) {
            tvContent.setText(resId);
        }
        return this;
    }


    public TransferDialog setTransferCommit(int resId, OnTransferCommit commit) {
        this.commitResId = resId;
        if (btnCommit != null) {
            btnCommit.setText(resId);
        }
        // A null callback is allowed, and the click then does nothing.
        transferCommit = commit;
        return this;
    }

    public TransferDialog setTransferCancel(int resId, OnTransferCancel cancel) {
        this.cancelResId = resId;
        if (btnCancel != null) {
            btnCancel.setText(resId);
        }
        transferCancel = cancel;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.transfer_live_msg_layout_new, null);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes 80% of the display width, e.g. 1080 px → 864 px.
            lp.width = (int) (0.8 * display.getWidth());
            window.setAttributes(lp);
        }
        tvTitle = (TextView) root.findViewById(R.id.id_dialog_title);
        btnCommit = (Button) root.findViewById(R.id.id_dialog_commit);
        btnCancel = (TextView) root.findViewById(R.id.id_dialog_cancel);
        checkBox = (CheckBox) root.findViewById(R.id.transfer_live_cb);
        tvContent = (TextView) root.findViewById(R.id.id_dialog_content);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transferCancel != null) {
                    // The checkbox state is read at click time, so it reflects what the user
                    // ticked.
                    transferCancel.onClick(TransferDialog.this, checkBox.isChecked());
                }
            }
        });
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transferCommit != null) {
                    transferCommit.onClick(TransferDialog.this, checkBox.isChecked());
                }
            }
        });
    }


    public void buildTransfer() {
        // show() must come first: the first call runs onCreate, which creates the views these
        // setText calls dereference.
        show();
        if (cancelResId != -1) {
            btnCancel.setText(cancelResId);
        }
        if (titleResId != -1) {
            tvTitle.setText(titleResId);
        }
        if (commitResId != -1) {
            btnCommit.setText(commitResId);
        }
        if (contentResId != -1) {
            tvContent.setText(contentResId);
        }
    }
}
