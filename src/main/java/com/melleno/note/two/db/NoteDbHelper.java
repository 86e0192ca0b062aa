/*
 * Lazily opens one shared LiteOrm database named "Note" and runs list and count queries for Note
 * records through it.
 */
package com.melleno.note.two.db;

import android.content.Context;

import com.litesuits.orm.LiteOrm;
import com.melleno.note.two.model.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteDbHelper {
	private static LiteOrm liteOrm;

	public static LiteOrm getLiteOrm(Context context) {
		// Created on the first call only; the context passed to later calls is ignored.
		if (liteOrm == null) {
			liteOrm = LiteOrm.newSingleInstance(context, "Note");
		}
		return liteOrm;
	}

	public static List<Note> queryNotes(Context context) {
		List<Note> notes = getLiteOrm(context).query(Note.class);
		// Callers get an empty list rather than null.
		if (notes == null || notes.isEmpty()) {
			return new ArrayList<Note>();
		}
		return notes;
	}

	public static long countNotes(Context context) {
		return getLiteOrm(context).queryCount(Note.class);
	}
}
