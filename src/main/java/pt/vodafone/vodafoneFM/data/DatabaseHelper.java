/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creating a RubricaItem table on first
 * use and, when the version rises, dropping and recreating it. getInstance lazily builds one
 * static helper and reuses it on later calls.
 */
package pt.vodafone.vodafoneFM.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Classe que mapeia a informação sobre a base de dados.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private final static String DB_NAME = "McrVodafoneDB";
	/**
	 * Raising this number makes onUpgrade drop RubricaItem, discarding its rows.
	 */
	private final static int DB_VERSION = 1;

	private static DatabaseHelper instance = null;
	
	/**
     * Constructor.
     */
	public DatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context)
	{
		// The synchronized method keeps two threads from each building a helper here.
		if(instance == null)
		{
			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	public void closeDatabase()
	{
		close();
	}

    @Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			if(db.isOpen() == true)
			{
				String query = "CREATE TABLE RubricaItem (ID INTEGER PRIMARY KEY, FK_RUBRICA_ID INTEGER, ITEM_DATE TEXT, TITLE TEXT, SOUND TEXT);";
				db.execSQL(query);
			}
		}
		catch(Exception e)
		{
			Log.d("onCreate", String.valueOf(e.getMessage()));
			// Rethrowing after logging lets the caller see the failure.
			throw e;
		}
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			if(db.isOpen() == true)
			{
				String query = "DROP TABLE IF EXISTS RubricaItem";
				db.execSQL(query);
				
				// Recreating after the drop leaves the same empty schema as a fresh install.
				onCreate(db);
			}
		}
		catch(Exception e)
		{
			Log.d("onUpgrade", String.valueOf(e.getMessage()));
			throw e;
		}
	}
}
