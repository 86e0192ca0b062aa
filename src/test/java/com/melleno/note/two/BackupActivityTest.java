/*
 * Tests the backup screen: making a new backup, and the row menu's restore, merge, rename and
 * delete on existing backup files. Backup files and notes are set up before the screen starts.
 * Each row action is reached by tapping a row, choosing a menu entry by index (0 restore, 1 merge,
 * 2 rename, 3 delete) and confirming.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.melleno.note.two.activity.BackupActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class BackupActivityTest extends AppTestBase {
    /**
     * Id of the library dialogs' cancel button. The success dialog hides it.
     */
    static final int CANCEL = com.melleno.lib.R.id.mLibBtnCancel;

    @Test
    public void newBackupButtonAsksThenWritesAFileAndAddsItsRow() throws Exception {
        // One backup exists before the screen starts, so the list begins with one row and the new
        // backup becomes row 1.
        backupFile("old.nbk", ImportFromFileActivityTest.TWO);
        store("要备份", 3);
        BackupActivity screen = start(BackupActivity.class);
        assertEquals(1, rowCount(screen));
        Button button = screen.findViewById(com.melleno.lib.R.id.mLibBtnMenu3);
        assertEquals("新建备份", button.getText());
        click(screen, com.melleno.lib.R.id.mLibBtnMenu3);
        assertEquals("新建备份", text(dialog(), com.melleno.lib.R.id.mLibTvTitle));
        // Tasks are held from here on, so the backup task can be run by hand and the list checked
        // both before and after its result is delivered.
        java.util.List<Runnable> held = holdTasks();
        click(dialog(), SURE);
        // Running the task writes the file, but its result waits on the main looper, so the row
        // count stays at 1 until idle().
        held.get(0).run();
        assertEquals(1, rowCount(screen));
        idle();

        assertEquals(2, backupFiles().length);
        assertEquals(2, rowCount(screen));
        assertEquals("1 条记录", rowText(screen, 1, R.id.mTvCount));
        // The written file's name is the new row's title plus the .nbk extension.
        File written = new File(BackupActivity.getBackupDirectory(), rowText(screen, 1, R.id.mTvItem) + ".nbk");
        assertTrue(written.exists());
        Dialog result = dialog();
        assertEquals("备份成功，文件保存在：" + written.getPath(), text(result, com.melleno.lib.R.id.mLibTvContent));
        assertEquals(android.view.View.GONE, result.findViewById(CANCEL).getVisibility());
    }

    @Test
    public void restoreReplacesAllNotesAndClosesWithOk() throws Exception {
        store("旧的", 5);
        backupFile("a.nbk", ImportFromFileActivityTest.TWO);
        BackupActivity screen = start(BackupActivity.class);
        confirmRowMenu(screen, 0);
        assertEquals(Arrays.asList("甲", "乙"), storedContents());
        assertEquals("恢复成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRestoreThatFailsKeepsTheCurrentNotes() throws Exception {
        store("旧的", 5);
        // The second element is a number, not a note object, so the restore fails after reading
        // the first note. The old note must still be stored afterwards.
        backupFile("a.nbk", "[{\"_content\":\"甲\",\"_time\":1},5]");
        BackupActivity screen = start(BackupActivity.class);
        confirmRowMenu(screen, 0);
        assertEquals("恢复失败", text(dialog(), com.melleno.lib.R.id.mLibTvContent));
        assertEquals(Arrays.asList("旧的"), storedContents());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void mergeAddsOnlyNotesWithNewContent() throws Exception {
        store("乙", 5);
        backupFile("a.nbk", ImportFromFileActivityTest.TWO);
        BackupActivity screen = start(BackupActivity.class);
        // Merge skips 乙, which is already stored, and adds 甲 after it.
        confirmRowMenu(screen, 1);
        assertEquals(Arrays.asList("乙", "甲"), storedContents());
        assertEquals("合并成功", toast());
    }

    @Test
    public void renameSelectsTheWholeNameAndRefusesAnExistingOne() throws Exception {
        backupFile("ab.nbk", ImportFromFileActivityTest.TWO);
        backupFile("cd.nbk", ImportFromFileActivityTest.TWO);
        BackupActivity screen = start(BackupActivity.class);
        // Directory listing order is not fixed, so the row holding ab is found by its title.
        int row = rowText(screen, 0, R.id.mTvItem).equals("ab") ? 0 : 1;
        tapRow(screen, row);
        choose(2);
        Dialog rename = dialog();
        EditText edit = rename.findViewById(ImportFromFileActivityTest.EDIT);
        assertEquals(0, edit.getSelectionStart());
        // The rename box opens with the whole name selected, from 0 to 2 for ab.
        assertEquals(2, edit.getSelectionEnd());

        edit.setText("cd");
        click(rename, SURE);
        assertEquals("存在同名文件，换个吧", toast());
        // A refused name keeps the rename dialog open for another try.
        assertTrue(rename.isShowing());
        edit.setText("ef");
        click(rename, SURE);
        assertEquals("ef", rowText(screen, row, R.id.mTvItem));
        assertTrue(new File(BackupActivity.getBackupDirectory(), "ef.nbk").exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheLastOneLeavesTheEmptyView() throws Exception {
        backupFile("a.nbk", ImportFromFileActivityTest.TWO);
        BackupActivity screen = start(BackupActivity.class);
        // Deleting the only file leaves the list empty, so the empty view shows.
        confirmRowMenu(screen, 3);
        assertEquals("删除成功", toast());
        assertEquals(0, backupFiles().length);
        assertTrue(shown(screen, com.melleno.lib.R.id.mLibLayoutEmptyUI));
    }
}
