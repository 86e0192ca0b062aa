/*
 * Base activity that holds the note backup format and the restore work shared by its subclasses.
 * Notes are stored as a JSON array of objects with "_content" and "_time" keys, which
 * exportNotesToJson writes and RestoreTask reads back. A subclass calls startRestore with a parsed
 * array, either to replace all notes or to merge in new ones. RestoreTask shows a progress dialog,
 * does the database work in the background and hands its error string to showRestoreResult.
 * onDestroy cancels any running restore.
 */
package com.melleno.note.two.activity.backup;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.a.dialog.LoadingDialog;
import com.melleno.note.two.db.NoteDbHelper;
import com.melleno.note.two.loading.LoadingBaseActivity;
import com.melleno.note.two.model.Note;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataRestoreActivity extends LoadingBaseActivity {
	/**
	 * Latest started restore, cancelled in onDestroy.
	 */
	private RestoreTask restoreTask;
	private LoadingDialog restoreProgressDialog;

	/**
	 * Returns the NoteBackup folder under the external storage root, creating it when absent.
	 * Returns null when a plain file has that name, when mkdir fails or when the canonical path
	 * throws.
	 */
	public static String getBackupDir() {
		String cacheDir = null;
		try {
			String canonicalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
			File file = new File(canonicalPath, "/NoteBackup");
			if (file.exists()){
				if (file.isDirectory()){
					cacheDir = file.getAbsolutePath();
				}
			} else if (file.mkdir()){
				cacheDir = file.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cacheDir;
	}

	/**
	 * true replaces all stored notes, false merges; a new task is built on every call because a
	 * task runs only once.
	 */
	protected void startRestore(JSONArray jsonArray, boolean restore) {
		restoreTask = new RestoreTask(restore);
		restoreTask.execute(new JSONArray[]{jsonArray});
	}

	protected void showRestoreResult(boolean restore, String errorMsg) {
		// A null or empty message means success, and that includes a merge that found nothing new
		// to add.
		if (!TextUtils.isEmpty(errorMsg)) {
			new ConfirmDialog(mContext, errorMsg, null).show();
		} else {
			showShortToast((restore ? "恢复" : "合并") + "成功");
		}
	}

	/**
	 * For two notes this yields [{"_content":"a","_time":5},{"_content":"b","_time":9}], and an
	 * empty list gives "[]". org.json's put drops a key whose value is null, so a note with null
	 * content is written without "_content". Returns null only on JSONException.
	 */
	protected String exportNotesToJson(List<Note> notes) {
		JSONArray array;
		String json = null;
		try {
			array = new JSONArray();
			int size = notes.size();
			for (int i = 0; i < size; i++) {
				JSONObject obj = new JSONObject();
				obj.put("_content", notes.get(i).getContent());
				obj.put("_time", notes.get(i).getTime());
				array.put(obj);
			}
			json = array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask(restoreTask);
	}

	private class RestoreTask extends AsyncTask {
		boolean restore;

		RestoreTask(boolean restore) {
			this.restore = restore;
		}

		@Override
		protected void onPreExecute() {
			restoreProgressDialog = new LoadingDialog(mContext);
			restoreProgressDialog.setLoadingText("正在努力" + (restore ? "恢复" : "合并") + "...");
			restoreProgressDialog.setCancelableFlag(false);
			restoreProgressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because startRestore passes a JSONArray[] as the varargs array.
			return restoreNotes((JSONArray[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRestoreFinished((String) result);
		}

		protected String restoreNotes(JSONArray... params) {
			String error = null;
			// Only the first array is used.
			JSONArray array = params[0];
			if (array == null || array.length() == 0) {
				error = "此备份文件已损坏，无法读取";
			} else {
				System.out.println(array.toString());
				if (restore) {
					// Replace mode: every existing note is deleted before the imported ones are
					// built and inserted, in one transaction that an error or a failed insert
					// rolls back, so the current notes are kept.
					SQLiteDatabase db = NoteDbHelper.getLiteOrm(mContext).getWritableDatabase();
					db.beginTransaction();
					try {
						NoteDbHelper.getLiteOrm(mContext).deleteAll(Note.class);
						List<Note> notes = new ArrayList<>();
						int length = array.length();
						for (int i = 0; i < length; i++) {
							// A non-object element yields null here, and the NullPointerException
							// that follows is caught below.
							JSONObject obj = array.optJSONObject(i);
							Note note = new Note();
							note.setContent(obj.optString("_content"));
							// A missing "_time" reads as 0, and a missing "_content" as an empty
							// string.
							note.setTime(obj.optLong("_time"));
							notes.add(note);
						}
						long insert = NoteDbHelper.getLiteOrm(mContext).insert(notes);
						if (insert <= 0) {
							error = "恢复失败";
						} else {
							db.setTransactionSuccessful();
						}
					} catch (Exception e) {
						e.printStackTrace();
						error = "恢复失败";
					} finally {
						db.endTransaction();
					}
				} else {
					try {
						List<Note> insertNotes = new ArrayList<>();
						// Imported content is checked only against notes already stored, not
						// against earlier entries of the same backup, so two equal new entries are
						// both inserted.
						List<Note> allNotes = NoteDbHelper.queryNotes(mContext);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							Note note = new Note();
							note.setContent(obj.optString("_content"));
							note.setTime(obj.optLong("_time"));
							// Skip notes whose content already exists
							boolean contain = false;
							for (int j = 0; j < allNotes.size(); j++) {
								// optString never returns null, so this call cannot throw, but
								// stored notes with null content never match.
								contain = note.getContent().equals(allNotes.get(j).getContent());
								if (contain) {
									break;
								}
							}
							if (!contain) {
								insertNotes.add(note);
							}
						}
						// Nothing new to insert returns null, which showRestoreResult reports as
						// success.
						if (insertNotes.isEmpty()) {
							return null;
						}
						long insert = NoteDbHelper.getLiteOrm(mContext).insert(insertNotes);
						if (insert <= 0) {
							error = "恢复失败";
						}
					} catch (Exception e) {
						e.printStackTrace();
						error = "恢复失败";
					}
				}
			}
			return error;
		}

		protected void onRestoreFinished(String errorMsg) {
			// The dialog must be cancelled before the result is shown.
			restoreProgressDialog.cancel();
			showRestoreResult(restore, errorMsg);
		}
	}
}
