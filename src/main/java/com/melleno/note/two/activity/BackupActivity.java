/*
 * Lists the .nbk backup files found in a NoteBackup folder on external storage, each holding a
 * JSON array of notes, and starts new backups, restores, renames and deletes from that list. File
 * and database work runs in three AsyncTask subclasses. Each builds its result off the main
 * thread, and its onPostExecute moves that result into the shared backups list and refreshes the
 * adapter. Each list entry is a JSONObject holding name, path and the parsed data array, so a
 * restore uses the rows read at scan or export time rather than reading the file again. A
 * successful restore sets RESULT_OK and finishes the activity.
 */
package com.melleno.note.two.activity;

import util.time.format.DateFormatter;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melleno.a.util.BaseListAdapter;
import com.melleno.a.util.ViewHolder;
import com.melleno.a.dialog.EditDialog;
import com.melleno.a.dialog.LoadingDialog;
import com.melleno.a.dialog.SelectionDialog;
import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.note.two.R;
import com.melleno.note.two.loading.LoadingBaseActivity;
import com.melleno.note.two.model.Note;
import com.melleno.note.two.db.NoteDbHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组件-数据备份还原
 */
public class BackupActivity extends LoadingBaseActivity
{
    /**
     * Shared by the export and restore tasks: each onPreExecute replaces it with a new dialog, and
     * their result handlers dismiss or cancel whichever dialog is current.
     */
    private LoadingDialog progressDialog;
    /**
     * Kept as a field so the listener's callbacks can close the same dialog they were attached to.
     */
    private EditDialog renameDialog;
    private BackupItemAdapter adapter;
    // 备份数据列表
    private List<JSONObject> backups = new ArrayList<>();
    // 读取任务
    private LoadTask loadTask;
    // 导出任务
    private ExportTask exportTask;
    // 恢复任务
    private RestoreTask restoreTask;

    /**
     * 备份数据列表适配器
     */
    private class BackupItemAdapter extends BaseListAdapter<JSONObject>
    {
        public BackupItemAdapter(Context context, List<JSONObject> entities)
        {
            super(context, entities);
        }

        /**
         * Binds one backup entry per row: the title is the stored name and the count is the length
         * of its data array, so an entry with 3 notes shows "3 条记录". Entries made by the scan and
         * by the export both carry a data array.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.backup_activity_item, null);
            }
            JSONObject backup = getItem(position);
            TextView tvItem = ViewHolder.findView(convertView, R.id.mTvItem);
            tvItem.setText(backup.optString("name"));
            TextView tvCount = ViewHolder.findView(convertView, R.id.mTvCount);
            tvCount.setText(backup.optJSONArray("data").length() + " 条记录");
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_activity);
        setTitleBar("数据备份还原", true);
        setActionButton("新建备份");
        // 初始化列表
        ListView mListView = findViewChecked(R.id.mListView);
        // The adapter is given the backups list, and every later change to that list is followed
        // by notifyDataSetChanged so the rows stay in step with it.
        adapter = new BackupItemAdapter(mContext, backups);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showItemMenu(position);
            }
        });
        // The scan starts as soon as the layout is set, and its result decides between the
        // content, empty and error views in showScanResult.
        loadTask = new LoadTask();
        // An empty String[] is passed rather than no arguments, so the raw AsyncTask hands
        // doInBackground a real String[] and the cast there succeeds; with no arguments it would
        // get an Object[] and the cast would throw.
        loadTask.execute(new String[0]);
    }

    @Override
    protected void onMenu3Click()
    {
        super.onMenu3Click();
        confirmBackup();
    }

    /**
     * 确认新建备份
     */
    private void confirmBackup()
    {
        // Export starts only from onSure; cancelling leaves both the list and the files untouched.
        new ConfirmDialog(mContext, "新建备份", "备份当前全部便签到本地文件？", new ConfirmDialog.ConfirmListener()
        {
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onSure()
            {
                startBackup();
            }
        }).show();
    }

    /**
     * 开始备份
     */
    private void startBackup()
    {
        // A new ExportTask is created each time because an AsyncTask instance can execute only
        // once; the field keeps the latest one for onDestroy.
        exportTask = new ExportTask();
        exportTask.execute(new String[0]);
    }

