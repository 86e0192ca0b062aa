/*
 * Shows a text-input dialog with an optional title, description and hint, and returns the entered
 * text to an EditListener from either button. Fluent setters store the settings and onCreate
 * applies them to the views, so they must be set before the dialog is first created. show() then
 * places the cursor or selection once the views exist. Fields left at -1 or empty keep the
 * layout's own input type, length limit and hint, and button labels fall back to library strings.
 */
package com.melleno.a.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melleno.lib.R;
import com.melleno.base.BaseDialog;
import com.melleno.a.util.CommonUtils;

/**
 * Common edit dialog for text input.
 */
public class EditDialog extends BaseDialog {

    private EditText editText;
    private String title;
    private String description;
    private String hint;
    private String cancelText;
    private String sureText;
    private String defaultText;
    private EditListener listener;
    /**
     * -1 means no value was set, and onCreate then leaves the layout's input type untouched.
     * maxLength follows the same rule.
     */
    private int inputType = -1;
    private int maxLength = -1;
    /**
     * How show() places the cursor: false after the text, true with the whole text selected.
     */
    private boolean selectAllOnShow = false;

    public interface EditListener {
        void onCancel(String content);

        void onSure(String content);
    }

    public EditDialog(Context context, String title, EditListener listener) {
        super(context, R.style.LibStyle_Dialog);
        dialogContext = context;
        this.title = title;
        this.listener = listener;
    }


    public EditDialog setListener(EditListener listener) {
        this.listener = listener;
        return this;
    }

    public EditDialog setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        return this;
    }


    /**
     * show() puts the cursor after the text. This is the default.
     */
    public EditDialog moveCursorToEnd() {
        this.selectAllOnShow = false;
        return this;
    }

    /**
     * show() selects the whole text.
     */
    public EditDialog selectAll() {
        this.selectAllOnShow = true;
        return this;
    }

    /**
     * onCreate applies this as the only InputFilter, replacing any filters the layout declared,
     * while -1 keeps the layout's filters. For example, 10 stops input after ten characters.
     */
    public EditDialog setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_dia_edit);

        editText = findViewSafe(R.id.mLibEdtContent);
        TextView tvTitle = findViewSafe(R.id.mLibTvTitle);
        TextView tvDes = findViewSafe(R.id.mLibTvDescription);
        Button btnCancel = findViewSafe(R.id.mLibBtnCancel);
        Button btnSure = findViewSafe(R.id.mLibBtnSure);

        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(TextUtils.isEmpty(title) ? dialogContext.getString(R.string.lib_string_tips_enter) : title);
        }

        // A null defaultText leaves the field empty. show() later moves the cursor after this text
        // or selects it.
        editText.setText(defaultText);

        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }

        if (!TextUtils.isEmpty(description)) {
            tvDes.setText(description);
            tvDes.setVisibility(View.VISIBLE);
        }

        if (maxLength != -1) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        if (inputType != -1) {
            editText.setInputType(inputType);
        }

        btnCancel.setText(TextUtils.isEmpty(cancelText) ? dialogContext.getString(R.string.lib_string_button_cancel) : cancelText);
        btnSure.setText(TextUtils.isEmpty(sureText) ? dialogContext.getString(R.string.lib_string_button_sure) : sureText);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While keepShowing is set (the default) the dialog stays, so a listener that
                // refuses the text can leave it open; it closes the dialog itself. The text is
                // passed back whether or not the dialog closed.
                if (getCancelableFlag() && !getKeepShowing()) {
                    cancel();
                }
                // Pass the content back.
                if (listener != null) {
                    // The text is trimmed at both ends before it is passed, so "  abc " arrives as
                    // "abc" and input of only spaces arrives as an empty string.
                    listener.onCancel(editText.getText().toString().trim());
                }
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCancelableFlag() && !getKeepShowing()) {
                    cancel();
                }
                if (listener != null) {
                    listener.onSure(editText.getText().toString().trim());
                }
            }
        });
    }

    @Override
    public void show() {
        // super.show() must come first, because on the first show it runs onCreate, which assigns
        // editText; before that the calls below would hit a null field.
        super.show();
        if (selectAllOnShow) {
            editText.requestFocus();
            editText.selectAll();
        } else {
            // Places the cursor after the last character and also requests focus.
            CommonUtils.moveCursorToEnd(editText);
        }
    }
}
