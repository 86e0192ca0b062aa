/*
 * Tests the screen where backup JSON is pasted as text, then restored or merged after a confirm
 * dialog. openImport reaches the screen from settings and fills its edit box before any button is
 * pressed.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

public class ImportFromTextActivityTest extends AppTestBase {

    private Activity openImport(String pasted) throws Exception {
        Activity settings = openSettings();
        click(settings, R.id.mLayoutImportFromText);
        Activity screen = next(settings);
        ((EditText) screen.findViewById(R.id.mEdtContent)).setText(pasted);
        return screen;
    }

    @Test
    public void pastedJsonIsRestoredAfterAConfirm() throws Exception {
        store("旧的", 5);
        // Spaces before and after the array are accepted.
        Activity screen = openImport(" [{\"_content\":\"新的\",\"_time\":7}] ");
        click(screen, R.id.mBtnRecover);
        assertEquals("清空当前数据并恢复该备份？", text(dialog(), com.melleno.lib.R.id.mLibTvContent));
        click(dialog(), SURE);
        assertEquals(Collections.singletonList("新的"), storedContents());
        assertEquals("恢复成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRestoreThatFailsKeepsTheCurrentNotes() throws Exception {
        store("旧的", 5);
        // The trailing number makes the restore fail, and the stored note must survive it.
        Activity screen = openImport("[{\"_content\":\"新的\",\"_time\":7},5]");
        click(screen, R.id.mBtnRecover);
        click(dialog(), SURE);
        assertEquals("恢复失败", text(dialog(), com.melleno.lib.R.id.mLibTvContent));
        assertEquals(Collections.singletonList("旧的"), storedContents());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pastedJsonIsMergedAfterAConfirm() throws Exception {
        store("旧的", 5);
        // Merge skips the note whose content is already stored and adds only 新的.
        Activity screen = openImport("[{\"_content\":\"旧的\",\"_time\":5},{\"_content\":\"新的\",\"_time\":7}]");
        click(screen, R.id.mBtnMerge);
        click(dialog(), SURE);
        assertEquals(Arrays.asList("旧的", "新的"), storedContents());
        assertEquals("合并成功", toast());
    }

    @Test
    public void emptyInputAndTextThatIsNoArrayAreRefused() throws Exception {
        // Blank input is refused with a toast before any dialog is shown.
        Activity screen = openImport("  ");
        click(screen, R.id.mBtnRecover);
        assertEquals("请输入恢复数据！", toast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) screen.findViewById(R.id.mEdtContent)).setText("{\"_content\":\"x\"}");
        // An object instead of an array passes the blank check and the confirm dialog, then is
        // refused with nothing stored.
        click(screen, R.id.mBtnMerge);
        click(dialog(), SURE);
        assertEquals("数据格式错误，请重新核对", toast());
        assertEquals(0, storedContents().size());
        assertFalse(screen.isFinishing());
    }
}
