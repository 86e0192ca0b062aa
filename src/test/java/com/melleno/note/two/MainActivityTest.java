/*
 * Tests the main note screen: loading notes newest first, switching, adding, saving and deleting
 * notes. It also covers storing the edited note when the screen is left, and reloading after
 * settings reports a successful import. Notes are seeded with store and read back with
 * storedContents or NoteDbHelper, while editor and type read and set the editor text. The class
 * runs with Robolectric's native graphics mode.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melleno.note.two.activity.MainActivity;
import com.melleno.note.two.activity.SettingsActivity;
import com.melleno.note.two.db.NoteDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestBase {

    private static String editor(Activity main) {
        return ((EditText) main.findViewById(R.id.mEdtContent)).getText().toString();
    }

    private static void type(Activity main, String text) {
        ((EditText) main.findViewById(R.id.mEdtContent)).setText(text);
    }

    @Test
    public void loadsStoredNotesNewestFirstWithTheFirstInTheEditor() {
        // Stored out of time order, so newest-first order on screen must come from sorting by
        // time.
        store("a1", 1000);
        store("c3", 3000);
        store("b2", 2000);
        MainActivity main = start(MainActivity.class);
        assertEquals(3, rowCount(main));
        assertEquals(Arrays.asList("c3", "b2", "a1"), Arrays.asList(rowText(main, 0, R.id.mTvItem),
                rowText(main, 1, R.id.mTvItem), rowText(main, 2, R.id.mTvItem)));
        assertEquals("c3", editor(main));
    }

    @Test
    public void emptyDatabaseGivesOneBlankNote() {
        MainActivity main = start(MainActivity.class);
        assertEquals(1, rowCount(main));
        // The blank note gets the placeholder title 未命名 and an empty editor.
        assertEquals("未命名", rowText(main, 0, R.id.mTvItem));
        assertEquals("", editor(main));
    }

    @Test
    public void selectingANoteKeepsTheEditedTextAndShowsTheTappedNote() {
        store("old", 1000);
        store("new", 2000);
        MainActivity main = start(MainActivity.class);
        // Tapping another row first saves the edited text into the current note. Save order may
        // reorder notes, so contents are sorted before comparing.
        type(main, "new!");
        tapRow(main, 1);
        assertEquals("old", editor(main));
        assertEquals(Arrays.asList("new!", "old"), sorted(storedContents()));
        ListView list = main.findViewById(R.id.mListView);
        // Each row is a plain TextView; the selected one is drawn bold in the theme color.
        TextView tapped = (TextView) row(list, 1);
        assertTrue(tapped.getPaint().isFakeBoldText());
        assertEquals(app.getColor(R.color.lib_color_theme), tapped.getCurrentTextColor());
        assertFalse(((TextView) row(list, 0)).getPaint().isFakeBoldText());
    }

    @Test
    public void addingANoteNeedsTheUnsavedOneSavedFirst() {
        MainActivity main = start(MainActivity.class);
        // An unsaved blank note blocks adding another one.
        click(main, R.id.mBtnAddItem);
        assertEquals("保存了再添加新的吧！", toast());
        assertEquals(1, rowCount(main));

        type(main, "first");
        click(main, R.id.mBtnSave);
        // Under Robolectric this advances the clock by a second instead of blocking the thread.
        SystemClock.sleep(1000);
        click(main, R.id.mBtnAddItem);
        assertEquals(2, rowCount(main));
        assertEquals("未命名", rowText(main, 0, R.id.mTvItem));
        // Row titles show the first four characters of the content, so first becomes firs.
        assertEquals("firs", rowText(main, 1, R.id.mTvItem));
        assertEquals("", editor(main));
    }

    @Test
    public void savingDropsLeadingNewlinesUpdatesTheTimeAndStoresTheNoteOnce() {
        store("note", 1000);
        MainActivity main = start(MainActivity.class);
        // Leading newlines are dropped and the trailing one is kept. Saving twice still leaves one
        // stored note, and its time moves past 1000.
        type(main, "\n\nhello\nworld\n");
        click(main, R.id.mBtnSave);
        click(main, R.id.mBtnSave);
        assertEquals("已保存", toast());
        assertEquals(Collections.singletonList("hello\nworld\n"), storedContents());
        assertTrue(NoteDbHelper.queryNotes(app).get(0).getTime() > 1000);
    }

    @Test
    public void savingEmptyTextIsRefused() {
        MainActivity main = start(MainActivity.class);
        // Once leading newlines are dropped, the text is empty, so the editor is cleared and
        // nothing is stored.
        type(main, "\n");
        click(main, R.id.mBtnSave);
        assertEquals("空空的不能保存", toast());
        assertEquals("", editor(main));
        assertEquals(0, NoteDbHelper.countNotes(app));
    }

    @Test
    public void deletingTheLastRowAsksThenSelectsItsNeighbour() {
        store("a1", 1000);
        store("b2", 2000);
        store("c3", 3000);
        MainActivity main = start(MainActivity.class);
        // Row 2 holds a1, the oldest note. After deleting it, the neighbour b2 is selected.
        tapRow(main, 2);
        click(main, R.id.mBtnDelete);
        assertEquals("确定删除  \"a1\"  便签？", text(dialog(), com.melleno.lib.R.id.mLibTvContent));
        click(dialog(), SURE);
        assertEquals(Arrays.asList("b2", "c3"), sorted(storedContents()));
        assertEquals(2, rowCount(main));
        assertEquals("b2", editor(main));
    }

    @Test
    public void deletingTheLoneEmptyNoteOnlyClearsTheEditor() {
        MainActivity main = start(MainActivity.class);
        // With only the unsaved blank note, delete shows a toast and no dialog, and the single row
        // stays.
        type(main, "");
        click(main, R.id.mBtnDelete);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("没得删啦！", toast());
        assertEquals(1, rowCount(main));
    }

    @Test
    public void leavingTheScreenStoresTheEditedNoteWithItsTime() {
        store("kept", 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        type(controller.get(), "edited");
        // Leaving the screen saves the editor text into the shown note, which keeps its stored
        // time of 1000 instead of taking a new one.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("edited"), storedContents());
        assertEquals(1000, NoteDbHelper.queryNotes(app).get(0).getTime());
    }

    @Test
    public void leavingBeforeTheNotesAreLoadedStoresNothing() {
        // The held tasks never run, so the notes never load and leaving stores nothing.
        holdTasks();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(0, NoteDbHelper.countNotes(app));
    }

    @Test
    public void settingsButtonOpensSettingsAndASuccessfulImportReloadsTheNotes() {
        MainActivity main = start(MainActivity.class);
        click(main, com.melleno.lib.R.id.mLibIbtMenu1);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings is started for a result with request code 1.
        assertEquals(1, started.requestCode);

        store("imported", 5000);
        java.util.List<Runnable> held = holdTasks();
        // An OK result starts a reload task; tasks are held so the list can be checked before and
        // after delivery.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        held.get(0).run();
        // Until idle, the list still shows the blank note; afterwards impo, the first four
        // characters of imported, leads the list and the note fills the editor.
        assertEquals("未命名", rowText(main, 0, R.id.mTvItem));
        idle();
        assertEquals("impo", rowText(main, 0, R.id.mTvItem));
        assertEquals("imported", editor(main));
    }

    @Test
    public void screenShowsItsTitleBarAndContent() {
        MainActivity main = start(MainActivity.class);
        assertEquals("我的便签", ((TextView) main.findViewById(com.melleno.lib.R.id.mLibTvTitle)).getText());
        assertTrue(shown(main, com.melleno.lib.R.id.mLibLayoutActionBar));
        assertTrue(shown(main, com.melleno.lib.R.id.mLibIbtMenu1));
        // Of the action bar's menu controls, only the first icon is shown; of the state views,
        // only the content view.
        assertFalse(shown(main, com.melleno.lib.R.id.mLibIbtMenu2));
        assertFalse(shown(main, com.melleno.lib.R.id.mLibBtnMenu3));
        assertTrue(shown(main, com.melleno.lib.R.id.mLibLayoutContentUI));
        assertFalse(shown(main, com.melleno.lib.R.id.mLibLayoutLoadingUI));
        assertFalse(shown(main, com.melleno.lib.R.id.mLibLayoutEmptyUI));
        assertFalse(shown(main, com.melleno.lib.R.id.mLibLayoutErrorUI));
    }

    private static java.util.List<String> sorted(java.util.List<String> list) {
        // Sorts in place and returns the same list, for comparing when order is not fixed.
        Collections.sort(list);
        return list;
    }
}
