// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DbUtils {
    private DbUtils() {
    }

    /**
     * Renames a table of a SQLiteDatabase or a SupportSQLiteDatabase (as a Room migration gets).
     */
    public static void renameTable(Object db, String oldName, String newName) {
        // Table names are identifiers, which SQL takes no parameters for: they are quoted instead.
        String sql = "ALTER TABLE " + quote(oldName) + " RENAME TO " + quote(newName);
        if (db instanceof SupportSQLiteDatabase) {
            ((SupportSQLiteDatabase) db).execSQL(sql);
        } else if (db instanceof SQLiteDatabase) {
            ((SQLiteDatabase) db).execSQL(sql);
        } else {
            throw new IllegalArgumentException("Not a database: " + db);
        }
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
