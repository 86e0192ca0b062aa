/*
 * Builds a confirmation dialog from a layout, with a title, content text and an optional
 * description above cancel and sure buttons, and reports the choice to a ConfirmListener. The
 * constructors and fluent setters only store values. onCreate reads them once and fills the views,
 * so setters take effect only if called before the dialog is first created. Empty button labels
 * fall back to library string resources, and an empty title hides the title view.
 */
package com.melleno.a.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melleno.lib.R;
import com.melleno.base.BaseDialog;

/**
 * A confirm dialog, include title, description, content, cancel button and sure button.
 */
public class ConfirmDialog extends BaseDialog {

    private String title;
    private String description;
    private String content;
    private String cancelText;
    private String sureText;
    private boolean hideButtons = false;
    private boolean hideCancel = false;
    private ConfirmListener listener;

    public interface ConfirmListener {
        void onCancel();

        void onSure();
    }

    public ConfirmDialog(Context context, String content, ConfirmListener listener) {
        // Delegates with a null title, so onCreate hides the title view.
        this(context, null, content, listener);
    }

    public ConfirmDialog(Context context, String title, String content, ConfirmListener listener) {
        super(context, R.style.LibStyle_Dialog);
        dialogContext = context;
        this.title = title;
        this.content = content;
        this.listener = listener;
    }

    public ConfirmDialog setSureText(String sureText) {
        this.sureText = sureText;
        return this;
    }

    /**
     * false hides the cancel button, leaving only the sure button.
     */
    public ConfirmDialog showCancelButton(boolean show) {
        // Stored inverted. onCreate hides the cancel button when this is true, but only while the
        // button row itself is shown.
        this.hideCancel = !show;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_dia_confirm);

        TextView tvTitle = findViewSafe(R.id.mLibTvTitle);
        TextView tvContent = findViewSafe(R.id.mLibTvContent);
        TextView tvDes = findViewSafe(R.id.mLibTvDescription);
        Button btnCancel = findViewSafe(R.id.mLibBtnCancel);
        Button btnSure = findViewSafe(R.id.mLibBtnSure);
        View layoutButtons = findViewSafe(R.id.mLibLayoutButtons);

        // TextUtils.isEmpty treats null and a zero-length string alike, so either one hides the
        // title.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(TextUtils.isEmpty(title) ? dialogContext.getString(R.string.lib_string_tips_title) : title);
        }

        tvContent.setText(content);

        // The description view's visibility changes only when a description is present; otherwise
        // it keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(description)) {
            tvDes.setText(description);
            tvDes.setVisibility(View.VISIBLE);
        }

        btnCancel.setText(TextUtils.isEmpty(cancelText) ? dialogContext.getString(R.string.lib_string_button_cancel) : cancelText);
        btnSure.setText(TextUtils.isEmpty(sureText) ? dialogContext.getString(R.string.lib_string_button_sure) : sureText);

        // Hiding the whole button row overrides hideCancel, which is applied only in the else
        // branch.
        if (hideButtons) {
            layoutButtons.setVisibility(View.GONE);
        } else {
            layoutButtons.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(hideCancel ? View.GONE : View.VISIBLE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled only when getCancelableFlag() and getKeepShowing() both
                // return true. The listener is called in every case, after any cancel.
                if (getCancelableFlag() && getKeepShowing()) {
                    cancel();
                }
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCancelableFlag() && getKeepShowing()) {
                    cancel();
                }
                if (listener != null) {
                    listener.onSure();
                }
            }
        });
    }
}
