/*
 * Settings screen that turns taps on five rows into note backup, restore and donate actions.
 * Exporting to text builds JSON from all notes, copies it to the clipboard and offers it to a
 * share chooser. Exporting to a file asks for confirmation, then runs BackupTask, which writes the
 * JSON off the main thread and reports a message in a dialog. The two import rows open other
 * screens for a result, and when either returns OK this screen passes OK up and closes. JSON
 * building and the backup folder come from DataRestoreActivity, and any running backup is
 * cancelled in onDestroy.
 */
package com.melleno.note.two.activity;

import util.time.format.DateFormatter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.a.dialog.LoadingDialog;
import com.melleno.donate.DonateDialog;
import com.melleno.note.two.R;
import com.melleno.note.two.activity.backup.DataRestoreActivity;
import com.melleno.note.two.db.NoteDbHelper;
import com.melleno.note.two.db.NoteOrmBase;
import com.melleno.note.two.model.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SettingsActivity extends DataRestoreActivity implements View.OnClickListener {
	/**
	 * Created in BackupTask.onPreExecute and dismissed in showExportResult, both on the main
	 * thread, so it only exists while a backup runs.
	 */
	private LoadingDialog backupProgressDialog;
    /**
     * Holds the latest started backup so onDestroy can cancel it; a new confirmation overwrites
     * it.
     */
    private BackupTask backupTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		setTitleBar("偏好设置", true);
		findViewById(R.id.mLayoutExportToFile).setOnClickListener(this);
		findViewById(R.id.mLayoutImportFromFile).setOnClickListener(this);
		findViewById(R.id.mLayoutExportToText).setOnClickListener(this);
		findViewById(R.id.mLayoutImportFromText).setOnClickListener(this);
		findViewById(R.id.mLayoutDonate).setOnClickListener(this);
		((TextView)findViewChecked(R.id.mTvVersion)).setText("v"+NoteOrmBase.getVersionName(mContext));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 2 match the navigateForResult calls in onClick; any other code or a non-OK
		// result leaves this screen open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask(backupTask);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mLayoutExportToFile:
				exportToFile();
				break;
			case R.id.mLayoutImportFromFile:
				navigateForResult(ImportFromFileActivity.class, 1);
				break;
			case R.id.mLayoutExportToText:
				exportToText();
				break;
			case R.id.mLayoutImportFromText:
				navigateForResult(ImportFromTextActivity.class, 2);
				break;
			case R.id.mLayoutDonate:
				new DonateDialog(mContext).show();
				break;
			default:
				break;
		}
	}

	/**
	 * Reads every note synchronously on the calling thread. An empty list or a null or empty JSON
	 * string ends with a toast, and otherwise the same JSON goes to the clipboard and to a
	 * plain-text share chooser.
	 */
	private void exportToText() {
		showLoading();
		List<Note> notes = NoteDbHelper.queryNotes(mContext);
		hideLoading();
		if (notes.isEmpty()) {
			showShortToast("笔记为空，无法备份");
		} else {
			String json = exportNotesToJson(notes);
			if (TextUtils.isEmpty(json)) {
				showShortToast("导出失败：数据导出异常");
			} else {
				// The copy comes first, so the clipboard still holds the data if starting the
				// chooser throws.
				NoteOrmBase.copyTextWithToast(mContext, json, "已复制到剪切板");
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, json);
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, "备份数据到哪里？"));
				} catch (Exception e) {
					e.printStackTrace();
					showShortToast("哦泄特！导出失败了！");
				}
			}
		}
	}

	/**
	 * Counts notes before asking, so with no notes the confirm dialog never appears; cancelling
	 * the dialog does nothing.
	 */
	private void exportToFile() {
        long count = NoteDbHelper.countNotes(mContext);
        if (count < 1) {
			showShortToast("笔记为空，无法备份");
		} else {
            new ConfirmDialog(mContext, "备份数据到文件", "备份当前全部便签到本地文件？", new ConfirmDialog.ConfirmListener() {
				@Override
				public void onSure() {
                    // A fresh task per confirmation, because an AsyncTask instance can be executed
                    // only once.
                    backupTask = new BackupTask();
                    backupTask.execute(new String[0]);
				}

				@Override
				public void onCancel() {

				}
			}).show();
		}
	}

    /**
     * Raw AsyncTask: doInBackground and onPostExecute cast their Object values and delegate to the
     * typed helpers, so the background step's String message flows straight into the result
     * dialog.
     */
    private class BackupTask extends AsyncTask {

        /**
         * Re-reads the notes instead of trusting the earlier count, since notes may change while
         * the dialog is open. Every path, the catch included, sets a message, so the returned
         * value is never null.
         */
        protected String exportInBackground(String... params) {
            String result = null;
            try {
                List<Note> notes = NoteDbHelper.queryNotes(mContext);
                if (notes.isEmpty()) {
                    result = "导出失败：数据库为空";
                } else {
                    String json = exportNotesToJson(notes);
                    if (TextUtils.isEmpty(json)) {
                        result = "导出失败：数据导出异常";
                    } else {
                        // The name has one-second resolution, and FileOutputStream replaces any
                        // existing file of the same name.
                        String time = new DateFormatter().format("yyyyMMdd_HHmmss");
                        String fileName = "便签_" + time;
                        String filePath = getBackupDir() + "/" + fileName + ".nbk";
                        File file = new File(filePath);
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            // String.getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            out.write(json.getBytes());
                            out.flush();
                        } finally {
                            // Closing in finally releases the stream even when write fails; that
                            // exception still reaches the outer catch.
                            out.close();
                        }
                        result = "备份成功，文件保存在：" + filePath;
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable turns any failure, errors included, into the one generic
                // message.
                e.printStackTrace();
                result = "备份失败：未知错误";
            }
            return result;
        }

        protected void showExportResult(String result) {
            super.onPostExecute(result);
            // The progress dialog must go before the result dialog appears, and the result dialog
            // cannot be closed by touching outside it.
            backupProgressDialog.dismiss();
            new ConfirmDialog(mContext, result, null)
                    .setTouchOutsideFlag(false)
                    .show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            backupProgressDialog = new LoadingDialog(mContext, "正在努力备份");
            // Not cancelable, so the user cannot dismiss it while the file is being written.
            backupProgressDialog.setCancelableFlag(false);
            backupProgressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute was given new String[0], which becomes the varargs
            // array itself.
            return exportInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showExportResult((String) result);
        }
    }
}
