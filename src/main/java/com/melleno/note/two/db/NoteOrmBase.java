/*
 * Declares an empty subclass of MarketUtils that adds no members.
 */
package com.melleno.note.two.db;

import com.melleno.util.MarketUtils;

public class NoteOrmBase extends MarketUtils {

}
