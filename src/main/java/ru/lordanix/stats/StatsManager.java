/*
 * Process-wide counters for message and file traffic, held in a nine-slot int array and mirrored
 * into a user_stats SQLite table keyed by slot index. The constructor creates and zero-fills the
 * table on first run, marked by a Prefs flag, and otherwise loads the saved values. Each on* event
 * updates the in-memory counters and writes the changed rows back at once. Message and file byte
 * events also add into the running send or receive totals, and the reset date lives in the same
 * array as seconds since the epoch.
 */
package ru.lordanix.stats;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import ru.lordanix.App;
import ru.lordanix.cache.db.DB;
import ru.lordanix.utils.Prefs;

public class StatsManager {

  private static final String TABLE = "user_stats";
  private static final String ID = "id";
  private static final String VALUE = "value";
  /**
   * Slot indices double as row ids in the table; STATS_TOTAL is the slot count, not a slot, and
   * sizes both the array and the seeding loop.
   */
  private static final int STATS_MESSAGE_BYTES_SENT = 0;
  private static final int STATS_MESSAGE_COUNT_SENT = 1;
  private static final int STATS_MESSAGE_BYTES_RECV = 2;
  private static final int STATS_MESSAGE_COUNT_RECV = 3;
  private static final int STATS_FILES_BYTES_SENT = 4;
  private static final int STATS_FILES_BYTES_RECV = 5;
  private static final int STATS_TOTAL_BYTES_SENT = 6;
  private static final int STATS_TOTAL_BYTES_RECV = 7;
  private static final int STATS_RESET_DATE = 8;
  private static final int STATS_TOTAL = 9;
  /**
   * Eager singleton: the constructor and its database work run when the class is first loaded, so
   * App's context and DB must be usable by then.
   */
  private static StatsManager instance = new StatsManager();
  private int[] stats = new int[STATS_TOTAL];

  public static StatsManager getInstance() {
    return instance;
  }

  private StatsManager() {
    SQLiteDatabase db = DB.getInstance().getDatabase();
    // The Prefs flag, not the table itself, decides between seeding and loading; on the seeding
    // path the in-memory array keeps its default zeros.
    if (!Prefs.with(App.getContext()).getBoolean(Prefs.STATS_TABLE, false)) {
      db.execSQL("create table if not exists " + TABLE + '(' + ID + " integer primary key," + VALUE + " integer" + ");");
      for (int i = 0; i < STATS_TOTAL; i++) {
        ContentValues cv = new ContentValues();
        cv.put(ID, i);
        cv.put(VALUE, 0);
        db.insert(TABLE, null, cv);
      }
      // The flag is saved only after all nine rows have been inserted.
      Prefs prefs = Prefs.with(App.getContext(), true);
      prefs.save(Prefs.STATS_TABLE, true);
      prefs.apply();
    } else {
      Cursor c = db.query(TABLE, new String[]{ID, VALUE}, null, null, null, null, null);
      while (c.moveToNext()) {
        // Each row's id picks the slot and its value fills it.
        stats[c.getInt(0)] = c.getInt(1);
      }
      c.close();
    }
  }

  /**
   * Updates the single row whose id equals the slot index with the current in-memory value.
   */
  private void saveStats(int idx) {
    SQLiteDatabase db = DB.getInstance().getDatabase();
    ContentValues cv = new ContentValues();
    cv.put(VALUE, stats[idx]);
    db.update(TABLE, cv, ID + "=" + idx, null);
  }

  /**
   * Adds size to message bytes and to the sent total and bumps the count by one; e.g. two sends of
   * 100 bytes give bytes 200, count 2, total 200.
   */
  public void onMessageSent(int size) {
    stats[STATS_MESSAGE_BYTES_SENT] += size;
    stats[STATS_MESSAGE_COUNT_SENT]++;
    stats[STATS_TOTAL_BYTES_SENT] += size;
    saveStats(STATS_MESSAGE_BYTES_SENT);
    saveStats(STATS_MESSAGE_COUNT_SENT);
    saveStats(STATS_TOTAL_BYTES_SENT);
  }

  public void onMessageReceived(int size) {
    stats[STATS_MESSAGE_BYTES_RECV] += size;
    stats[STATS_MESSAGE_COUNT_RECV]++;
    stats[STATS_TOTAL_BYTES_RECV] += size;
    saveStats(STATS_MESSAGE_BYTES_RECV);
    saveStats(STATS_MESSAGE_COUNT_RECV);
    saveStats(STATS_TOTAL_BYTES_RECV);
  }

  /**
   * Batch form: count messages totalling size bytes; e.g. (3, 900) adds 3 to the count and 900 to
   * both bytes and total.
   */
  public void onMessageReceived(int count, int size) {
    stats[STATS_MESSAGE_BYTES_RECV] += size;
    stats[STATS_MESSAGE_COUNT_RECV] += count;
    stats[STATS_TOTAL_BYTES_RECV] += size;
    saveStats(STATS_MESSAGE_BYTES_RECV);
    saveStats(STATS_MESSAGE_COUNT_RECV);
    saveStats(STATS_TOTAL_BYTES_RECV);
  }

  /**
   * File traffic changes only bytes and totals; there is no file count slot.
   */
  public void onFileSent(int size) {
    stats[STATS_FILES_BYTES_SENT] += size;
    stats[STATS_TOTAL_BYTES_SENT] += size;
    saveStats(STATS_FILES_BYTES_SENT);
    saveStats(STATS_TOTAL_BYTES_SENT);
  }

  public void onFileReceived(int size) {
    stats[STATS_FILES_BYTES_RECV] += size;
    stats[STATS_TOTAL_BYTES_RECV] += size;
    saveStats(STATS_FILES_BYTES_RECV);
    saveStats(STATS_TOTAL_BYTES_RECV);
  }

  /**
   * Zero means never reset; otherwise the stored seconds are widened to long before multiplying by
   * 1000, since the int product would overflow.
   */
  public Date getLastResetDate() {
    return stats[STATS_RESET_DATE] == 0 ?
        null :
        new Date((long) stats[STATS_RESET_DATE] * 1000);
  }

  /**
   * Zeroes every counter, stamps the reset time, then rewrites all nine rows.
   */
  public void resetStatistics() {
    stats = new int[STATS_TOTAL];
    // Seconds rather than milliseconds so the stamp fits an int slot.
    stats[STATS_RESET_DATE] = (int) (new Date().getTime() / 1000);
    for (int i = 0; i < STATS_TOTAL; i++) {
      saveStats(i);
    }
  }

  /**
   * true returns the message count, false the byte sum.
   */
  public int getMessagesSent(boolean count) {
    return stats[count ? STATS_MESSAGE_COUNT_SENT : STATS_MESSAGE_BYTES_SENT];
  }

  public int getMessagesReceived(boolean count) {
    return stats[count ? STATS_MESSAGE_COUNT_RECV : STATS_MESSAGE_BYTES_RECV];
  }

  public int getFilesSent() {
    return stats[STATS_FILES_BYTES_SENT];
  }

  public int getFilesReceived() {
    return stats[STATS_FILES_BYTES_RECV];
  }

  public int getTotalSent() {
    return stats[STATS_TOTAL_BYTES_SENT];
  }

  public int getTotalReceived() {
    return stats[STATS_TOTAL_BYTES_RECV];
  }

  /**
   * Like resetStatistics but leaves the reset date at zero, so getLastResetDate returns null
   * afterwards.
   */
  public void clearAll() {
    stats = new int[STATS_TOTAL];
    for (int i = 0; i < STATS_TOTAL; i++) {
      saveStats(i);
    }
  }
}
