/*
 * Lazily built singleton open helper: getInstance creates it with the app context, getDatabase
 * returns the writable connection, and when the file is first created, onCreate turns each class
 * in TABLES into one CREATE TABLE statement and a CREATE INDEX per index, built from TableDef.
 */
package ru.lordanix.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.lordanix.App;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.cache.dao.ColumnDef;
import ru.lordanix.cache.dao.TableDef;
import ru.lordanix.model.Attachment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ChatParticipant;
import ru.lordanix.model.User;

/**
 * The app's SQLite database, opened on first use; one connection shared by all threads.
 * Tables are created from the @Table models; foreign keys are not enforced.
 */
public class DB extends SQLiteOpenHelper {
    private static final String NAME = "cache.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing, so existing tables
     * keep their old schema.
     */
    private static final int VERSION = 1;
    private static final Class<?>[] TABLES = {Chat.class, ChatMessage.class, ChatParticipant.class, Attachment.class, User.class,
            AnimationPack.class, Animation.class};

    private static DB instance;

    /**
     * Synchronized so that two threads calling this at the same time still get one helper.
     */
    public static synchronized DB getInstance() {
        if (instance == null) {
            instance = new DB(App.getContext());
        }
        return instance;
    }

    private DB(Context context) {
        super(context, NAME, null, VERSION);
    }

    public SQLiteDatabase getDatabase() {
        // The first call opens the file, and runs onCreate if the file is new.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> clazz : TABLES) {
            TableDef tableDef = TableDef.fromClass(clazz);
            List<String> columns = new ArrayList<>();
            List<String> primaryKeys = new ArrayList<>();
            // First pass collects the key columns, so the second pass knows whether to put PRIMARY
            // KEY on the column itself or add a separate constraint.
            for (ColumnDef cd : tableDef.columns) {
                if (cd.primaryKey) {
                    primaryKeys.add(cd.name);
                }
            }
            for (ColumnDef cd : tableDef.columns) {
                // Code 3 becomes TEXT, codes 1 and 2 become REAL, and every other code becomes
                // INTEGER; a lone key column id of code 5 gives "id INTEGER PRIMARY KEY".
                columns.add(cd.name + (cd.type == 3 ? " TEXT" : cd.type == 1 || cd.type == 2 ? " REAL" : " INTEGER")
                        + (cd.primaryKey && primaryKeys.size() == 1 ? " PRIMARY KEY" : "")
                        + (cd.notNull ? " NOT NULL" : "") + (cd.unique ? " UNIQUE" : ""));
            }
            // With key columns a and b, the list ends with "PRIMARY KEY (a, b)".
            if (primaryKeys.size() > 1) {
                columns.add("PRIMARY KEY (" + TextUtils.join(", ", primaryKeys) + ")");
            }
            db.execSQL("CREATE TABLE " + tableDef.tableName + " (" + TextUtils.join(", ", columns) + ")");
            for (String index : tableDef.indexes) {
                // For table t and column c, this creates the index t_c_idx.
                db.execSQL("CREATE INDEX " + tableDef.tableName + "_" + index + "_idx ON " + tableDef.tableName + " (" + index + ")");
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