    /**
     * 显示备份结果
     */
    private void showBackupResult(String output)
    {
        // showExportResult already added the new entry on success. With no backups at all, the
        // current empty or error view is kept.
        if(!backups.isEmpty())
        {
            adapter.notifyDataSetChanged();
            showContentLayout();
        }
        // ExportTask.onPreExecute opened this dialog before the export ran, so it is set by the
        // time this is called.
        progressDialog.dismiss();
        // The text is either the success message with the saved path or a failure reason, shown
        // with the confirm button only.
        new ConfirmDialog(mContext, output, null).showCancelButton(false).show();
    }

    /**
     * 显示进度对话框
     */
    private void showProgressDialog(String tip)
    {
        // Not cancelable, so the user cannot dismiss it while the export is still writing;
        // showBackupResult closes it.
        progressDialog = new LoadingDialog(mContext, tip);
        progressDialog.setCancelableFlag(false);
        progressDialog.show();
    }

    /**
     * 获取备份文件夹路径
     *
     * @return 绝对路径
     */
    public static String getBackupDirectory()
    {
        // Stays null when the path exists but is not a directory, when mkdir fails, or when
        // resolving the storage path throws, so callers must treat null or empty as no usable
        // storage.
        String path = null;
        try
        {
            String sdPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            // File joins the child onto sdPath despite its leading slash, so this is the
            // NoteBackup folder directly under the external storage root.
            File backupDir = new File(sdPath, "/NoteBackup");
            if(backupDir.exists())
            {
                if(backupDir.isDirectory()) path = backupDir.getAbsolutePath();
            }
            else
            {
                // mkdir creates only the last level, so the storage root itself must already
                // exist.
                boolean result = backupDir.mkdir();
                if(result) path = backupDir.getAbsolutePath();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 读取文件数据
     *
     * @return 列表
     */
    private JSONArray readJsonFile(File file)
    {
        // Null on any failure, including an unreadable file or text that does not parse as a JSON
        // array; the scan skips files that yield null.
        JSONArray datas = null;
        try
        {
            StringBuilder textBuffer = new StringBuilder();
            FileInputStream inputStream = new FileInputStream(file);
            // Decodes with the platform default charset, the same one exportData uses through
            // getBytes when it writes the file.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            while(line != null)
            {
                // Lines are joined without their line breaks, which does not change the JSON
                // because raw line breaks can only sit as whitespace between tokens.
                textBuffer.append(line);
                line = reader.readLine();
            }
            reader.close();
            datas = new JSONArray(textBuffer.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * 读取备份数据
     */
    private class LoadTask extends AsyncTask
    {
        // Filled off the main thread; the adapter's list takes it only in showScanResult.
        private List<JSONObject> scanned = new ArrayList<>();

        @Override
        protected String doInBackground(Object[] params)
        {
            return scanBackupFiles((String[]) params);
        }

        /**
         * 扫描备份文件
         */
        protected String scanBackupFiles(String... params)
        {
            try
            {
                // A null or empty directory path ends the scan with an error text, which
                // showScanResult shows through showErrorMessage.
                String dir = getBackupDirectory();
                if(TextUtils.isEmpty(dir))
                {
                    return "无法读取手机存储";
                }
                File file = new File(dir);
                File[] files = file.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        // Only regular files ending in .nbk are read; folders and other files in
                        // the backup folder are ignored.
                        return pathname.isFile() && pathname.getName().endsWith(".nbk");
                    }
                });
                JSONArray rows;
                for(File item : files)
                {
                    // A file whose text does not parse as a JSON array gives null and is left out
                    // of the list without any message.
                    rows = readJsonFile(item);
                    if(rows != null)
                    {
                        JSONObject backup = new JSONObject();
                        String name = item.getName();
                        // The filter guarantees the ".nbk" suffix, so lastIndexOf always finds a
                        // dot: "work.nbk" becomes the name "work".
                        backup.put("name", name.substring(0, name.lastIndexOf(".")));
                        backup.put("path", item.getAbsolutePath());
                        backup.put("data", rows);
                        scanned.add(backup);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Null is the success value for showScanResult, and it is also what is returned after
            // a caught exception; the entries collected so far are in scanned either way.
            return null;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showScanResult((String) o);
        }

        /**
         * 显示扫描结果
         */
        protected void showScanResult(String output)
        {
            super.onPostExecute(output);
            // The scanned entries are moved into backups here on the main thread, so the list the
            // adapter reads is not changed from the background thread.
            backups.addAll(scanned);
            if(TextUtils.isEmpty(output))
            {
                // No error and nothing found shows the empty view; otherwise the rows are
                // refreshed and the content layout is shown.
                if(backups.isEmpty())
                {
                    showEmptyDefault();
                }
                else
                {
                    adapter.notifyDataSetChanged();
                    showContentLayout();
                }
            }
            else showErrorMessage(output);
        }
    }

    /**
     * 导出数据
     */
    private class ExportTask extends AsyncTask
    {
        // The new backup's entry, added to the adapter's list on the main thread.
        private List<JSONObject> added = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is opened on the main thread before doInBackground starts, which is what
            // lets showBackupResult dismiss progressDialog afterwards.
            showProgressDialog("正在努力备份");
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return exportData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showExportResult((String) o);
        }

        /**
         * 导出数据
         *
         * @return 反馈字符串，提示执行失败原因
         */
        protected String exportData(String... params)
        {
            String output;
            try
            {
                // An empty database stops the export with a failure text before any file is
                // created.
                List<Note> datas = NoteDbHelper.queryNotes(mContext);
                if(datas.isEmpty())
                {
                    return "导出失败：数据库为空";
                }
                JSONArray dataArray = new JSONArray();
                JSONObject data;
                int length = datas.size();
                Note note;
                for(int i = 0; i < length; i++)
                {
                    note = datas.get(i);
                    data = new JSONObject();
                    // Each note becomes an object with _content and _time, the same keys that
                    // merge and replace read back when restoring.
                    data.put("_content", note.getContent());
                    data.put("_time", note.getTime());
                    dataArray.put(data);
                }
                String content = dataArray.toString();
                if(TextUtils.isEmpty(content))
                {
                    return "导出失败：数据导出异常";
                }
                DateFormatter time = new DateFormatter();
                // The name is "便签_" plus the current time to the second, in the pattern shown, and
                // it also becomes the entry's display name.
                String name = "便签_" + time.format("yyyyMMdd_HHmmss");
                String backupPath = getBackupDirectory() + "/" + name + ".nbk";
                File backupFile = new File(backupPath);
                // FileOutputStream creates the file or overwrites one of the same name; the
                // finally block closes the stream even when write or flush throws.
                FileOutputStream outputStream = new FileOutputStream(backupFile);
                try
                {
                    outputStream.write(content.getBytes());
                    outputStream.flush();
                }
                finally
                {
                    outputStream.close();
                }
                // 添加备份
                JSONObject newBackup = new JSONObject();
                // The entry's data comes from parsing the written text again, so it holds the same
                // rows that a later scan of the file would read.
                newBackup.put("data", new JSONArray(content));
                newBackup.put("path", backupFile.getAbsolutePath());
                newBackup.put("name", name);
                // Stored in added rather than backups because this runs off the main thread;
                // showExportResult moves it across afterwards.
                added.add(newBackup);
                output = "备份成功，文件保存在：" + backupPath;
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                output = "备份失败：未知错误";
            }
            return output;
        }

        /**
         * 显示导出结果
         */
        protected void showExportResult(String output)
        {
            super.onPostExecute(output);
            // added holds one entry after a successful write and none otherwise, so the list grows
            // only on success.
            backups.addAll(added);
            showBackupResult(output);
        }
    }

    /**
     * 显示选项菜单
     */
    private void showItemMenu(final int position)
    {
        // The order of these labels must match the case numbers below: 0 replaces, 1 merges, 2
        // renames, 3 deletes.
        String[] items = new String[]{"清空当前数据并恢复此版本", "合并到当前数据库", "重命名文件", "删除该文件"};
        new SelectionDialog(mContext, items, new SelectionDialog.SelectionListener()
        {
            @Override
            public void onItemClick(int which)
            {
                // which is the menu index in the order of items, and position is the list row it
                // acts on.
                switch(which)
                {
                    case 0:
                        confirmRestore(position, true);
                        break;
                    case 1:
                        confirmRestore(position, false);
                        break;
                    case 2:
                        renameBackup(position);
                        break;
                    case 3:
                        deleteBackup(position);
                        break;
                }
            }
        }).show();
    }

    /**
     * 删除备份文件
     */
    private void deleteBackup(final int position)
    {
        // The file is touched only after the user confirms with the button labelled 删除.
        new ConfirmDialog(mContext, "删除后将无法找回，确认删除？", new ConfirmDialog.ConfirmListener()
        {
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onSure()
            {
                try
                {
                    JSONObject backup = backups.get(position);
                    String name = backup.optString("path");
                    File file = new File(name);
                    // An entry whose file is already gone is still removed from the list, even
                    // though the failure toast is shown, so the list stops pointing at a missing
                    // file.
                    if(!file.exists())
                    {
                        showShortToast("删除失败");
                        backups.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        boolean res = file.delete();
                        // When delete returns false the entry stays in the list, so the user can
                        // try again.
                        if(!res) showShortToast("删除失败");
                        else
                        {
                            showShortToast("删除成功");
                            backups.remove(position);
                            adapter.notifyDataSetChanged();
                            // Removing the last entry switches the screen to the empty view.
                            if(backups.isEmpty()) showEmptyDefault();
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception, for example a position that is no longer in backups, ends
                    // with the failure toast.
                    e.printStackTrace();
                    showShortToast("删除失败");
                }
            }
        }).setSureText("删除").show();
    }

    /**
     * 重命名备份文件
     */
    private void renameBackup(final int position)
    {
        renameDialog = new EditDialog(mContext, "重命名", null);
        renameDialog.setListener(new EditDialog.EditListener()
        {
            @Override
            public void onCancel(String item)
            {
                renameDialog.cancel();
            }

            @Override
            public void onSure(String item)
            {
                try
                {
                    JSONObject backup = backups.get(position);
                    String name = backup.optString("path");
                    File file = new File(name);
                    if(!file.exists())
                    {
                        showShortToast("重命名失败");
                        // Returning here skips renameDialog.cancel() at the end. After a missing
                        // file, a name clash or a failed rename the dialog stays open for another
                        // try, while success and exceptions close it.
                        return;
                    }
                    File dir = file.getParentFile();
                    // The new file keeps the .nbk suffix in the same folder, so typing "work"
                    // renames it to work.nbk and later scans still find it.
                    File newFile = new File(dir, item + ".nbk");
                    if(newFile.exists())
                    {
                        showShortToast("存在同名文件，换个吧");
                        return;
                    }
                    boolean res = file.renameTo(newFile);
                    if(!res)
                    {
                        showShortToast("重命名失败");
                        return;
                    }
                    else
                    {
                        showShortToast("重命名成功");
                        // The entry object is updated in place, so the row and any later delete or
                        // rename use the new name and path without a rescan.
                        backup.put("name", item);
                        backup.put("path", newFile.getAbsolutePath());
                        adapter.notifyDataSetChanged();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    showShortToast("重命名失败");
                }
                renameDialog.cancel();
            }
        });
        // The input is filled with the entry's current name and fully selected, so typing replaces
        // it.
        renameDialog.setDefaultText(backups.get(position).optString("name"));
        renameDialog.selectAll();
        renameDialog.setMaxLength(12);
        renameDialog.show();
    }

    /**
     * 确认还原数据
     *
     * @param replace true-清空当前数据并复原，false-合并到当前数据库
     */
    private void confirmRestore(final int position, final boolean replace)
    {
        String tip;
        if(replace)
        {
            tip = "清空当前数据并恢复该备份？";
        }
        else
        {
            tip = "合并该备份到当前数据库？";
        }
        new ConfirmDialog(mContext, tip, new ConfirmDialog.ConfirmListener()
        {
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onSure()
            {
                restoreBackup(position, replace);
            }
        }).show();
    }

    /**
     * 还原数据
     */
    private void restoreBackup(int position, boolean replace)
    {
        // A new task is created for each restore because an AsyncTask runs only once; the field
        // keeps it for onDestroy.
        restoreTask = new RestoreTask(replace);
        JSONObject backup = backups.get(position);
        // The rows come from the entry's data array loaded at scan or export time, not from the
        // file. They are wrapped in a JSONArray[] so the cast in doInBackground succeeds.
        restoreTask.execute(new JSONArray[]{backup.optJSONArray("data")});
    }

    /**
     * 恢复备份数据
     */
    private class RestoreTask extends AsyncTask
    {
        /**
         * true-清空当前数据并复原，false-合并到当前数据库
         */
        boolean replace;

        RestoreTask(boolean replace)
        {
            this.replace = replace;
        }

        @Override
        protected void onPreExecute()
        {
            // This reuses the progressDialog field shared with the export; showRestoreResult
            // cancels it when the task ends.
            progressDialog = new LoadingDialog(mContext);
            String mode = replace ? "恢复" : "合并";
            progressDialog.setLoadingText("正在努力" + mode + "...");
            progressDialog.setCancelableFlag(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return restoreData((JSONArray[]) params);
        }

        /**
         * 恢复备份数据
         *
         * @return 反馈字符串，提示执行失败原因
         */
        protected String restoreData(JSONArray... params)
        {
            JSONArray datas = params[0];
            // A null or empty row array is reported as a damaged file, and the database is left
            // untouched.
            if(datas == null || datas.length() == 0)
            {
                return "此备份文件已损坏，无法读取";
            }
            System.out.println(datas.toString());
            if(replace) return replace(datas);
            else return merge(datas);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showRestoreResult((String) o);
        }

        /**
         * 显示恢复结果
         */
        protected void showRestoreResult(String message)
        {
            // Runs on the main thread after restoreData; a null or empty message means the restore
            // succeeded.
            progressDialog.cancel();
            if(TextUtils.isEmpty(message))
            {
                String tip = (replace ? "恢复" : "合并") + "成功";
                showShortToast(tip);
                // Set only when the restore returned no error text.
                BackupActivity.this.setResult(Activity.RESULT_OK);
                // Finishing right after success ends this screen, so the caller receives the
                // RESULT_OK set just above.
                BackupActivity.this.finish();
            }
            else
            {
                new ConfirmDialog(mContext, message, null).show();
            }
        }

        /**
         * 合并到当前数据集，跳过内容已存在的便签
         */
        private String merge(JSONArray datas)
        {
            String result;
            try
            {
                List<Note> newNotes = new ArrayList<>();
                // Existing notes are read once, before the loop, and are compared by content text
                // only; the time is ignored.
                List<Note> notes = NoteDbHelper.queryNotes(mContext);
                JSONObject item;
                Note note;
                boolean isEquals;
                for(int i = 0; i < datas.length(); i++)
                {
                    item = datas.optJSONObject(i);
                    note = new Note();
                    note.setContent(item.optString("_content"));
                    note.setTime(item.optLong("_time"));
                    isEquals = false;
                    // Each backup row is checked against every existing note and stops at the
                    // first equal content. Rows are not compared with each other, so two rows with
                    // the same new text are both inserted. With existing "a","b" and backup
                    // "b","c", only "c" is inserted.
                    for(int j = 0; j < notes.size(); j++)
                    {
                        isEquals = note.getContent().equals(notes.get(j).getContent());
                        if(isEquals) break;
                    }
                    if(!isEquals) newNotes.add(note);
                }
                // When every row already exists nothing is inserted, and null is returned, which
                // showRestoreResult treats as success.
                if(newNotes.isEmpty())
                {
                    return null;
                }
                int insert = NoteDbHelper.getLiteOrm(mContext).insert(newNotes);
                // The insert count decides the outcome: a positive count is success, and zero
                // gives "恢复失败".
                if(insert > 0) result = null;
                else result = "恢复失败";
            }
            catch(Exception e)
            {
                e.printStackTrace();
                result = "恢复失败";
            }
            return result;
        }

        /**
         * 清空当前数据并复原
         */
        private String replace(JSONArray datas)
        {
            String result;
            // Existing notes are deleted before the rows are read, in one transaction: any
            // exception or failed insert afterwards rolls the deletion back and yields the
            // failure text.
            SQLiteDatabase db = NoteDbHelper.getLiteOrm(mContext).getWritableDatabase();
            db.beginTransaction();
            try
            {
                NoteDbHelper.getLiteOrm(mContext).deleteAll(Note.class);
                List<Note> notes = new ArrayList<>();
                JSONObject item;
                Note note;
                // Rows become notes the same way as in merge, but without the duplicate check, so
                // a committed restore holds the backup's rows, repeats included.
                int length = datas.length();
                for(int i = 0; i < length; i++)
                {
                    item = datas.optJSONObject(i);
                    note = new Note();
                    note.setContent(item.optString("_content"));
                    note.setTime(item.optLong("_time"));
                    notes.add(note);
                }
                // All rows are inserted in one call; only a count above zero marks the transaction
                // successful before endTransaction.
                int insert = NoteDbHelper.getLiteOrm(mContext).insert(notes);
                if(insert > 0)
                {
                    result = null;
                    db.setTransactionSuccessful();
                }
                else result = "恢复失败";
            }
            catch(Exception e)
            {
                e.printStackTrace();
                result = "恢复失败";
            }
            finally
            {
                db.endTransaction();
            }
            return result;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each task field is handed to cancelTask from the base class; the export and restore
        // fields are still null if those tasks were never started.
        cancelTask(exportTask);
        cancelTask(loadTask);
        cancelTask(restoreTask);
    }
}
