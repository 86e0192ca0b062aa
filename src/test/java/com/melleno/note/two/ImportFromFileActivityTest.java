/*
 * Tests the screen reached from settings that lists backup files and restores, merges, renames or
 * deletes them. The screen scans the backup directory in a background task when it starts, so each
 * test writes its files with backupFile before opening it. Rows are found by title wherever file
 * order is not fixed.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.melleno.note.two.activity.backup.DataRestoreActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class ImportFromFileActivityTest extends AppTestBase {
    /**
     * A backup holding two notes, 甲 at time 1 and 乙 at time 2. Other test classes reuse it.
     */
    static final String TWO = "[{\"_content\":\"甲\",\"_time\":1},{\"_content\":\"乙\",\"_time\":2}]";
    /**
     * Id of the edit box in the library's edit dialog.
     */
    static final int EDIT = com.melleno.lib.R.id.mLibEdtContent;

    private Activity openImport() throws Exception {
        Activity settings = openSettings();
        click(settings, R.id.mLayoutImportFromFile);
        return next(settings);
    }

    @Test
    public void listsReadableBackupsOnly() throws Exception {
        backupFile("便签_1.nbk", TWO);
        // Of these three files only the first is listed: the second is truncated JSON and the
        // third lacks the .nbk extension.
        backupFile("broken.nbk", "[{\"_content\"");
        backupFile("note.txt", TWO);
        Activity screen = openImport();
        assertEquals(1, rowCount(screen));
        assertEquals("便签_1", rowText(screen, 0, R.id.mTvItem));
        // The count shown is the number of notes in the file, here two.
        assertEquals("2 条记录", rowText(screen, 0, R.id.mTvCount));
        assertTrue(shown(screen, com.melleno.lib.R.id.mLibLayoutContentUI));
    }

    @Test
    public void theListChangesOnlyWhenTheScanIsDelivered() throws Exception {
        backupFile("a.nbk", TWO);
        Activity settings = openSettings();
        click(settings, R.id.mLayoutImportFromFile);
        // Holding starts after the click but before the screen is built, so held.get(0) is the
        // scan the new screen submits.
        java.util.List<Runnable> held = holdTasks();
        Activity screen = next(settings);
        held.get(0).run();
        // The scan has run, but its result is not delivered until the main looper idles, so the
        // list is still empty.
        assertEquals(0, rowCount(screen));
        idle();
        assertEquals(1, rowCount(screen));
    }

    @Test
    public void noBackupsShowTheEmptyViewAndNoStorageTheErrorView() throws Exception {
        // With no files written, the list shows its empty view.
        assertTrue(shown(openImport(), com.melleno.lib.R.id.mLibLayoutEmptyUI));

        File dir = new File(DataRestoreActivity.getBackupDir());
        // Deleting the empty directory and creating a plain file at its path makes storage
        // unreadable to the scan, so the error view shows.
        assertTrue(dir.delete() && dir.createNewFile());
        Activity screen = openImport();
        assertTrue(shown(screen, com.melleno.lib.R.id.mLibLayoutErrorUI));
        assertEquals("无法读取手机存储", ((android.widget.TextView)
                screen.findViewById(com.melleno.lib.R.id.mLibTvErrorUIText)).getText());
    }

    @Test
    public void restoreReplacesAllNotesAndClosesWithOk() throws Exception {
        store("旧的", 5);
        backupFile("a.nbk", TWO);
        Activity screen = openImport();
        tapRow(screen, 0);
        // Entry 0 is restore, which asks before clearing the current notes.
        choose(0);
        assertEquals("清空当前数据并恢复该备份？", text(dialog(), com.melleno.lib.R.id.mLibTvContent));
        click(dialog(), SURE);
        assertEquals(Arrays.asList("甲", "乙"), storedContents());
        assertEquals("恢复成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mergeAddsOnlyNotesWithNewContent() throws Exception {
        store("甲", 5);
        backupFile("a.nbk", TWO);
        Activity screen = openImport();
        // 甲 is already stored and is skipped, so only 乙 is added, and the screen closes.
        confirmRowMenu(screen, 1);
        assertEquals(Arrays.asList("甲", "乙"), storedContents());
        assertEquals("合并成功", toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyBackupIsReportedBrokenAndNothingIsCleared() throws Exception {
        store("留着", 5);
        // An array with no notes is reported as a broken file, and the stored note is kept.
        backupFile("empty.nbk", "[]");
        Activity screen = openImport();
        confirmRowMenu(screen, 0);
        assertEquals("此备份文件已损坏，无法读取", text(dialog(), com.melleno.lib.R.id.mLibTvContent));
        assertEquals(Collections.singletonList("留着"), storedContents());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void renameRefusesAnExistingNameThenRenamesTheFile() throws Exception {
        backupFile("a.nbk", TWO);
        backupFile("b.nbk", TWO);
        Activity screen = openImport();
        int row = rowText(screen, 0, R.id.mTvItem).equals("a") ? 0 : 1;
        tapRow(screen, row);
        choose(2);
        Dialog rename = dialog();
        EditText edit = rename.findViewById(EDIT);
        assertEquals("a", edit.getText().toString());
        // The cursor is placed after the name with nothing selected, unlike the backup screen's
        // rename.
        assertEquals(1, edit.getSelectionStart());
        assertEquals(1, edit.getSelectionEnd());
        edit.setText("1234567890abcdef");
        // Input is capped at 12 characters, so of the sixteen typed only the first twelve remain.
        assertEquals("1234567890ab", edit.getText().toString());

        edit.setText("b");
        click(rename, SURE);
        assertEquals("存在同名文件，换个吧", toast());
        assertTrue(rename.isShowing());

        edit.setText("c");
        click(rename, SURE);
        assertEquals("重命名成功", toast());
        assertFalse(rename.isShowing());
        assertEquals("c", rowText(screen, row, R.id.mTvItem));
        assertTrue(new File(DataRestoreActivity.getBackupDir(), "c.nbk").exists());
        // Renaming moves the file, so the old name no longer exists.
        assertFalse(new File(DataRestoreActivity.getBackupDir(), "a.nbk").exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheLastOneLeavesTheEmptyView() throws Exception {
        backupFile("a.nbk", TWO);
        Activity screen = openImport();
        tapRow(screen, 0);
        choose(3);
        // Entry 3 opens a confirm dialog whose confirm button reads 删除.
        assertEquals("删除", text(dialog(), SURE));
        click(dialog(), SURE);
        assertEquals("删除成功", toast());
        assertEquals(0, backupFiles().length);
        assertEquals(0, rowCount(screen));
        assertTrue(shown(screen, com.melleno.lib.R.id.mLibLayoutEmptyUI));
    }
}
