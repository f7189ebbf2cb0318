/*
 * Shows a user-agreement consent dialog and keeps the result under a single preference key.
 * needShowUserProtocol gates the dialog on two things: an online config flag and that key.
 * showUserProtocol calls listener.accept directly if the key is already true. Otherwise it builds
 * a dialog with a checkbox, a clickable agreement line, a reject button and a continue button. The
 * reject button writes false to the key and the continue button writes true, so the next call of
 * either method sees the stored choice.
 */
package com.ixdetro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetro.picasso.dialog.CustomAlertDialog;
import com.ixdetro.picasso.util.UmengOnlineUtil;
import com.nordebex.wallpaper.R;
import com.ark.commons.ArkTool;
import com.umeng.analytics.MobclickAgent;

/**
 * 是否需要显示用户协议
 */

public class AcceptUserProtocol {
    /**
     * The one preference key that both methods read and that both dialog buttons write.
     */
    private static final String KEY_ACCEPT = "key_user_protocol_accept";
    private static final String tag = "AcceptUserProtocol";
    public static final String UserProtocolURL = "http://protocol.example/web_html/service_protocol.html";

    public static final String PrivateProtocolURL = "https://protocol.example/web_html/privacy.html";

    public static boolean needShowUserProtocol(final Context context) {
        // The remote value must equal "true" ignoring case; a missing or any other value hides the
        // protocol whatever is stored locally.
        boolean configEnable = "true".equalsIgnoreCase(UmengOnlineUtil.getConfigParam(context, "need_show_user_protocol"));
        if (!configEnable) {
            return false;
        }
        boolean hasAccept = PrefUtil.getBoolean(context, KEY_ACCEPT, false);

        return !hasAccept;

    }

    /**
     * @return 不显示协议弹窗，不算进入
     */
    public static boolean showUserProtocol(final Context context, final OperationListener listener) {


        // The method returns true only after the dialog is actually shown. It returns false when
        // consent was already given (after calling accept) or when building the dialog throws.
        boolean acceptProtocol = PrefUtil.getBoolean(context, KEY_ACCEPT, false);
        if (acceptProtocol) {
            LogUtil.i(tag, "showUserProtocol KEY_ACCEPT = true");
            if (listener != null) {
                listener.accept();
            }
            return false;
        }

        try {

            LogUtil.i(tag, "showUserProtocol");

            final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
            builder.setTitle(R.string.notice);
            LayoutInflater inflater = LayoutInflater.from(context);

            final View view = inflater.inflate(R.layout.user_protocol, null);
            TextView textView = view.findViewById(R.id.user_protocol_tv);

            final CheckBox checkBox = view.findViewById(R.id.cb_agree);

            // Only the agreement words are coloured, but the click listener below covers the whole
            // TextView.
            textView.setText(Html.fromHtml("继续该操作，表示您同意<font color=\"#366aa4\">用户协议</font>"));

            builder.setViewInWidtherSpeace(view);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArkTool.getAgreementManager().showUserAgreement(v.getContext());

                }
            });

            // The button labelled "放弃" (give up) is wired as the positive button. It logs a reject
            // event and writes false, so later calls will show the dialog again.
            builder.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(context, "user_protocol_reject");
                    PrefUtil.putBoolean(context, KEY_ACCEPT, false);

                    if (listener != null) {
                        listener.reject();
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            });

            // The "继续" (continue) button is the negative one. With the box unchecked it shows a
            // hint and returns before storing anything, calling the listener or dismissing.
            builder.setNegativeButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!checkBox.isChecked()) {
                        Toast.makeText(view.getContext(), "继续需要勾选同意用户协议", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MobclickAgent.onEvent(context, "user_protocol_accept");
                    PrefUtil.putBoolean(context, KEY_ACCEPT, true);

                    if (listener != null) {
                        listener.accept();
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButtonSelected(true);
            builder.show();

            // The show event is logged only after builder.show returns without throwing.
            MobclickAgent.onEvent(context, "user_protocol_show");

            return true;


        } catch (Exception e) {
            // Neither listener method is called on this path; the caller learns of the failure
            // only from the false return.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return false;
    }

    public interface OperationListener {
        void accept();

        void reject();
    }
}
