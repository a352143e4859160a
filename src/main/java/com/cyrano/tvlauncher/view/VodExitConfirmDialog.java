/*
 * Builds a full-screen exit prompt whose buttons depend on SplashActivity.grzx, read both when the
 * dialog is built and when it is shown. The exit and personal-centre buttons call their optional
 * listeners and then dismiss; listeners set after construction still take effect because the click
 * handlers read the fields at click time.
 */
package com.cyrano.tvlauncher.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.SplashActivity;

/**
 * 退出提示弹窗
 * 1:两个按钮：退出，个人中心
 * 0:两个按钮：退出，取消
 */
public class VodExitConfirmDialog extends Dialog {

    private final LinearLayout btnPersonalCenter;
    private final LinearLayout btnRest; //退出
    private final LinearLayout btnCancel;//取消
    private final TextView tv_tip;
    private OnPersonalCenterClickListener personalCenterListener;
    private OnRestClickListener restListener;

    public VodExitConfirmDialog(Context context) {
        super(context, R.style.Dialog_Fullscreen);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_vod_exit_confirm, null);
        btnPersonalCenter = view.findViewById(R.id.btn_vod_exit_personal_center);
        btnRest = view.findViewById(R.id.btn_vod_exit_rest);
        btnCancel = view.findViewById(R.id.btn_vod_cancel);
        tv_tip = view.findViewById(R.id.tv_tip);
        setContentView(view);
        // Only when grzx is 1 does the personal-centre button get a click handler; otherwise it is
        // hidden and the cancel button, which just dismisses, is made visible.
        if (SplashActivity.grzx == 1) {
            btnPersonalCenter.setVisibility(View.VISIBLE);
            btnPersonalCenter.setOnClickListener(v -> {
                if (personalCenterListener != null) {
                    personalCenterListener.onPersonalCenterClick();
                }
                dismiss();
            });
        } else {
            btnPersonalCenter.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(v -> {
                dismiss();
            });
        }
        // A null listener is allowed, and the dialog still dismisses.
        btnRest.setOnClickListener(v -> {
            if (restListener != null) {
                restListener.onRestClick();
            }
            dismiss();
        });

    }

    /**
     * 设置提示文本
     */
    public void setTipText(String tip) {
        if (tv_tip != null) {
            tv_tip.setText(tip);
        }
    }

    @Override
    public void show() {
        getWindow();
        // Touching outside the dialog cancels it without calling either listener.
        setCanceledOnTouchOutside(true);
        super.show();
        // Focus is requested after super.show() so the dialog's window exists, and the starting
        // button follows grzx as read at this moment.
        if (SplashActivity.grzx == 1) {
            btnPersonalCenter.requestFocus(); // 默认焦点给个人中心
        } else {
            btnRest.requestFocus(); // 默认焦点给退出
        }
    }

    /**
     * 设置个人中心点击监听
     */
    public void setOnPersonalCenterClickListener(OnPersonalCenterClickListener listener) {
        this.personalCenterListener = listener;
    }

    /**
     * 设置退出点击监听
     */
    public void setOnRestClickListener(OnRestClickListener listener) {
        this.restListener = listener;
    }

    public interface OnPersonalCenterClickListener {
        void onPersonalCenterClick();
    }

    public interface OnRestClickListener {

        void onRestClick();
    }
}
