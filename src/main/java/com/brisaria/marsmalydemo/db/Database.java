/*
 * Wraps the one SQLite database in static methods that each get the open database through db(), so
 * callers never hold a helper. Reads come back as a JSONArray of column-to-value objects, and
 * writes take JSONObject rows, binding every value as text or null. Table names, column names and
 * conditions are concatenated into the SQL, while values go through bound arguments. The tables
 * come from SQLiteTableSchema when the file is first created.
 */
package com.brisaria.marsmalydemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.brisaria.marsmalydemo.app.ApplicateProject;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one SQLite database. A condition is SQL that carries its own WHERE (or is empty, or
 * only an ORDER BY) and is appended as given; values may be bound to its "?" by the args.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "marsmaly.db";
	private static Database instance;

	private final Context context;

	private Database(Context context) {
		// Version 1 is fixed, and onUpgrade runs only when this number rises above the stored
		// version.
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}

	private static synchronized SQLiteDatabase db() {
		Context appContext = ApplicateProject.getAppContext();
		// The helper is rebuilt when the application context differs from the one it was made
		// with.
		if (instance == null || instance.context != appContext) {
			instance = new Database(appContext);
		}
		// getWritableDatabase opens the file on first use and creates the tables through onCreate
		// when the file is new.
		return instance.getWritableDatabase();
	}

	/** Creates every table of SQLiteTableSchema, so they exist before any job reads them. */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// SQLiteOpenHelper runs onCreate inside a transaction, so a failure here leaves no
			// half-made schema.
			JSONObject schema = new SQLiteTableSchema().tableSchema();
			for (Iterator<String> keys = schema.keys(); keys.hasNext();) {
				JSONObject table = schema.getJSONObject(keys.next());
				db.execSQL(table.getString("query"));
				if (table.getBoolean("indexReq")) {
					db.execSQL(indexQuery(table.getString("indexName"), table.getString("tableName"),
							table.getString("indexCols")));
				}
			}
		} catch (JSONException e) {
			// Rethrown unchecked so opening the database fails instead of leaving it without its
			// tables.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String indexQuery(String indexName, String tableName, String indexCols) {
		return "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (" + indexCols + ")";
	}

	public static boolean checkExistingTables(String table) {
		// The table name is bound as an argument; the result is true when any row matches.
		Cursor cursor = db().rawQuery(
				"SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public static JSONArray readRecords(String table, String condition, String... args) {
		// The condition is appended after a space: "WHERE status = ?" with the arg "Pending" runs
		// SELECT * FROM AppsJobs WHERE status = ? with Pending bound.
		return executeRawQuery("SELECT * FROM " + table + " " + condition, args);
	}

	/** Runs any SQL and answers the rows it gives (none for a statement that gives no rows). */
	public static JSONArray executeRawQuery(String sql, String... args) {
		JSONArray rows = new JSONArray();
		// DDL such as CREATE or DROP goes through ddl() and gives no rows; any other SQL is run
		// with rawQuery.
		if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_DDL) {
			ddl(sql);
			return rows;
		}
		Cursor cursor = db().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Integers come back as long, reals as double and NULL as JSON null, so the
					// page sees typed values; other types are read as strings.
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						row.put(cursor.getColumnName(i), JSONObject.NULL);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(cursor.getColumnName(i), cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(cursor.getColumnName(i), cursor.getDouble(i));
						break;
					default:
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				rows.put(row);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	/** Runs DDL in a transaction: only then does Android drop the statements it cached with the old columns. */
	private static void ddl(String sql) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void dropTable(String table) {
		ddl("DROP TABLE IF EXISTS " + table);
	}

	public static void createNewTables(String query, boolean indexRequired, String indexName,
			String tableName, String indexCols) {
		ddl(query);
		if (indexRequired) {
			// The index is created after the DDL transaction has committed the table.
			db().execSQL(indexQuery(indexName, tableName, indexCols));
		}
	}

	public static long getCount(String table, String condition, String... args) {
		SQLiteStatement statement = db().compileStatement("SELECT COUNT(*) FROM " + table + " " + condition);
		// Each arg is bound as text in the order the "?" marks appear.
		statement.bindAllArgsAsStrings(args);
		return statement.simpleQueryForLong();
	}

	/** Inserts every row, or none: answers the last row id, or -1 when a row can't be inserted. */
	public static long insert(String table, JSONArray rows) {
		SQLiteDatabase db = db();
		// Stays -1 when rows is empty, because no insert runs.
		long rowId = -1;
		db.beginTransaction();
		try {
			for (int i = 0; i < rows.length(); i++) {
				// insertOrThrow throws on a constraint violation or an unknown column.
				rowId = db.insertOrThrow(table, null, toValues(rows.getJSONObject(i)));
			}
			db.setTransactionSuccessful();
		} catch (SQLException | JSONException e) {
			// The transaction is not marked successful, so endTransaction rolls back every row
			// this call inserted.
			rowId = -1;
		} finally {
			db.endTransaction();
		}
		return rowId;
	}

	public static int delete(String table, String condition, String... args) {
		SQLiteStatement statement = db().compileStatement("DELETE FROM " + table + " " + condition);
		statement.bindAllArgsAsStrings(args);
		return statement.executeUpdateDelete();
	}

	public static int update(String table, JSONObject values, String condition, String... args) {
		StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
		// SET values are bound first and the condition's args after them, matching the order of
		// the "?" marks: values {status:"Done"} with arg "7" give UPDATE AppsJobs SET status = ?
		// WHERE reqId = ?, bound to Done and 7.
		Object[] bindArgs = new Object[values.length() + args.length];
		int i = 0;
		for (Iterator<String> keys = values.keys(); keys.hasNext(); i++) {
			String column = keys.next();
			// values must have at least one key, or the SET clause is empty and the SQL does not
			// compile.
			sql.append(i == 0 ? "" : ", ").append(column).append(" = ?");
			// JSON null becomes SQL NULL; other values are bound through toString, so numbers are
			// stored as text unless the column's affinity converts them.
			bindArgs[i] = values.opt(column) == JSONObject.NULL ? null : values.opt(column);
		}
		// After the loop, i equals the number of SET columns, which is where the condition's args
		// begin.
		System.arraycopy(args, 0, bindArgs, i, args.length);
		SQLiteStatement statement = db().compileStatement(sql + " " + condition);
		for (int j = 0; j < bindArgs.length; j++) {
			if (bindArgs[j] == null) {
				statement.bindNull(j + 1);
			} else {
				// Bind positions start at 1.
				statement.bindString(j + 1, bindArgs[j].toString());
			}
		}
		return statement.executeUpdateDelete();
	}

	private static ContentValues toValues(JSONObject row) throws JSONException {
		ContentValues values = new ContentValues();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String column = keys.next();
			Object value = row.get(column);
			if (value == JSONObject.NULL) {
				values.putNull(column);
			} else {
				// Every non-null value is stored as its string form, leaving any conversion to the
				// column's affinity.
				values.put(column, value.toString());
			}
		}
		return values;
	}
}
