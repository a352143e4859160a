/*
 * Builds a dialog with up to two buttons and an optional custom content view, using one of two
 * layouts: create() fills wifi_dialog and creates() fills forget_dialog the same way. The Builder
 * collects texts, listeners and the content view, and the chosen method inflates the layout, hides
 * each button that has no text, wires clicks to the listeners with the dialog and a button code,
 * and swaps in the content view. show() applies the DialogAnim window animation and turns off
 * cancelling by an outside touch.
 */
package com.cyrano.tvlauncher.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrano.tvlauncher.R;

public class WiFiDialog extends Dialog {

    /**
     * theme is the style resource for the dialog window; the Builder always passes
     * R.style.WiFiDialog.
     */
    public WiFiDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        // The animation is set before super.show(), so it is already in place when the window
        // first appears.
        getWindow().setWindowAnimations(R.style.DialogAnim);  // 使用自定义的动画样式
        // With outside touches ignored, the dialog closes only through a button listener, the Back
        // key or a dismiss call from code.
        setCanceledOnTouchOutside(false);  // 点击对话框外部区域时不关闭
        super.show();
    }

    public static class Builder {
        private Context context;
        private String positiveButtonText;
        private String neutralButtonText;
        private View contentView;

        /**
         * These are DialogInterface.OnClickListener, inherited through Dialog, so each gets the
         * dialog and BUTTON_POSITIVE or BUTTON_NEUTRAL and can tell the buttons apart.
         */
        private OnClickListener positiveButtonClickListener, neutralButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }


        /**
         * A null text hides the positive button when the dialog is built; a text with a null
         * listener shows a button whose clicks do nothing.
         */
        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralButtonText, OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the builder's current values, so the builder can be
         * changed between calls.
         */
        public WiFiDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final WiFiDialog dialog = new WiFiDialog(context, R.style.WiFiDialog);
            View layout = inflater.inflate(R.layout.wifi_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The text test comes first, so a listener given without text is never attached
            // because its button is hidden.
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.wifi_dialog_bt1)).setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.wifi_dialog_bt1))
                            .setOnClickListener(new View.OnClickListener() {
                                // Clicking does not dismiss the dialog; the listener receives it
                                // and has to dismiss it if it should close.
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.wifi_dialog_bt1).setVisibility(View.GONE);
            }

            if (neutralButtonText != null) {
                ((Button) layout.findViewById(R.id.wifi_dialog_bt2)).setText(neutralButtonText);
                if (neutralButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.wifi_dialog_bt2)).
                            setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    neutralButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEUTRAL);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.wifi_dialog_bt2).setVisibility(View.GONE);
            }

            // Children from the layout file are removed first, so contentView replaces them; a
            // view can have only one parent, so a builder with a content view can fill just one
            // dialog, and a second create() or creates() makes addView throw.
            if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.wifi_dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.wifi_dialog_content))
                        .addView(contentView, new ViewGroup.LayoutParams
                                (ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.setContentView(layout);
            return dialog;
        }


        /**
         * Same steps as create(), on the forget_dialog layout and its forget_dialog ids, with the
         * same button and content rules.
         */
        public WiFiDialog creates() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final WiFiDialog dialog = new WiFiDialog(context, R.style.WiFiDialog);
            View layout = inflater.inflate(R.layout.forget_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.forget_dialog_bt1)).setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.forget_dialog_bt1))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.forget_dialog_bt1).setVisibility(View.GONE);
            }

            if (neutralButtonText != null) {
                ((Button) layout.findViewById(R.id.forget_dialog_bt2)).setText(neutralButtonText);
                if (neutralButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.forget_dialog_bt2)).
                            setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    neutralButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEUTRAL);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.forget_dialog_bt2).setVisibility(View.GONE);
            }

            if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.forget_dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.forget_dialog_content))
                        .addView(contentView, new ViewGroup.LayoutParams
                                (ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.setContentView(layout);
            return dialog;
        }


    }
}
