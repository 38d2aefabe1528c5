/*
 * Wraps one SQLite file in app storage and builds simple insert, update, delete and create
 * statements from field and condition lists the caller fills first. A caller adds name/value pairs
 * with addFieldItem and addConditionParameter, may set conditionExpress, then calls a statement
 * method. That method concatenates the SQL text and binds every value as a string through execSQL,
 * which runs it in its own transaction via execSQLByTransaction. The database handle and the
 * latest cursor are instance fields, reopened lazily when null or closed and released by close.
 * beginTransaction, insertTransaction and submitTransaction queue several inserts and commit them
 * together.
 */
package com.elrifen.app.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 数据库操作类
 *
 */
@SuppressLint("SdCardPath")
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Shared handle for every method here; each one reopens it through openDatabase when it is
	 * null or closed, so it stays usable after close().
	 */
	private SQLiteDatabase database;
	/**
	 * Holds only the most recent cursor from getCursor or tableIsExist, so close() releases only
	 * that one.
	 */
	private Cursor cursor;

	/**
	 * Monitor for execSQLByTransaction; because it is static, batches from all DBHelper instances
	 * in the process run one at a time.
	 */
	public static String Lock = "dblock";

	/**
	 * Same file name for the helper constructor and for openDatabase, which opens the file through
	 * the Context rather than getWritableDatabase.
	 */
	private static String DATABASE_FILENAME = "database.db";

	private Context mContext;

	/**
	 * 查询条件脚本
	 */
	public String conditionExpress = "";
	/**
	 * sql脚本
	 */
	public String sqlCmd = "";
	/**
	 * 插入/修改字段集合
	 */
	private ArrayList<DbKeyItem> alFieldItems = new ArrayList<DbKeyItem>();
	/**
	 * 条件参数集合
	 */
	private ArrayList<DbKeyItem> alConditionParameters = new ArrayList<DbKeyItem>();
	/**
	 * 批处理sql集合
	 */
	private List<String> listSql = new ArrayList<String>();
	/**
	 * 批处理脚本参数集合
	 */
	private List<String[]> listPars = new ArrayList<String[]>();

	/**
	 * 实例化对象
	 *
	 * @param context
	 * @return
	 */
	public static DBHelper getInstance(Context context) {
		// Each call builds a new helper with its own handle and lists; instances share only Lock.
		return new DBHelper(context);
	}

	public DBHelper(Context context) {
		super(context, DATABASE_FILENAME, null, 1);
		this.mContext = context;
	}

	/**
	 * 根据sql脚本执行查询
	 *
	 * @param sql
	 * @return
	 */
	public Cursor getCursor(String sql) {
		// If the database cannot be opened, the method returns whatever the cursor field already
		// held, which may be null.
		if (database == null || !database.isOpen()) {
			database = openDatabase();
		}
		if (database != null) {
			cursor = database.rawQuery(sql, new String[] {});
		}
		return cursor;
	}

	/**
	 * 根据sql脚本执行查询，如果有参数则输入参数
	 *
	 * @param sql
	 * @return
	 */
	public Cursor getCursor(String sql, String[] pars) {
		if (database == null || !database.isOpen()) {
			database = openDatabase();
		}
		if (database != null) {
			// Values in pars bind to the ? markers in order; the caller owns and must close the
			// returned cursor.
			cursor = database.rawQuery(sql, pars);
		}
		return cursor;
	}

	/**
	 * 事务处理sql，如果sql命令有参数，则输入对应参数
	 *
	 * @param listSql
	 *            sql集合
	 * @param listPar
	 *            参数集合
	 */
	public void execSQLByTransaction(List<String> listSql,
			List<String[]> listPar) {
		// An empty batch returns before any database is opened.
		if (listSql.size() == 0)
			return;
		if (database == null || !database.isOpen()) {
			database = openDatabase();
		}
		if (database != null) {
			synchronized (Lock) {
				// The execSQL wrappers and submitTransaction always pass a list, so the branch
				// without bind arguments runs only when a caller passes null directly.
				if (listPar != null) {
					int i = 0;
					database.beginTransaction();
					try {
						for (String sql : listSql) {
							// listPar must hold one parameter array per statement, in the same
							// order. A statement that throws, or has no matching array, ends
							// the batch: none of it commits and the error reaches the caller.
							String[] pars = listPar.get(i);
							database.execSQL(sql, pars);
							i++;
						}
						// Marks the work for commit; endTransaction in finally commits it, or
						// rolls everything back when this line was not reached.
						database.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
						// Logged and rethrown, so callers still see the failure after the rollback
						// in finally.
						throw e;
					} finally {
						database.endTransaction();
					}
				} else {
					database.beginTransaction();
					try {
						for (String sql : listSql) {
							database.execSQL(sql);
						}
						database.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						database.endTransaction();
					}
				}
			}
		}
	}

	/**
	 * 执行sql，如果sql命令有参数，则输入对应参数
	 *
	 * @param sql
	 *            sql语句
	 * @param pars
	 *            参数集合
	 */
	public void execSQL(String sql, String[] pars) {
		// Wraps the single statement and its parameters in one-element lists, so even one
		// statement runs in its own transaction under Lock.
		if (database == null || !database.isOpen()) {
			database = openDatabase();
		}
		if (database != null) {
			List<String> listSql = new ArrayList<String>();
			List<String[]> listPars = new ArrayList<String[]>();
			listSql.add(sql);
			listPars.add(pars);
			execSQLByTransaction(listSql, listPars);
		}
	}

	/**
	 * 执行无参数的sql脚本
	 *
	 * @param sql
	 *            sql语句
	 */
	public void execSQL(String sql) {
		if (database == null || !database.isOpen()) {
			database = openDatabase();
		}
		if (database != null) {
			List<String> listSql = new ArrayList<String>();
			List<String[]> listPars = new ArrayList<String[]>();
			listSql.add(sql);
			// An empty array rather than null keeps the call on the parameterised branch with
			// nothing bound.
			listPars.add(new String[] {});
			execSQLByTransaction(listSql, listPars);
		}
	}

	/**
	 * 获取游标指定列名的值
	 *
	 * @param cursor
	 *            游标
	 * @param columnName
	 *            字段名
	 * @return
	 */
	public String getString(Cursor cursor, String columnName) {
		// Looks the column up by its lowercased name, the form createTable and addColumn give new
		// columns; a missing column or SQL NULL yields "".
		String tmpColumnName = columnName.toLowerCase(Locale.getDefault());
		String columnValue = "";
		int idx = cursor.getColumnIndex(tmpColumnName);
		if (idx >= 0) {
			columnValue = cursor.getString(idx);
		}
		return columnValue == null ? "" : columnValue;
	}

	/**
	 * 获取游标指定列名的值
	 *
	 * @param cursor
	 *            游标
	 * @param columnName
	 *            字段名
	 * @return
	 */
	public int getInt(Cursor cursor, String columnName) {
		String tmpColumnName = columnName.toLowerCase(Locale.getDefault());
		String columnValue = "0";
		int idx = cursor.getColumnIndex(tmpColumnName);
		if (idx >= 0) {
			columnValue = cursor.getString(idx);
		}
		// A missing, NULL or empty value becomes 0, and a trailing ".0" or ".00" is stripped
		// first, so "12.00" gives 12 and "7.0" gives 7; "3.5" still fails with
		// NumberFormatException.
		return Integer.valueOf((TextUtils.isEmpty(columnValue) ? "0"
				: columnValue).replaceAll("\\.00?$", ""));
	}

	/**
	 * 获取游标指定列名的值
	 *
	 * @param cursor
	 *            游标
	 * @param columnName
	 *            字段名
	 * @return
	 */
	public float getFloat(Cursor cursor, String columnName) {
		String tmpColumnName = columnName.toLowerCase(Locale.getDefault());
		String columnValue = "0";
		int idx = cursor.getColumnIndex(tmpColumnName);
		if (idx >= 0) {
			columnValue = cursor.getString(idx);
		}
		// A missing, NULL or empty value becomes 0; other non-numeric text throws
		// NumberFormatException.
		return Float
				.valueOf(TextUtils.isEmpty(columnValue) ? "0" : columnValue);
	}

	/**
	 * 获取游标指定列名的值
	 *
	 * @param cursor
	 *            游标
	 * @param columnName
	 *            字段名
	 * @return
	 */
	public double getDouble(Cursor cursor, String columnName) {
		String tmpColumnName = columnName.toLowerCase(Locale.getDefault());
		String columnValue = "0";
		int idx = cursor.getColumnIndex(tmpColumnName);
		if (idx >= 0) {
			columnValue = cursor.getString(idx);
		}
		// Same defaults as getFloat: missing, NULL or empty gives 0.0.
		return Double
				.valueOf(TextUtils.isEmpty(columnValue) ? "0" : columnValue);
	}

	/**
	 * 获取可读写的数据库类
	 *
	 * @return
	 */
	public SQLiteDatabase openDatabase() {
		// Creates the file when absent; an SQLiteException or IllegalStateException is logged and
		// null returned, which every caller checks before use.
		try {
			return mContext.openOrCreateDatabase(DATABASE_FILENAME,
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 关闭连接
	 */
	@Override
	public void close() {
		// Cursor and database are closed in separate try blocks so a failure on one still lets the
		// other close; nulling the fields makes the next call reopen.
		try {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} catch (SQLiteException e) {
		} catch (IllegalStateException e) {
		}
		try {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		} catch (SQLiteException e) {
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * 添加修改/插入字段
	 *
	 * @param fieldName
	 *            字段名
	 * @param fieldValue
	 *            字段值
	 */
	public void addFieldItem(String fieldName, Object fieldValue) {
		// A repeated name only logs a stack trace; the item is still appended, so the name then
		// appears twice in generated SQL.
		for (int i = 0; i < alFieldItems.size(); i++) {
			if (alFieldItems.get(i).fieldName.equals(fieldName)) {
				try {
					throw new Exception(fieldName + "不能重复赋值!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		alFieldItems.add(new DbKeyItem(fieldName, fieldValue));
	}

	/**
	 * 添加条件参数
	 *
	 * @param fieldName
	 *            字段名
	 * @param fieldValue
	 *            字段值
	 */
	public void addConditionParameter(String fieldName, Object fieldValue) {
		// As with field items, a duplicate condition name is logged and still appended.
		for (int i = 0; i < alConditionParameters.size(); i++) {
			if (alConditionParameters.get(i).fieldName.equals(fieldName)) {
				try {
					throw new Exception("条件参数名\"" + fieldName + "\"不能重复赋值!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		alConditionParameters.add(new DbKeyItem(fieldName, fieldValue));
	}

	/**
	 * 重置数据库操作对象
	 */
	public void reset() {
		// Field and condition lists otherwise persist across insert, update and delete calls; the
		// queued batch lists are not touched here.
		alFieldItems.clear();
		alConditionParameters.clear();
		conditionExpress = "";
		sqlCmd = "";
	}

	/**
	 * 事务插入，根据目前的字段对象
	 *
	 * @param tableName
	 *            表名
	 */
	public void insertTransaction(String tableName) {
		// Builds the same statement as insert but queues it for submitTransaction. With fields
		// name and age on table t: "insert into t(name,age)values(?,?)". At least one field item
		// is needed, since the trim removes the last character assuming it is a comma.
		ArrayList<String> listParameters = new ArrayList<String>();
		String headerCommand = "insert into " + tableName + "(";
		String tailCommand = "values(";
		for (DbKeyItem item : alFieldItems) {
			headerCommand += item.fieldName + ",";
			tailCommand += "?,";
			listParameters.add(item.fieldValue);
		}
		String command = headerCommand.substring(0, headerCommand.length() - 1) + ")"
				+ tailCommand.substring(0, tailCommand.length() - 1) + ")";
		listSql.add(command);
		listPars.add(listParameters.toArray(new String[listParameters.size()]));
	}

	/**
	 * 开始事务处理
	 */
	public void beginTransaction() {
		// Only clears the queue; no database transaction starts until submitTransaction.
		listSql.clear();
		listPars.clear();
	}

	/**
	 * 全部事务insertTransaction提交完成后，提交事务
	 */
	public void submitTransaction() {
		// The whole queue commits or rolls back as one; it is not cleared afterwards, so a second
		// submit without beginTransaction runs the same statements again.
		if (listSql.size() > 0) {
			execSQLByTransaction(listSql, listPars);
		}
	}

	/**
	 * 数据库插入，根据目前的字段对象和条件对象
	 *
	 * @param tableName
	 *            表名
	 */
	public void insert(String tableName) {
		// Same SQL shape as insertTransaction, executed immediately in its own transaction.
		ArrayList<String> listParameters = new ArrayList<String>();
		String headerCommand = "insert into " + tableName + "(";
		String tailCommand = "values(";
		for (DbKeyItem item : alFieldItems) {
			headerCommand += item.fieldName + ",";
			tailCommand += "?,";
			listParameters.add(item.fieldValue);
		}
		execSQL(headerCommand.substring(0, headerCommand.length() - 1) + ")"
				+ tailCommand.substring(0, tailCommand.length() - 1) + ")",
				listParameters
						.toArray(new String[listParameters.size()]));
	}

	/**
	 * 数据库删除，根据目前的条件对象
	 *
	 * @param tableName
	 *            表名
	 */
	public void delete(String tableName) {
		ArrayList<String> listParameters = new ArrayList<String>();
		String headerCommand = "delete from " + tableName;
		// conditionExpress is appended when it is set or a condition parameter exists. With
		// neither, every row in the table is deleted.
		if (alConditionParameters.size() > 0 || !TextUtils.isEmpty(conditionExpress)) {
			headerCommand += " where " + conditionExpress;
		}
		for (DbKeyItem item : alConditionParameters) {
			listParameters.add(item.fieldValue);
		}
		// Condition values bind in the order added to the ? markers in conditionExpress: with
		// "id=?" and id 5 on table t this runs "delete from t where id=?" with ["5"].
		if (alConditionParameters.size() > 0) {
			execSQL(headerCommand, listParameters
					.toArray(new String[listParameters.size()]));
		} else {
			execSQL(headerCommand);
		}
	}

	/**
	 * 数据库修改，根据目前的字段对象和条件对象
	 *
	 * @param tableName
	 *            表名
	 */
	public void update(String tableName) {
		ArrayList<String> listParameters = new ArrayList<String>();
		// With fields name, age and condition "id=?", builds "update t set  name=?, age=? where
		// id=?" with parameters [name, age, id]; field values precede condition values, matching
		// marker order.
		String headerCommand = "update " + tableName + " set ";
		for (DbKeyItem item : alFieldItems) {
			headerCommand += " " + item.fieldName + "=?,";
			listParameters.add(item.fieldValue);
		}
		String tailCommand = headerCommand.substring(0,
				headerCommand.length() - 1);
		// The same rule as delete: with neither a condition nor conditionExpress, every row is
		// updated.
		if (alConditionParameters.size() > 0 || !TextUtils.isEmpty(conditionExpress)) {
			tailCommand += " where " + conditionExpress;
		}
		for (DbKeyItem item : alConditionParameters) {
			listParameters.add(item.fieldValue);
		}
		if (listParameters.size() > 0) {
			execSQL(tailCommand, listParameters
					.toArray(new String[listParameters.size()]));
		} else {
			execSQL(tailCommand);
		}
	}

	/**
	 * 创建表，根据目前的字段对象
	 *
	 * @param tableName
	 *            表名
	 */
	public void createTable(String tableName) {
		// Skipped when a table or view of that name exists. Each field value is read as a type:
		// "int" gives INTEGER, "float" gives FLOAT, anything else TEXT; names are lowercased and
		// every column uses NOCASE collation.
		if (!tableIsExist(tableName)) {
			String headerCommand = "CREATE TABLE "
					+ "IF NOT EXISTS " + tableName + "(";
			for (DbKeyItem item : alFieldItems) {
				String fieldName = item.fieldName.toLowerCase(Locale
						.getDefault());
				if (item.fieldValue.equals("int")) {
					headerCommand += fieldName + " INTEGER COLLATE NOCASE";
				} else if (item.fieldValue.equals("float")) {
					headerCommand += fieldName + " FLOAT COLLATE NOCASE";
				} else {
					headerCommand += fieldName + " TEXT COLLATE NOCASE";
				}
				headerCommand += ",";
			}
			execSQL(headerCommand.substring(0, headerCommand.length() - 1) + ")");
		}
	}

	/**
	 * 检查表字段是否存在
	 *
	 * @param tableName
	 *            表名
	 * @param columnName
	 *            字段名
	 * @return 存在与否
	 */
	public boolean checkColumn(String tableName, String columnName) {
		boolean result = false;
		Cursor tmpCursor = null;
		try {
			// "where 1=0" returns no rows but still carries the column names; any error, such as a
			// missing table, leaves the result false.
			tmpCursor = getCursor("SELECT * FROM " + tableName
					+ " where 1=0");
			if (tmpCursor != null) {
				int columnIndex = tmpCursor.getColumnIndex(columnName);
				if (columnIndex != -1) {
					result = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (tmpCursor != null && !tmpCursor.isClosed()) {
				tmpCursor.close();
			}
		}
		return result;
	}

	/**
	 * 数据库已有的表添加字段
	 *
	 * @param tableName
	 *            表名
	 * @param fieldName
	 *            字段名
	 * @param fieldType
	 *            字段类型
	 */
	public void addColumn(String tableName, String fieldName, String fieldType) {
		// Uses the same type mapping as createTable; a failing ALTER TABLE is swallowed.
		if (!checkColumn(tableName, fieldName)) {
			try {
				String typeName = "TEXT";
				fieldName = fieldName.toLowerCase(Locale.getDefault());
				if (fieldType.equals("int")) {
					typeName = "INTEGER";
				} else if (fieldType.equals("float")) {
					typeName = "FLOAT";
				}
				execSQL(" ALTER TABLE " + tableName + " ADD COLUMN "
						+ fieldName + " " + typeName + "  NULL COLLATE NOCASE");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 检验指定表是否存在
	 *
	 * @param tableName
	 *            表名
	 */
	public boolean tableIsExist(String tableName) {
		boolean result = false;
		if (tableName == null) {
			return false;
		}
		try {
			// Counts schema rows of type table or view with the trimmed name; any error leaves the
			// result false.
			cursor = getCursor("select count(*) as c from Sqlite_master  where type in('table','view') and name =? ",
					new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Empty: tables are built at runtime by createTable and addColumn.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Empty: version 1 is fixed in the constructor.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Name/value pair in which the value is kept as text, so every bound parameter is a string.
	 */
	public class DbKeyItem {
		/**
		 * 字段名
		 */
		public String fieldName;
		/**
		 * 字段值
		 */
		public String fieldValue;

		public DbKeyItem(String fieldName, Object fieldValue) {
			this.fieldName = fieldName;
			// Null becomes "", anything else its toString(): 5 gives "5", 1.5f gives "1.5".
			if (fieldValue == null) {
				this.fieldValue = "";
			} else {
				this.fieldValue = fieldValue.toString();
			}
		}
	}

}
