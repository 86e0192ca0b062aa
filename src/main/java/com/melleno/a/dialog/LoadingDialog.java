/*
 * Shows a loading dialog whose single text view displays the given text, or a library default
 * string when the text is null or empty. The text is read only in onCreate, so setLoadingText
 * changes what is shown only if called before the dialog is first created.
 */
package com.melleno.a.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.melleno.lib.R;
import com.melleno.base.BaseDialog;

/**
 * Loading dialog.
 *
 */
public class LoadingDialog extends BaseDialog {

    private TextView loadingView;
    private String text;

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, String loadingText) {
        super(context, R.style.LibStyle_Dialog);
        dialogContext = context;
        text = loadingText;
    }

    public LoadingDialog setLoadingText(String loadingText) {
        text = loadingText;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_dia_loading);
        loadingView = findViewSafe(R.id.mLibTvLoadingText);
        loadingView.setText(TextUtils.isEmpty(text) ? dialogContext.getString(R.string.lib_string_tips_loading) : text);
    }
}
