/*
 * Note stored as a row of table_note, with an auto-incremented id, its text and a time in
 * milliseconds. It is also Parcelable so it can travel in an Intent, and the parcel constructor
 * must read id, content and time in the same order that writeToParcel writes them.
 */
package com.melleno.note.two.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("table_note")
public class Note implements Parcelable {
	@Column("_id")
	@PrimaryKey(AssignType.AUTO_INCREMENT)
	private int noteId;
	@Column("_content")
	private String content;
	@Column("_time")
	private long time;

	public Note() {
		// Defaults to creation time; restore overwrites it with the backup value.
		time = System.currentTimeMillis();
	}

	protected Note(Parcel in) {
		noteId = in.readInt();
		content = in.readString();
		time = in.readLong();
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public boolean isSaved() {
		return noteId > 0;
	}

	public boolean isContentEmpty() {
		return TextUtils.isEmpty(content);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(noteId);
		dest.writeString(content);
		dest.writeLong(time);
	}

	public static final Creator<Note> CREATOR = new Creator<Note>() {
		@Override
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	/**
	 * Shows the first line cut to at most four characters: "Groceries\nmilk" becomes "Groc", and
	 * empty or null content gives a fixed placeholder.
	 */
	public String getPreview() {
		if (TextUtils.isEmpty(content)) {
			return "未命名";
		}
		String temp = content;
		if (temp.contains("\n")) {
			temp = temp.substring(0, temp.indexOf("\n"));
		}
		if (temp.length() > 4) {
			temp = temp.substring(0, 4);
		}
		return temp;
	}

	@Override
	public String toString() {
		return "{" +
				"_content='" + content + '\'' +
				", _time=" + time +
				'}';
	}
}
