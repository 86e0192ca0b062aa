/*
 * A note editor: a list of notes ordered newest first beside an editor that shows the selected
 * note. LoadNotesTask reads stored notes off the main thread. After that, the notes list,
 * currentNote and the editor are kept in step through refreshList, which re-sorts, reloads the
 * editor text and redraws the rows. Switching notes and leaving the screen write the editor text
 * into currentNote and persist every non-empty note; only the save button updates a note's time.
 * Returning from settings with RESULT_OK reloads everything from the database.
 */
package com.melleno.note.two.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.orm.LiteOrm;
import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.a.util.BaseListAdapter;
import com.melleno.a.util.ViewHolder;
import com.melleno.note.two.R;
import com.melleno.note.two.db.NoteDbHelper;
import com.melleno.note.two.db.NoteOrmBase;
import com.melleno.note.two.loading.LoadingBaseActivity;
import com.melleno.note.two.model.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends LoadingBaseActivity implements View.OnClickListener {

    private EditText editor;
    /**
     * Backs the adapter; after loading it holds at least one note, and every assignment of
     * currentNote takes an element of this list.
     */
    private List<Note> notes = new ArrayList<Note>();
    private Note currentNote;
    private NoteAdapter noteAdapter;
    private LoadNotesTask loadTask;
    private NoteTimeComparator timeComparator = new NoteTimeComparator();

    @Override
    protected void onMenu1Click() {
        super.onMenu1Click();
        // Request code 1 is matched in onActivityResult.
        navigateForResult(SettingsActivity.class, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, the in-memory list is discarded and reloaded from the database behind the
        // loading view.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showLoadingDefault();
            loadTask = new LoadNotesTask();
            loadTask.execute();
        }
    }

    /**
     * Copies the editor text into currentNote with leading newlines removed, so "\n\nabc" becomes
     * "abc", while other leading whitespace stays. Only needUpdateTime moves the note's time,
     * which also changes its sort position.
     */
    private void saveEditorText(boolean needUpdateTime) {
        String content = editor.getText().toString();
        while (content.startsWith("\n")) {
            content = content.replaceFirst("\n", "");
        }
        if (needUpdateTime) {
            currentNote.setTime(System.currentTimeMillis());
        }
        currentNote.setContent(content);
    }

    /**
     * Tapping the current row does nothing. Otherwise the editor text is written back and every
     * non-empty note is saved before switching, so edits survive moving away.
     */
    private void selectNote(int i) {
        if (currentNote != notes.get(i)) {
            saveAllNotes();
            NoteOrmBase.hideKeyboard(editor);
            currentNote = notes.get(i);
            refreshList();
        }
    }

    /**
     * Sorting here moves a note whose time was just set to the top; the adapter compares rows with
     * currentNote to highlight it.
     */
    private void refreshList() {
        Collections.sort(notes, timeComparator);
        editor.setText(currentNote.getContent());
        noteAdapter.notifyDataSetChanged();
        editor.clearFocus();
    }

    /**
     * Adding is refused while any note is unsaved, so at most one unsaved note exists at a time.
     * The new note is appended and selected, and its place after sorting depends on its time.
     */
    private void addNote() {
        int count = notes.size();
        for (int i = 0; i < count; i++) {
            if (!notes.get(i).isSaved()) {
                showShortToast("保存了再添加新的吧！");
                return;
            }
        }
        notes.add(new Note());
        selectNote(notes.size() - 1);
    }

    private void deleteNote() {
        // Deletion is offered unless this is the only note, it was never saved and its stored
        // content is empty; in that case the editor is just cleared.
        if (notes.size() > 1 || currentNote.isSaved() || !currentNote.isContentEmpty()) {
            String title = "确定删除  \"" + currentNote.getPreview() + "\"  便签？";
            new ConfirmDialog(mContext, title, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onSure() {
                    performDelete();
                }

                @Override
                public void onCancel() {
                }
            }).show();
        } else {
            editor.setText("");
            showShortToast("没得删啦！");
        }
    }

    /**
     * An unsaved note is only removed from the list, while a saved one must first be deleted from
     * the database. If the list empties, a blank note is added; the note now at the removed index,
     * or the last one, becomes current. For example, removing index 2 of 3 leaves 2 notes and
     * selects index 1.
     */
    private void performDelete() {
        if (!currentNote.isSaved() || NoteDbHelper.getLiteOrm(mContext).delete(currentNote) >= 1) {
            int position = notes.indexOf(currentNote);
            notes.remove(currentNote);
            if (notes.isEmpty()) {
                notes.add(new Note());
            }
            position = position >= notes.size() ? notes.size() - 1 : position;
            currentNote = notes.get(position);
            refreshList();
        } else {
            showShortToast("删除失败，请重试");
        }
    }

    /**
     * Sets the time first so the saved note sorts to the top, then refuses empty content; a save
     * result below 1 counts as failure.
     */
    private void saveNote() {
        saveEditorText(true);
        if (currentNote.isContentEmpty()) {
            editor.setText("");
            showShortToast("空空的不能保存");
        } else if (NoteDbHelper.getLiteOrm(mContext).save(currentNote) < 1) {
            showShortToast("保存失败");
        } else {
            refreshList();
            showShortToast("已保存");
            NoteOrmBase.hideKeyboard(editor);
        }
    }

    /**
     * Writes the editor into currentNote without touching its time, then saves each note that has
     * content; empty notes are not written, and save results are not checked.
     */
    private void saveAllNotes() {
        saveEditorText(false);
        LiteOrm db = NoteDbHelper.getLiteOrm(mContext);
        for (Note note : notes) {
            if (!note.isContentEmpty()) {
                db.save(note);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnAddItem:
                addNote();
                break;
            case R.id.mBtnDelete:
                deleteNote();
                break;
            case R.id.mBtnSave:
                saveNote();
                break;
        }
    }

    /**
     * Shows each note's preview, with the current note in bold and the theme color.
     */
    private class NoteAdapter extends BaseListAdapter<Note> {

        NoteAdapter(Context context, List<Note> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.main_activity_item, null);
            }
            Note note = getItem(position);
            boolean current = note == currentNote;
            TextView mTvItem = ViewHolder.findView(convertView, R.id.mTvItem);
            mTvItem.setText(note.getPreview());
            mTvItem.getPaint().setFakeBoldText(current);
            mTvItem.setTextColor(ContextCompat.getColor(context,
                    current ? R.color.lib_color_theme : R.color.lib_color_black_1));
            return convertView;
        }
    }

    /**
     * Orders by time descending: larger times come first, and equal times compare as 0.
     */
    private class NoteTimeComparator implements Comparator<Note> {

        @Override
        public int compare(Note o1, Note o2) {
            return o1.getTime() < o2.getTime() ? 1 : (o1.getTime() > o2.getTime() ? -1 : 0);
        }
    }

    private class LoadNotesTask extends AsyncTask<String, Object, String> {
        // Read off the main thread; the adapter's list is changed only in onLoaded.
        private List<Note> stored;

        @Override
        protected String doInBackground(String... args) {
            return loadNotes(args);
        }

        /**
         * Only the query runs here; stored is read in onLoaded on the main thread.
         */
        protected String loadNotes(String... args) {
            stored = NoteDbHelper.queryNotes(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            onLoaded(errorMsg);
        }

        /**
         * Guarantees at least one note so index 0 can be taken.
         */
        protected void onLoaded(String errorMsg) {
            super.onPostExecute(errorMsg);
            notes.clear();
            notes.addAll(stored);
            if (notes.isEmpty()) {
                notes.add(new Note());
            }
            Collections.sort(notes, timeComparator);
            // After sorting, index 0 is the newest note, so a load opens the most recent one.
            currentNote = notes.get(0);
            refreshList();
            showContentLayout();
        }
    }

    /**
     * The adapter is bound before the load starts so that refreshList in onLoaded can notify it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        showLoadingDefault();
        setTitleBar("我的便签", false);
        setMenu1Icon(R.drawable.app_dra_ic_btn_settings);

        editor = findViewChecked(R.id.mEdtContent);
        ListView mListView = findViewChecked(R.id.mListView);
        noteAdapter = new NoteAdapter(mContext, notes);
        mListView.setAdapter(noteAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectNote(position);
            }
        });
        findViewById(R.id.mBtnAddItem).setOnClickListener(this);
        findViewById(R.id.mBtnDelete).setOnClickListener(this);
        findViewById(R.id.mBtnSave).setOnClickListener(this);
        loadTask = new LoadNotesTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Editor text is saved on exit without updating the note's time. While notes are still
        // loading nothing is shown to edit, so nothing is saved.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            saveAllNotes();
        }
        if (loadTask != null) {
            // Cancelling prevents onPostExecute, so a load still running does not touch this
            // destroyed screen.
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
