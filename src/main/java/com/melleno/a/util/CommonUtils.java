/*
 * Static helpers for common UI chores: reading the app's version name, showing a reused custom
 * toast, hiding the soft keyboard, placing the input cursor, toggling view visibility and copying
 * text to the clipboard. The only shared state is the cached toast, which is created on the first
 * showToast call and reused afterwards.
 */
package com.melleno.a.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melleno.lib.R;

/**
 * Common utils.
 *
 */
public abstract class CommonUtils {

    /* Also reuse the toast object. */
    private static Toast toast;

    public static String getVersionName(Context context) {
        // Returned when the package lookup throws; the exception is only printed.
        String result = "1.0.0";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void showToast(Context context, String text, boolean showLong) {
        // The toast and its custom view are built once from the application context. Later calls
        // only change the text and duration and show the same object again.
        if (toast == null) {
            View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.lib_toast, null);
            toast = new Toast(context.getApplicationContext());
            toast.setView(view);
        }
        TextView textView = toast.getView().findViewById(R.id.mLibTvToast);
        textView.setText(text);
        toast.setDuration(showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShortToast(Context context, String msg) {
        showToast(context, msg, false);
    }

    /**
     * Hide the keyboard.
     *
     * @param view
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the view's application window token is used, so any view in the same window will
        // do.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Move the input cursor to the end, and keep the focus.
     *
     * @param editText
     */
    public static void moveCursorToEnd(EditText editText) {
        setCursorAndFocus(editText, true);
    }

    /**
     * Move the input cursor to the end.
     *
     * @param editText
     * @param requestFocus true to request focus at the same time.
     */
    public static void setCursorAndFocus(EditText editText, boolean requestFocus) {
        // Collapses the selection to the text's length, so for "hello" the cursor lands at 5,
        // after the last character.
        Selection.setSelection(editText.getText(), editText.getText().toString().length());
        if (requestFocus) {
            editText.requestFocus();
        }
    }

    public static void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    public static void copyToClipboard(Context context, String content) {
        // Null or empty content is skipped and the clipboard is left unchanged. Otherwise the
        // content serves as both the clip label and its text.
        if (!TextUtils.isEmpty(content)) {
            ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText(content, content);
            clip.setPrimaryClip(data);
        }
    }
}
