/*
 * Restores notes from JSON text pasted into a field, either replacing the current data or merging
 * into it. Each button goes through confirmImport, which rejects blank input and asks for
 * confirmation. importText then parses the text and hands the array to startRestore.
 * showRestoreResult closes the screen with RESULT_OK once a restore reports no message.
 */
package com.melleno.note.two.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.note.two.R;
import com.melleno.note.two.activity.backup.DataRestoreActivity;

import org.json.JSONArray;

public class ImportFromTextActivity extends DataRestoreActivity implements View.OnClickListener {

    private EditText inputText;

    /**
     * Checks only that the trimmed text is not empty; whether it is a valid JSON array is left to
     * importText after confirmation.
     */
    private void confirmImport(final boolean needClear) {
        String importText = inputText.getText().toString().trim();
        if (TextUtils.isEmpty(importText)) {
            showShortToast("请输入恢复数据！");
            return;
        }
        String msg = needClear ? "清空当前数据并恢复该备份？" : "合并该备份到当前数据库？";
        new ConfirmDialog(mContext, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onSure() {
                importText(needClear);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * The field is read again at confirmation time rather than reusing the checked text. Anything
     * that is not a JSON array, such as a single object, fails here, and an exception thrown by
     * startRestore ends in the same format-error toast.
     */
    private void importText(boolean needClear) {
        try {
            JSONArray data = new JSONArray(inputText.getText().toString().trim());
            startRestore(data, needClear);
        } catch (Exception e) {
            showShortToast("数据格式错误，请重新核对");
            e.printStackTrace();
        }
    }

    @Override
    protected void showRestoreResult(boolean restore, String msg) {
        super.showRestoreResult(restore, msg);
        // Only a restore without an error message closes the screen; an error stays in its dialog.
        if (TextUtils.isEmpty(msg)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_from_text_activity);
        setTitleBar("备份文本恢复", true);
        inputText = findViewChecked(R.id.mEdtContent);
        findViewById(R.id.mBtnRecover).setOnClickListener(this);
        findViewById(R.id.mBtnMerge).setOnClickListener(this);
    }

    /**
     * Recover clears before restoring, and Merge keeps existing data; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnRecover:
                confirmImport(true);
                break;
            case R.id.mBtnMerge:
                confirmImport(false);
                break;
        }
    }
}
