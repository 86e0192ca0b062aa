/*
 * Exercises the settings screen through its rows: each test opens it, clicks a row or the title,
 * then checks what follows, which may be a dialog, a toast, a backup file, the clipboard, or a
 * started activity. Export tests seed notes with store first and read them back as a JSON array of
 * objects with _content and _time. The import test feeds a result back to show the screen passes
 * it on and closes.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melleno.donate.DonateDialog;
import com.melleno.note.two.activity.ImportFromFileActivity;
import com.melleno.note.two.activity.ImportFromTextActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void showsTheVersionAndTheTitleClosesTheScreen() throws Exception {
        Activity settings = openSettings();
        assertEquals("v1.0.0", ((TextView) settings.findViewById(R.id.mTvVersion)).getText());
        click(settings, com.melleno.lib.R.id.mLibTvTitle);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void exportToFileWritesTheNotesAfterAConfirm() throws Exception {
        store("第一条\n两行", 1000);
        Activity settings = openSettings();
        click(settings, R.id.mLayoutExportToFile);
        // Nothing is written until the dialog's confirm button is clicked, so the file lookup must
        // come after this click.
        click(dialog(), SURE);

        File[] files = backupFiles();
        assertEquals(1, files.length);
        // The pattern takes an 8-digit and a 6-digit stamp and not exact values, since the name
        // depends on the clock.
        assertTrue(files[0].getName().matches("便签_\\d{8}_\\d{6}\\.nbk"));
        // Decoding as UTF-8 lets the Chinese text and its embedded newline compare equal to what
        // was stored.
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        assertEquals("第一条\n两行", saved.getJSONObject(0).getString("_content"));
        assertEquals(1000, saved.getJSONObject(0).getLong("_time"));
        // The dialog fetched again here is the one shown after the export, reporting the written
        // file's path.
        assertEquals("备份成功，文件保存在：" + files[0].getPath(),
                text(dialog(), com.melleno.lib.R.id.mLibTvContent));
    }

    @Test
    public void exportsOfNoNotesAreRefused() throws Exception {
        Activity settings = openSettings();
        click(settings, R.id.mLayoutExportToFile);
        assertEquals("笔记为空，无法备份", toast());
        click(settings, R.id.mLayoutExportToText);
        assertEquals("笔记为空，无法备份", toast());
        // With no notes, both export rows only toast: no dialog stays open and no file is written.
        assertFalse(dialog().isShowing());
        assertEquals(0, backupFiles().length);
    }

    @Test
    public void exportToTextCopiesTheJsonAndOffersToShareIt() throws Exception {
        store("shared", 2000);
        Activity settings = openSettings();
        click(settings, R.id.mLayoutExportToText);
        // A single note serialises with _content before _time and no spaces, and the clipboard and
        // share text must match this exactly.
        String json = "[{\"_content\":\"shared\",\"_time\":2000}]";
        assertEquals(json, clipboard());
        assertEquals("已复制到剪切板", toast());
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent is not started directly but wrapped in the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(json, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importRowsOpenTheImportScreensAndPassASuccessOn() throws Exception {
        Activity settings = openSettings();
        click(settings, R.id.mLayoutImportFromFile);
        ShadowActivity.IntentForResult fromFile = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ImportFromFileActivity.class.getName(), fromFile.intent.getComponent().getClassName());
        click(settings, R.id.mLayoutImportFromText);
        ShadowActivity.IntentForResult fromText = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ImportFromTextActivity.class.getName(), fromText.intent.getComponent().getClassName());

        // Only the text-import result is returned; RESULT_OK must reach the screen's own result
        // and finish it.
        shadowOf(settings).receiveResult(fromText.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void donateRowOpensTheDonateDialog() throws Exception {
        Activity settings = openSettings();
        click(settings, R.id.mLayoutDonate);
        assertTrue(dialog() instanceof DonateDialog);
        assertTrue(dialog().isShowing());
    }
}
