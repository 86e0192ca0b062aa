// Stand-in for LiteOrm, which no registry here serves: only what this app calls.
package com.litesuits.orm.db.enums;

/** How a primary key gets its value. */
public enum AssignType {
    /** The database assigns the next integer on insert. */
    AUTO_INCREMENT
}
