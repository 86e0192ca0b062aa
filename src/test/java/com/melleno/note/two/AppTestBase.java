/*
 * Shared helpers that drive the app's screens under Robolectric and read back what they show.
 * Before each test, resetApp takes the current application, makes background tasks run as soon as
 * they are submitted, and clears two static fields so an earlier test's database handle and toast
 * do not carry over. Most helpers that act on the UI end with idle(), so main-looper work is
 * finished before the next assertion. That work includes a task's delivered result and a dialog
 * being shown. Row helpers build rows through the list's adapter rather than from laid-out
 * children, and the file helpers work in the backup directory that DataRestoreActivity reports.
 */
package com.melleno.note.two;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melleno.a.util.CommonUtils;
import com.melleno.note.two.activity.MainActivity;
import com.melleno.note.two.activity.backup.DataRestoreActivity;
import com.melleno.note.two.db.NoteDbHelper;
import com.melleno.note.two.model.Note;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a person does: screens started as the app starts them, views clicked,
 * dialogs' buttons pressed, results read from the screen, toasts, clipboard, files and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Id of the confirm button shared by the library's dialogs, so click(dialog(), SURE) accepts
     * whichever dialog was shown last.
     */
    protected static final int SURE = com.melleno.lib.R.id.mLibBtnSure;
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // background tasks run at once; their results still wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the app keeps these in statics, which outlive one test's sandbox
        setStatic(NoteDbHelper.class, "liteOrm");
        setStatic(CommonUtils.class, "toast");
    }

    /** Holds background tasks until the test runs them; their results still wait for the main looper. */
    protected static List<Runnable> holdTasks() {
        // Tasks are queued in the order they are submitted, so held.get(0) is the first task
        // started after this call. Running a held task leaves its result posted to the main looper
        // until idle() runs.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so a name inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        // Runs the main looper's messages that are due now, which is where task results and dialog
        // shows are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible. The idle() after
        // it lets work posted during those steps finish.
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that the given one asked for, with its intent. */
    protected static Activity next(Activity from) throws Exception {
        // getNextStartedActivity gives null when nothing was started, so the next line then fails
        // with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is resolved from the intent's component name, so only explicit intents can be
        // followed.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the intent lets the new screen read its extras as it would on a device.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The settings screen, reached from the main screen's settings button. */
    protected Activity openSettings() throws Exception {
        MainActivity main = start(MainActivity.class);
        // The first menu icon in the main screen's action bar opens settings.
        click(main, com.melleno.lib.R.id.mLibIbtMenu1);
        return next(main);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static Dialog dialog() {
        // Idles first so a dialog that a click queued is shown before the latest one is read. The
        // result is null if no dialog has been shown.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Picks a row of the SelectionDialog on screen. */
    protected static void choose(int row) {
        ((android.view.ViewGroup) dialog().findViewById(com.melleno.lib.R.id.mLibLayoutSelection))
                .getChildAt(row).performClick();
        idle();
    }

    /** Taps the first row, picks an entry of its menu and confirms it. */
    protected static void confirmRowMenu(Activity activity, int entry) {
        // Row 0 is tapped to open its menu. The entry index counts menu rows from 0, and the
        // confirm dialog that the entry opens is accepted.
        tapRow(activity, 0);
        choose(entry);
        click(dialog(), SURE);
    }

    protected static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.mListView);
        // The view passed is a fresh one built by the adapter, and both the position and the id
        // arguments are the row position.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    protected static View row(ListView list, int position) {
        // Passing no view to reuse means every call builds a new row from the adapter's current
        // data, even before the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowText(Activity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.mListView);
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    protected static int rowCount(Activity activity) {
        return ((ListView) activity.findViewById(R.id.mListView)).getAdapter().getCount();
    }

    protected static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String toast() {
        // The app's toasts use a custom view, so the text comes from that view's text view. This
        // fails with a NullPointerException if no toast was shown.
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.melleno.lib.R.id.mLibTvToast)).getText().toString();
    }

    protected String clipboard() {
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip.
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Saves straight into the database the app uses, without going through any screen. Tests use
     * the time value to control note order.
     */
    protected Note store(String content, long time) {
        Note note = new Note();
        note.setContent(content);
        note.setTime(time);
        NoteDbHelper.getLiteOrm(app).save(note);
        return note;
    }

    protected List<String> storedContents() {
        List<String> contents = new ArrayList<>();
        // Order is whatever queryNotes returns, which is why some tests sort the list before
        // comparing.
        for (Note note : NoteDbHelper.queryNotes(app)) {
            contents.add(note.getContent());
        }
        return contents;
    }

    protected static File backupFile(String name, String json) throws Exception {
        File file = new File(DataRestoreActivity.getBackupDir(), name);
        // Creates or overwrites the file, writing the JSON as UTF-8 so Chinese content is read
        // back intact.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    protected static File[] backupFiles() {
        // listFiles gives null if the directory does not exist or is not a directory.
        return new File(DataRestoreActivity.getBackupDir()).listFiles();
    }
}
