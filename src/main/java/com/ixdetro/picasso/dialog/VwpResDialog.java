package com.ixdetro.picasso.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdetro.picasso.util.ShowVideoAdsUtils;
import com.nordebex.wallpaper.R;
import com.ark.dict.ConfigMapLoader;

/**
 * A non-cancelable DialogFragment that asks the user to unlock content by watching a reward video.
 * The button text comes from the remote config map when present. The close icon is hidden when
 * ShowVideoAdsUtils reports a forced dialog. Each click calls the matching VwpUnlockListener
 * method and then dismisses. onStart sizes the window to 280 dp wide and centred. It also
 * re-applies immersive system-UI flags whenever the bars reappear. Subclasses can change the
 * layout through getLayoutId.
 */
public class VwpResDialog extends DialogFragment{
    FragmentActivity mContext;
    private VwpUnlockListener vwpUnlockListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // The host activity is kept for dip2px and the window manager in onStart, so the fragment
        // is expected to be attached when it starts.
        mContext = getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(),container);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null && dialog.getWindow() != null){
            DisplayMetrics metrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Sizing happens in onStart because the dialog window exists only by then.
            setWindowSize(dialog.getWindow());
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, e.g. 280 dp at density 3.0 → 840.5 → 840 px.
        return (int) (dpValue * scale + 0.5f);
    }


    public void setWindowSize(final Window window) {
        window.setBackgroundDrawable(new ColorDrawable(0x938888));
        WindowManager.LayoutParams lp = window.getAttributes();
        int with = dip2px(mContext, 280);
        lp.width = with;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // 系统栏显示状态变化时重新设置显示标志
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int uiOptions;
                // The sticky immersive flag exists only from API 19, so older devices fall back to
                // low-profile mode.
                if (Build.VERSION.SDK_INT >= 19) {
                    uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                } else {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                // When the bars are revealed, this pushes the decor view back into the chosen
                // mode, keeping the dialog's system-UI state stable.
                window.getDecorView().setSystemUiVisibility(uiOptions);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    public void setVwpUnlockListener(VwpUnlockListener vwpUnlockListener){
        this.vwpUnlockListener = vwpUnlockListener;
    }

    public void initView(View view){
        String vwpBtn = ConfigMapLoader.getInstance().getResponseMap().get("pos_ad_rewardvideo_text_android");
        TextView tvContent = view.findViewById(R.id.tv_content);
        // Without the config value, the layout's default text stays.
        if(vwpBtn != null){
            tvContent.setText(vwpBtn);
        }
        View closeView = view.findViewById(R.id.iv_close);
        boolean isForce = ShowVideoAdsUtils.isForceRewardDialog();
        // Back and outside taps are blocked, so only the two click handlers below can close the
        // dialog.
        setCancelable(false);
        // INVISIBLE, rather than GONE, keeps the icon's space in the layout while making it
        // untappable.
        closeView.setVisibility(isForce ? View.INVISIBLE : View.VISIBLE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setVwpUnlockListener must be
                // called before the user can tap.
                vwpUnlockListener.close();
                getDialog().dismiss();
            }
        });
        view.findViewById(R.id.ll_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before dismissal, so it runs while the dialog is still
                // attached.
                vwpUnlockListener.unClick();
                getDialog().dismiss();
            }
        });

    }

    public interface VwpUnlockListener{
        void unClick();
        void close();
    }

    /**
     * The default layout must contain tv_content, iv_close and ll_unlock, since initView looks
     * them up and uses them without checks.
     */
    protected int getLayoutId() {
        return R.layout.dialog_show_video;
    }
}
