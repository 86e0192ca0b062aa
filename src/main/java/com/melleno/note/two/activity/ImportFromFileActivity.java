/*
 * Lists the .nbk backup files in the backup directory and lets the user restore, merge, rename or
 * delete each one. onCreate shows a loading state, binds BackupAdapter to the shared backups list
 * and starts LoadBackupsTask. That task reads and parses each file off the main thread and hands
 * the parsed entries over in onLoaded. Each entry is a JSONObject holding name, path and the
 * parsed data array. Tapping a row opens the item menu, whose choices index back into the same
 * list by position. A confirmed restore goes through startRestore, and showRestoreResult finishes
 * the screen with RESULT_OK once a restore ends without a message.
 */
package com.melleno.note.two.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.a.dialog.EditDialog;
import com.melleno.a.dialog.SelectionDialog;
import com.melleno.a.util.BaseListAdapter;
import com.melleno.a.util.ViewHolder;
import com.melleno.note.two.R;
import com.melleno.note.two.activity.backup.DataRestoreActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportFromFileActivity extends DataRestoreActivity {

    private BackupAdapter backupAdapter;
    /**
     * Shared by the adapter and the dialogs, so list positions match adapter rows; name is the
     * file name without extension, path is absolute and data is the parsed JSONArray.
     */
    private List<JSONObject> backups = new ArrayList<JSONObject>();// name path data
    /**
     * Kept so onDestroy can cancel the scan if the screen closes first.
     */
    private LoadBackupsTask loadTask;

    /**
     * Reads the whole file line by line and parses the joined text as a JSON array; any read or
     * parse failure is printed and yields null, which the scan uses to skip the file. Lines are
     * joined with no separator, so line breaks in the file do not reach the parser.
     */
    private JSONArray readBackupFile(File file) {
        JSONArray data = null;
        try {
            StringBuilder builder = new StringBuilder();
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();
            data = new JSONArray(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * needClear chooses between wiping the current data before restoring and merging into it; both
     * the message and the flag passed to startRestore follow it. The data array is fetched by
     * position only when the user confirms, so position must still point at the same entry then.
     */
    private void confirmRestore(final int position, final boolean needClear) {
        String msg = needClear ? "清空当前数据并恢复该备份？" : "合并该备份到当前数据库？";
        new ConfirmDialog(mContext, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onSure() {
                startRestore(backups.get(position).optJSONArray("data"), needClear);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * The menu order fixes the meaning of which: 0 clears then restores, 1 merges, 2 renames and 3
     * deletes; any other index does nothing.
     */
    private void showItemMenu(final int position) {
        String[] arr = new String[]{"清空当前数据并恢复此版本", "合并到当前数据库", "重命名文件", "删除该文件"};
        new SelectionDialog(mContext, arr, new SelectionDialog.SelectionListener() {
            @Override
            public void onItemClick(int which) {
                switch (which) {
                    case 0:
                        confirmRestore(position, true);
                        break;
                    case 1:
                        confirmRestore(position, false);
                        break;
                    case 2:
                        showRenameDialog(position);
                        break;
                    case 3:
                        confirmDelete(position);
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * Held in a field because the listener callbacks close the dialog they belong to.
     */
    private EditDialog renameDialog;

    /**
     * Renames the entry's file to the typed name plus .nbk in the same directory, then updates the
     * entry's name and path in place so the list and later actions use the new file.
     */
    private void showRenameDialog(final int position) {
        renameDialog = new EditDialog(mContext, "重命名", null);
        renameDialog.setListener(new EditDialog.EditListener() {
            @Override
            public void onSure(String content) {
                try {
                    JSONObject item = backups.get(position);
                    File oldFile = new File(item.optString("path"));
                    // on failure the dialog stays open so the name can be changed
                    if (!oldFile.exists()) {
                        showShortToast("重命名失败");
                        return;
                    }
                    // For example, typing notes2 for a file in /x gives /x/notes2.nbk; if a file
                    // of that name already exists, the rename is refused rather than overwriting
                    // it.
                    File newFile = new File(oldFile.getParentFile(), content + ".nbk");
                    if (newFile.exists()) {
                        showShortToast("存在同名文件，换个吧");
                        return;
                    }
                    if (!oldFile.renameTo(newFile)) {
                        showShortToast("重命名失败");
                        return;
                    }
                    showShortToast("重命名成功");
                    // The entry changes only after renameTo succeeds, keeping name and path in
                    // step with the file on disk.
                    item.put("name", content);
                    item.put("path", newFile.getAbsolutePath());
                    backupAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    showShortToast("重命名失败");
                }
                // An exception also reaches this line and closes the dialog, unlike the checks
                // above that return early.
                renameDialog.cancel();
            }

            @Override
            public void onCancel(String content) {
                renameDialog.cancel();
            }
        });
        // The field starts with the current name, without extension, and input is capped at 12
        // characters.
        renameDialog.setDefaultText(backups.get(position).optString("name"));
        renameDialog.moveCursorToEnd();
        renameDialog.setMaxLength(12);
        renameDialog.show();
    }

    /**
     * Deletes the entry's file after confirmation. If the file is already gone, the entry is still
     * dropped from the list; if delete() returns false, the entry stays so the delete can be tried
     * again.
     */
    private void confirmDelete(final int position) {
        new ConfirmDialog(mContext, "删除后将无法找回，确认删除？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onSure() {
                try {
                    File file = new File(backups.get(position).optString("path"));
                    if (!file.exists()) {
                        showShortToast("删除失败");
                        backups.remove(position);
                        backupAdapter.notifyDataSetChanged();
                    } else if (!file.delete()) {
                        showShortToast("删除失败");
                    } else {
                        showShortToast("删除成功");
                        backups.remove(position);
                        backupAdapter.notifyDataSetChanged();
                        // Only this branch switches to the empty view when the last entry goes.
                        if (backups.isEmpty()) {
                            showEmptyDefault();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showShortToast("删除失败");
                }
            }

            @Override
            public void onCancel() {
            }
        }).setSureText("删除").show();
    }

    /**
     * Scans for backups on a worker thread and returns an error message, or null on success, which
     * onLoaded shows on the main thread.
     */
    private class LoadBackupsTask extends AsyncTask<String, Object, String> {
        // Filled off the main thread; the adapter's list takes it only in onLoaded.
        private List<JSONObject> scanned = new ArrayList<JSONObject>();

        @Override
        protected String doInBackground(String... args) {
            return loadBackupFiles(args);
        }

        protected String loadBackupFiles(String... args) {
            try {
                // An empty backup path stops the scan with a message for the error view.
                String dir = getBackupDir();
                if (TextUtils.isEmpty(dir)) {
                    return "无法读取手机存储";
                }
                File parent = new File(dir);
                File[] backupFiles = parent.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Only regular files ending in .nbk are taken; subdirectories are skipped.
                        return file.isFile() && file.getName().endsWith(".nbk");
                    }
                });
                for (int i = 0; i < backupFiles.length; i++) {
                    File file = backupFiles[i];
                    // Files that fail to read or parse come back null and are left out without any
                    // message.
                    JSONArray data = readBackupFile(file);
                    if (data != null) {
                        JSONObject jb = new JSONObject();
                        String name = file.getName();
                        // Strips the extension for display and renaming, so backup.nbk becomes
                        // backup; the filter guarantees a dot, so lastIndexOf cannot return -1
                        // here.
                        jb.put("name", name.substring(0, name.lastIndexOf(".")));
                        jb.put("path", file.getAbsolutePath());
                        jb.put("data", data);
                        scanned.add(jb);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Entries are collected in the task's list first, so a failure partway still keeps the
            // files read so far.
            return null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            onLoaded(errorMsg);
        }

        /**
         * Runs on the main thread, where appending to backups and notifying the adapter is
         * allowed. A non-empty errorMsg shows the error view even if entries were scanned; with no
         * error, an empty list shows the empty view.
         */
        protected void onLoaded(String errorMsg) {
            super.onPostExecute(errorMsg);
            backups.addAll(scanned);
            if (TextUtils.isEmpty(errorMsg)) {
                if (backups.isEmpty()) {
                    showEmptyDefault();
                } else {
                    backupAdapter.notifyDataSetChanged();
                    showContentLayout();
                }
            } else {
                showErrorMessage(errorMsg);
            }
        }
    }

    /**
     * Binds each entry to a row showing its name and the number of records in its data array.
     */
    private class BackupAdapter extends BaseListAdapter<JSONObject> {

        public BackupAdapter(Context context, List<JSONObject> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.backup_activity_item, null);
            }
            JSONObject jItem = getItem(position);
            TextView mTvItem = ViewHolder.findView(convertView, R.id.mTvItem);
            mTvItem.setText(jItem.optString("name"));
            TextView mTvCount = ViewHolder.findView(convertView, R.id.mTvCount);
            // Scanned entries only ever hold a non-null data array; the count is the top-level
            // array length, so an array of 3 objects shows 3.
            mTvCount.setText(jItem.optJSONArray("data").length() + " 条记录");
            return convertView;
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

    /**
     * The loading view is shown before the list exists, and the scan starts only after the adapter
     * is bound to backups, so onLoaded can notify it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_from_file_activity);
        showLoadingDefault();
        setTitleBar("从文件恢复备份", true);

        ListView mListView = findViewChecked(R.id.mListView);
        backupAdapter = new BackupAdapter(mContext, backups);
        mListView.setAdapter(backupAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(position);
            }
        });
        loadTask = new LoadBackupsTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelTask ignores a null task; a cancelled AsyncTask skips onPostExecute, so onLoaded
        // does not touch a destroyed screen.
        cancelTask(loadTask);
    }
}
