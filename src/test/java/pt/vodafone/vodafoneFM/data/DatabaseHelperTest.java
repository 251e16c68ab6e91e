/*
 * Checks under Robolectric that the database DatabaseHelper opens has a RubricaItem table that can
 * be counted by FK_RUBRICA_ID: two rows stored under 7 must give a count of 2.
 */
package pt.vodafone.vodafoneFM.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsRubricaItemTableForEpisodesOfOneProgramme() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO RubricaItem (ID, FK_RUBRICA_ID, TITLE) VALUES (?, ?, ?)", new Object[] {1, 7, "Primeiro"});
        db.execSQL("INSERT INTO RubricaItem (ID, FK_RUBRICA_ID, TITLE) VALUES (?, ?, ?)", new Object[] {2, 7, "Segundo"});
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM RubricaItem WHERE FK_RUBRICA_ID = ?", new String[] {"7"});
        // COUNT(*) always returns exactly one row, but a new cursor sits before it, so moveToFirst
        // has to run before getInt(0) can read the count.
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();
    }
}
