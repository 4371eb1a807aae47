/*
 * Wraps one SQLiteDatabase handle behind calls that take SQL text and JSON values. openDatabase
 * checks the name and opens the file. The execute methods compile SQL, bind placeholders from
 * JSONArray values and return a JSON string with result and exception_msg keys. The boolean
 * methods insert, update and delete rows from JSON objects. The handle, the transaction flag and
 * the last opened name are static, so every instance works on the same database. A database must
 * be opened before anything else; transactions go beginTransaction, then setTransactionSuccessful
 * or commitTransaction, or rollbackTransaction, which ends the transaction and reopens the file.
 */
package com.galvetia.bizmob.core.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteInterface {

    /**
     * Created when the class loads; getInstance hands it out, but all state below is static, so a
     * separately constructed SqliteInterface shares the same handle and flags.
     */
    private static SqliteInterface instance = new SqliteInterface();
    /**
     * Base folder put in front of every database name that does not contain "sdcard". It is also
     * the root that such names must resolve inside.
     */
    private static String packageName = BMCLocalFileProvider.URI_PREFIX;
    private static String defaultDbName = "bizMOB";
    /**
     * Name passed to the last successful path check in openDatabase; rollbackTransaction reopens
     * from it using the same sdcard-or-packageName rule.
     */
    private static String lastDbName = "bizMOB";
    /**
     * Null means no database is open. closeDatabase resets it to null, and the JSON execute
     * methods report MSGERR1 when they see null.
     */
    private static SQLiteDatabase sqliteDb = null;
    /**
     * Set by beginTransaction and cleared by commitTransaction, endTransaction and
     * rollbackTransaction; openDatabase refuses to switch files while it is set.
     */
    private static boolean btransaction = false;
    /**
     * Single worker thread, so tasks submitted to it run one at a time in submission order; handed
     * out by getCurrentThread.
     */
    private static Executor currentThread = Executors.newSingleThreadExecutor();

    private static String TAG = "SqliteInterface";

    /**
     * Text placed in exception_msg when a JSON-returning method finds no open database.
     */
    public final String MSGERR1;

    public SqliteInterface() {
        MSGERR1 = "Database open required.";
    }

    /**
     * Returns the shared object; since the fields are static, any instance gives the same results.
     */
    public static SqliteInterface getInstance(){
        if (instance == null) {
            instance = new SqliteInterface();
        }
        return instance;
    }

    /**
     * 트렌젝셔션 시작
     * @return 성공여부
     */
    public boolean beginTransaction() {
        if (sqliteDb == null) {
            Logger.i(TAG, "beginTransaction sqliteDb==null");
            return false;
        }
        try {
            // Calling begin again while the flag is set first ends the earlier transaction. Its
            // changes are kept only if setTransactionSuccessful was called on it; otherwise they
            // are rolled back before the new transaction starts.
            if (btransaction) {
                Logger.i(TAG, "already started!!");
                sqliteDb.endTransaction();
            }
            btransaction = true;
            sqliteDb.beginTransaction();
            Logger.i(TAG, "beginTransaction!!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 데이터베이스를 닫음
     * @return 성공여부
     */
    public boolean closeDatabase() {
        if (sqliteDb == null) {
            Logger.i(TAG, "already closed!!");
            return true;
        }
        // Nulling the field after close lets later calls detect the closed state, and a second
        // closeDatabase returns true without touching the handle.
        sqliteDb.close();
        sqliteDb = null;
        Logger.i(TAG, "closeDatabase!!");
        return true;
    }

    /**
     * 트렌젝셔션 종료 commit
     * @return 성공여부
     */
    public boolean commitTransaction() {

        if (sqliteDb == null) {
            Logger.i(TAG, "commit sqliteDb == null");
            return false;
        }
        // A cleared flag is only logged; the commit is still attempted.
        if (!btransaction) {
            Logger.i(TAG, "commit  btransaction == false");
        }

        // Tracks whether endTransaction succeeded. If marking success throws, for example with no
        // transaction in progress, the catch returns false, yet the finally block still ends the
        // transaction and clears the flag first.
        boolean ended = true;
        try {
            sqliteDb.setTransactionSuccessful();
            Logger.i(TAG, "commit");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                sqliteDb.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                ended = false;
            }
            btransaction = false;
        }
        return ended;
    }

    /**
     * 데이터 삭제
     * @return 성공여부
     */
    public boolean delete(String tableName, String where, JSONArray bindingValues) {
        try {
            // Where-arguments are turned into strings: String as is, Integer and Boolean through
            // String.valueOf, so true becomes "true". Any other type, such as Long, Double or a
            // JSON null, leaves that slot null in the array.
            String[] values = new String[bindingValues.length()];
            for (int i = 0; i < bindingValues.length(); i++) {
                if (bindingValues.get(i) instanceof String) {
                    values[i] = bindingValues.getString(i);
                } else if (bindingValues.get(i) instanceof Integer) {
                    values[i] = String.valueOf(bindingValues.getInt(i));
                } else if (bindingValues.get(i) instanceof Boolean) {
                    values[i] = String.valueOf(bindingValues.getBoolean(i));
                }
            }
            // The number of deleted rows returned here is dropped; callers only learn success or
            // failure, and a null bindingValues fails early with false.
            sqliteDb.delete(tableName, where, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 트랜젝션을 종료
     * @return 성공여부
     */
    public boolean endTransaction() {
        if (sqliteDb == null) {
            Logger.i(TAG, "endTransaction sqliteDb==null");
            return false;
        }
        Logger.i(TAG, "endTransaction");
        // The flag is cleared before endTransaction, so it is already false if that call throws.
        // Android commits here if setTransactionSuccessful was called on this transaction,
        // otherwise it rolls back.
        btransaction = false;
        sqliteDb.endTransaction();
        return true;
    }

    /**
     * sql 구문을 batch로 실행[insert]
     *
     * @return 결과 JSON 문자열 (result, exception_msg, affected_number)
     */
    public String executeBatchInsert(String sql, JSONArray bindingValues) {
        int rowCount = 0;
        if (Def.LOG_LEVEL < 3) {
            Logger.i(TAG, "executeBatchSql:" + sql + "   " + bindingValues);
        }

        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        try {
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
            sqlCallResult.put("affected_number", "");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            Logger.i(TAG, "executeSelect need to open db!!");
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // bindingValues holds one inner array per execution, and element j of an inner array binds
        // placeholder j + 1. For [["a",1],["b",null]] the statement runs twice: "a" and 1 first,
        // then "b" and NULL.
        rowCount = bindingValues != null ? bindingValues.length() : 0;

        if (rowCount < 1) {
            Logger.i(TAG, "rowCount is 0!!");
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", "binding values is 0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 실행
        SQLiteStatement statement = null;
        int affectedRow = 0;
        try {

            // The statement is compiled once and reused for each row. Bindings are not cleared
            // between rows, so a row shorter than the one before keeps the earlier values in its
            // trailing placeholders.
            statement = sqliteDb.compileStatement(sql);

            for (int i = 0; i < rowCount; i++) {
                JSONArray bindArray = bindingValues.getJSONArray(i);
                int colCount = bindArray.length();

                for (int j = 0; j < colCount; j++) {
                    if (bindArray.get(j) instanceof String) {
                        statement.bindString(j+1, bindArray.getString(j));
                    } else {
                        // JSONObject.NULL equals null, so a JSON null binds SQL NULL. A Double or
                        // Float binds as a real; anything else that is neither a string nor null
                        // goes through getLong, and a Boolean throws, which fails the whole batch.
                        if (bindArray.get(j).equals(null)) {
                            statement.bindNull(j+1);
                        } else if (bindArray.get(j) instanceof Double
                                || bindArray.get(j) instanceof Float) {
                            statement.bindDouble(j + 1, bindArray.getDouble(j));
                        } else {
                            statement.bindLong(j + 1, bindArray.getLong(j));
                        }
                    }
                }
                statement.execute();
                // Counts only rows whose execute returned. With three rows where the third fails,
                // affected_number is 2 and result is false; the first two stay written unless an
                // enclosing transaction is rolled back.
                affectedRow++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                // getMessage gives only the exception's message text, without its class name.
                sqlCallResult.put("exception_msg", e.getMessage());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                // Replaces the empty placeholder with the counter on both success and failure.
                sqlCallResult.put("affected_number", affectedRow);
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return sqlCallResult.toString();
    }

    /**
     * sql 구문을 batch로 실행[insert,update,deleted]
     *
     * @return 결과 JSON 문자열 (result, exception_msg)
     */
    public String executeBatchSql(String sql, JSONArray bindingValues) {
        int rowCount = 0;

        if (Def.LOG_LEVEL < 3) {
            Logger.i(TAG, "executeBatchSql:" + sql + "   " + bindingValues);
        }
        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        try {
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            Logger.i(TAG, "executeSelect need to open db!!");
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        rowCount = bindingValues != null ? bindingValues.length() : 0;

        // With no rows the method returns at once: result is false and exception_msg keeps its
        // empty value.
        if (rowCount < 1) {
            Logger.i(TAG, "rowCount is 0!!");
            try {
                sqlCallResult.put("result", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sqlCallResult.toString();
        }

        // 실행
        SQLiteStatement statement = null;
        try {

            statement = sqliteDb.compileStatement(sql);

            // Same row-per-element layout as executeBatchInsert, without counting rows; values
            // that are neither strings nor null bind as a real (Double, Float) or through getLong.
            for (int i = 0; i < rowCount; i++) {
                JSONArray bindArray = bindingValues.getJSONArray(i);
                int colCount = bindArray.length();

                for (int j = 0; j < colCount; j++) {
                    if (bindArray.get(j) instanceof String) {
                        statement.bindString(j+1, bindArray.getString(j));
                    } else {
                        if (bindArray.get(j).equals(null)) {
                            statement.bindNull(j+1);
                        } else if (bindArray.get(j) instanceof Double
                                || bindArray.get(j) instanceof Float) {
                            statement.bindDouble(j + 1, bindArray.getDouble(j));
                        } else {
                            statement.bindLong(j + 1, bindArray.getLong(j));
                        }
                    }
                }
                statement.execute();
            }
            // Reached only when every row executed; any failure jumps to the catch, and rows
            // already run are not undone here.
            sqlCallResult.put("result", true);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e.getMessage());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return sqlCallResult.toString();
    }

    /**
     * sql 구문을 실행[insert]
     *
     * @return 결과 JSON 문자열 (result, exception_msg, affected_number)
     */
    public String executeInsert(String sql, JSONArray bindingValues) {

        if (Def.LOG_LEVEL < 3) {
            Logger.i(TAG, "executeSql:" + sql + "   " + bindingValues);
        }

        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        try {
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
            sqlCallResult.put("affected_number", "");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            Logger.i(TAG, "executeSelect need to open db!!");
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Here bindingValues is a single row, not a list of rows; a null array binds nothing and
        // runs the SQL as written.
        int rowCount = bindingValues != null ? bindingValues.length() : 0;

        SQLiteStatement statement = null;
        boolean executed = false;
        try {

            statement = sqliteDb.compileStatement(sql);
            for (int i = 0; i < rowCount; i++) {
                // Here bindingValues is one flat row, and element i binds placeholder i + 1, with
                // the same string, null, real and getLong rules as executeBatchSql.
                if (bindingValues.get(i) instanceof String) {
                    statement.bindString(i + 1, bindingValues.getString(i));
                } else {
                    if (bindingValues.get(i).equals(null)) {
                        statement.bindNull(i + 1);
                    } else if (bindingValues.get(i) instanceof Double
                            || bindingValues.get(i) instanceof Float) {
                        statement.bindDouble(i + 1, bindingValues.getDouble(i));
                    } else {
                        statement.bindLong(i + 1, bindingValues.getLong(i));
                    }
                }
            }

            statement.execute();
            sqlCallResult.put("result", true);
            // The flag reflects that execute completed, not how many rows changed. An INSERT OR
            // IGNORE that skips its row still reports 1.
            executed = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                // toString includes the exception class name, unlike the getMessage text used by
                // the batch methods.
                sqlCallResult.put("exception_msg", e.toString());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            // 성공 시 1건, 실패 시 0건
            try {
                sqlCallResult.put("affected_number", executed ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (statement != null) {
                statement.close();
            }
        }
        return sqlCallResult.toString();
    }

    /**
     * select 구문을 실행
     *
     * @return 결과 JSON 문자열 (result, exception_msg, result_set)
     */
    public String executeSelect(String sql) {
        Logger.i(TAG, "executeSelect:" + sql);

        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        JSONObject sqlCallResultSet = new JSONObject();
        JSONArray sqlselectedRows = new JSONArray();

        try {
            // rows is attached before it is filled; later puts still appear in the output because
            // result_set holds the same JSONArray object.
            sqlCallResultSet.put("rows", sqlselectedRows);
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
            sqlCallResult.put("result_set", sqlCallResultSet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Cursor cursor = null;
        try {
            // No arguments are bound, so every value must be written into the SQL text itself.
            cursor = sqliteDb.rawQuery(sql, null);
            String[] columnName = cursor.getColumnNames();
            int[] columnIndex = new int[columnName.length];

            for (int i = 0; i < columnName.length; i++) {
                // Indexes are looked up by name, and a lookup finds the first matching column.
                // With two columns both named id, both entries point at the first, and the
                // JSONObject keeps one id key.
                columnIndex[i] = cursor.getColumnIndex(columnName[i]);
            }

            while (cursor.moveToNext()) {

                JSONObject selectedRowObj = new JSONObject();

                for (int i = 0; i < columnName.length; i++) {
                    // Every value is read as text, so 3 comes back as "3". SQL NULL becomes the
                    // string "null", which looks the same as a stored text "null".
                    if (cursor.getString(columnIndex[i]) != null) {
                        selectedRowObj.put(columnName[i], cursor.getString(columnIndex[i]));
                    } else {
                        selectedRowObj.put(columnName[i], "null");
                    }
                }
                if (Def.LOG_LEVEL < 3) {
                    Logger.i(TAG, selectedRowObj.toString());
                }
                sqlselectedRows.put(selectedRowObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e.getMessage());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sqlCallResult.toString();
    }

    /**
     * sql 구문을 실행
     *
     * @return 결과 JSON 문자열 (result, exception_msg)
     */
    public String executeSql(String sql) {
        // Runs one statement through execSQL with no bound values and no rows returned; failures
        // report e.toString().
        if (Def.LOG_LEVEL < 3) {
            Logger.i(TAG, "executeSql:" + sql);
        }

        JSONObject sqlCallResult = new JSONObject();
        try {
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            Logger.i(TAG, "executeSelect need to open db!!");
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            sqliteDb.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e.toString());
            } catch(JSONException e1) {
                e1.printStackTrace();
            }

        }
        return sqlCallResult.toString();

    }

    /**
     * DB 작업용 단일 스레드 Executor 리턴
     *
     * @return Executor
     **/
    public Executor getCurrentThread() {
        // Returns the shared single-thread executor created with the class.
        if(currentThread!=null){
            return currentThread;
        }
        return null;
    }

    /**
     * 데이터 베이스 핸들 리턴
     * @return SQLiteDatabase 핸들
     */
    public SQLiteDatabase getDatabaseHandle() {
    	// Same handle the other methods use: null when nothing is open, and replaced by
    	// openDatabase and rollbackTransaction.
    	Logger.d(TAG, "Handle : " + sqliteDb);
        return sqliteDb;
    }

    /**
     * 데이터 입력
     * @param jsonRowData 입력된 ROW 값
     * @return 성공여부
     */

    public boolean insert(String tableName, JSONArray jsonRowData) {

        try {
            // A null jsonRowData, or an element that is not a JSON object, throws inside the try
            // and yields false.
            for (int i = 0; i < jsonRowData.length(); i++) {
                // Each object in jsonRowData becomes one row; a JSON null is left out. Rows
                // inserted before a failing one stay inserted.
                ContentValues initialValues = new ContentValues();
                JSONObject tempRecord = jsonRowData.getJSONObject(i);
                Iterator<String> itr = tempRecord.keys();
                while (itr.hasNext()) {
                    String columnName = (String) itr.next();

                    // Integer is tested before Long, so small whole numbers are stored as int and
                    // larger ones as long. A Double or other Number goes through getDouble. Nested
                    // objects and arrays are skipped just like a JSON null.
                    if (tempRecord.get(columnName) instanceof String) {
                        initialValues.put(columnName, tempRecord.getString(columnName));
                    } else if (tempRecord.get(columnName) instanceof Integer) {
                        initialValues.put(columnName, tempRecord.getInt(columnName));
                    }else if (tempRecord.get(columnName) instanceof Boolean) {
                        initialValues.put(columnName, tempRecord.getBoolean(columnName));
                    } else if (tempRecord.get(columnName) instanceof Long) {
                        initialValues.put(columnName, tempRecord.getLong(columnName));
                    } else if (tempRecord.get(columnName) instanceof Number) {
                        initialValues.put(columnName, tempRecord.getDouble(columnName));
                    }
                }
                // insertOrThrow throws on a failed row, so false is returned.
                sqliteDb.insertOrThrow(tableName, null, initialValues);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 데이터 베이스를 OPEN
     * @param dbname 오픈할 데이터 베이스 명
     * @return 성공여부
     */

    public boolean openDatabase(String dbname) {

        // Opening closes the current handle, so it is refused while a transaction begun here is
        // still flagged.
        if (btransaction) {
            return false;
        }
        // A name holding "sdcard" has to stay inside the folder that ends at "sdcard", any other
        // name inside packageName.
        if (!(dbname.contains("sdcard") ? isInsideFolder(dbname.substring(0, dbname.indexOf("sdcard") + "sdcard".length()), dbname)
                : isInsideFolder(packageName, packageName + dbname))) {
            // For example, "/sdcard/../data/x.db" resolves outside the "/sdcard" folder and is
            // refused. "app.db" resolves inside packageName and passes, while "../app.db" does
            // not. A null dbname throws before any check.
            return false;
        }
        if (sqliteDb != null) {
            // The old handle is closed before the new one is opened, so only one file is held at a
            // time.
            sqliteDb.close();
            Logger.i(TAG, "already open!!" + "  - close and reopen");
        }

        // Saved so rollbackTransaction can reopen the same file.
        lastDbName = dbname;
        if (lastDbName.contains("sdcard")) {
            // A name containing "sdcard" is used as the full path, with packageName left out;
            // CREATE_IF_NECESSARY creates a missing file.
            sqliteDb = SQLiteDatabase.openDatabase(lastDbName, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            Logger.i(TAG, "openDatabase (" + lastDbName + ") : " + sqliteDb.toString());
        } else {
            sqliteDb = SQLiteDatabase.openDatabase(packageName + lastDbName, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            Logger.i(TAG, "openDatabase (" + packageName + lastDbName + ") : " + sqliteDb.toString());
        }

        return sqliteDb != null;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." steps and follows links, then
     * tests a prefix. An IOException during resolution counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/a/db2/x" from passing as inside
            // "/a/db". The folder itself also fails, because "/a/db" does not start with "/a/db/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return new File(path).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 트렌젝셔션 종료 rollback
     * @return 성공여부
     */

    public boolean rollbackTransaction() {
        Logger.i(TAG, "rollback Enter");
        if (sqliteDb == null) {
            Logger.i(TAG, "rollback sqliteDb == null");
            return false;
        }
        try {
            if (!btransaction) {
                Logger.i(TAG, "rollback  btransaction == false");
            }
            btransaction = false;
            // Ending without setTransactionSuccessful rolls back. If no transaction is open, this
            // throws, and false is returned with the flag already cleared and the handle still
            // open.
            sqliteDb.endTransaction();
            sqliteDb.close();
            // openDatabase 와 같은 경로로 다시 연다
            if (lastDbName.contains("sdcard")) {
                // Close and reopen rebuild the handle from lastDbName using the same path rule as
                // openDatabase.
                sqliteDb = SQLiteDatabase.openDatabase(lastDbName, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            } else {
                sqliteDb = SQLiteDatabase.openDatabase(packageName + lastDbName, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            Logger.i(TAG, "rollback");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 트렌젝셔션 트렌젝션 종료 OK
     * @return 성공여부
     */
    public boolean setTransactionSuccessful() {

        if (sqliteDb == null) {
            Logger.i(TAG, "endTransaction sqliteDb==null");
            return false;
        }
        try {
            // Unlike commitTransaction, a cleared flag makes this return false without touching
            // the database.
            if (!btransaction) {
                Logger.i(TAG, "btransaction is null!!");
                return false;
            }
            // This only marks the transaction; the commit itself happens when endTransaction or
            // commitTransaction ends it.
            sqliteDb.setTransactionSuccessful();
            Logger.i(TAG, "setTransactionSuccessful!!");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 수정
     * @param tableName 테이블명
     * @param where 조건절
     * @param bindingValues 검색 파라메터
     * @param jsonRowData 수정될 파라메터
     * @return 성공여부
     */
    public boolean update(String tableName, String where, JSONArray bindingValues, JSONArray jsonRowData) {
        try {
            // Where-arguments follow the same conversion as delete: String, Integer and Boolean
            // become text, and other types leave the slot null.
            String[] values = new String[bindingValues.length()];
            for (int i = 0; i < bindingValues.length(); i++) {
                if (bindingValues.get(i) instanceof String) {
                    values[i] = bindingValues.getString(i);
                } else if (bindingValues.get(i) instanceof Integer) {
                    values[i] = String.valueOf(bindingValues.getInt(i));
                }  else if (bindingValues.get(i) instanceof Boolean) {
                    values[i] = String.valueOf(bindingValues.getBoolean(i));
                }

            }
            // Each object runs its own update with the same where clause and arguments. With two
            // objects, both hit the same rows, and the second one's columns win where they
            // overlap.
            for (int i = 0; i < jsonRowData.length(); i++) {
                ContentValues initialValues = new ContentValues();
                JSONObject tempRecord = jsonRowData.getJSONObject(i);
                Iterator<String> itr = tempRecord.keys();
                while (itr.hasNext()) {
                    String columnName = (String) itr.next();
                    // Only String, Integer and Boolean values are kept; Long, Double, JSON null
                    // and nested values are dropped.
                    if (tempRecord.get(columnName) instanceof String) {
                        initialValues.put(columnName, tempRecord.getString(columnName));
                    } else if (tempRecord.get(columnName) instanceof Integer) {
                        initialValues.put(columnName, tempRecord.getInt(columnName));
                    } else if (tempRecord.get(columnName) instanceof Boolean) {
                        initialValues.put(columnName, tempRecord.getBoolean(columnName));
                    }
                }
                // An object with no kept columns leaves ContentValues empty, and
                // SQLiteDatabase.update throws on empty values, so the method returns false.
                sqliteDb.update(tableName, initialValues, where, values);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * sql 구문을 실행[Update, Delete]
     *
     * @return 결과 JSON 문자열 (result, exception_msg, affected_number)
     */
    public String updateDelete(String sql, JSONArray bindingValues) {
        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        // There is no open-database check or logging here; with no handle, compileStatement throws
        // and the catch reports result false.
        int rowCount = bindingValues != null ? bindingValues.length() : 0;

        SQLiteStatement statement = null;
        try {
            statement = sqliteDb.compileStatement(sql);

            for (int i = 0; i < rowCount; i++) {
                // Binding follows executeInsert: strings as text, a JSON null as SQL NULL,
                // a Double or Float as a real, everything else through getLong.
                if (bindingValues.get(i) instanceof String) {
                    statement.bindString(i + 1, bindingValues.getString(i));

                } else {
                    if (bindingValues.get(i).equals(null)) {
                        statement.bindNull(i + 1);
                    } else if (bindingValues.get(i) instanceof Double
                            || bindingValues.get(i) instanceof Float) {
                        statement.bindDouble(i + 1, bindingValues.getDouble(i));
                    } else {
                        statement.bindLong(i + 1, bindingValues.getLong(i));
                    }
                }

            }
            // For "UPDATE t SET a=? WHERE id=?" with ["x",5], "x" binds 1 and 5 binds 2, and the
            // number of rows actually changed becomes affected_number.
            int affectedRowCount = statement.executeUpdateDelete();
            sqlCallResult.put("affected_number", affectedRowCount);
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e.getMessage());
                // On failure affected_number is the empty string rather than 0.
                sqlCallResult.put("affected_number", "");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return sqlCallResult.toString();
    }

    /**
     * sql 구문을 실행
     *
     * @return 결과 JSON 문자열 (result, exception_msg)
     */
    public String executeSql(String sql, JSONArray bindingValues) {

        if (Def.LOG_LEVEL < 3) {
            Logger.i(TAG, "executeSql:" + sql + "   " + bindingValues);
        }

        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        try {
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            Logger.i(TAG, "executeSelect need to open db!!");
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int rowCount = bindingValues != null ? bindingValues.length() : 0;

        SQLiteStatement statement = null;
        try {

            statement = sqliteDb.compileStatement(sql);
            for (int i = 0; i < rowCount; i++) {
                if (bindingValues.get(i) instanceof String) {
                    statement.bindString(i + 1, bindingValues.getString(i));
                } else {
                    if (bindingValues.get(i).equals(null)) {
                        statement.bindNull(i + 1);
                    } else if (bindingValues.get(i) instanceof Double
                            || bindingValues.get(i) instanceof Float) {
                        statement.bindDouble(i + 1, bindingValues.getDouble(i));
                    } else {
                        statement.bindLong(i + 1, bindingValues.getLong(i));
                    }
                }
            }

            // execute runs a statement that returns no rows, such as DDL or a write; results of a
            // query would be discarded.
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e.toString());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
            // A transaction still flagged after the statement is ended here, whether the statement
            // succeeded or failed. Its changes are kept only if setTransactionSuccessful ran
            // before this call; otherwise they are rolled back.
            if (btransaction) {
                this.endTransaction();
            }
        }
        return sqlCallResult.toString();
    }

     /**
     * select 구문을 바인딩 값과 함께 실행
     *
     * @return 결과 JSON 문자열 (result, exception_msg, result_set)
     */
	public String executeSelect(String sql, JSONArray bindingValues) {

        // Prepare receiving parameter
        JSONObject sqlCallResult = new JSONObject();
        JSONObject sqlCallResultSet = new JSONObject();
        JSONArray sqlselectedRows = new JSONArray();

        try {
            sqlCallResultSet.put("rows", sqlselectedRows);
            sqlCallResult.put("result", true);
            sqlCallResult.put("exception_msg", "");
            sqlCallResult.put("result_set", sqlCallResultSet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sqliteDb == null) {
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", MSGERR1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Logger.i(TAG, "executeSelect:" + sql + "    " + bindingValues);

        Cursor cursor = null;
        String[] bindValue = null;
        try {
            // Every binding value is converted with toString and bound as text. 5 binds "5", and a
            // JSON null binds the four-character text "null", not SQL NULL.
            if (bindingValues != null && bindingValues.length() > 0) {
                int bindCount = bindingValues.length();
                bindValue = new String[bindCount];
                for (int i = 0; i < bindCount; i++) {
                    bindValue[i] = bindingValues.get(i).toString();
                }
            }
        } catch (JSONException e1) {
            // A failed conversion only records the error; the query below still runs, with
            // bindValue left null or partly filled.
            e1.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e1.getMessage());

            } catch (JSONException e11) {
                e11.printStackTrace();
            }
        }

        try {
            cursor = sqliteDb.rawQuery(sql, bindValue);
            String[] columnName = cursor.getColumnNames();
            int[] columnIndex = new int[columnName.length];

            for (int i = 0; i < columnName.length; i++) {
                columnIndex[i] = cursor.getColumnIndex(columnName[i]);
            }
            // getCount makes the cursor read the whole result before rows are walked.
            Logger.i(TAG, "getCount:"+cursor.getCount());
            long tempCount = 0;

            while (cursor.moveToNext()) {

                JSONObject selectedRowObj = new JSONObject();

                for (int i = 0; i < columnName.length; i++) {
                    // As in the unbound executeSelect, values come back as text, and SQL NULL
                    // becomes the string "null".
                    if (cursor.getString(columnIndex[i]) != null) {
                        selectedRowObj.put(columnName[i], cursor.getString(columnIndex[i]));
                    } else {
                        selectedRowObj.put(columnName[i], "null");
                    }
                }
                if (Def.LOG_LEVEL < 3) {
                    Logger.i(TAG, tempCount+":" + selectedRowObj.toString());
                    // The row counter only advances when logging is on, so it numbers the logged
                    // lines only.
                    tempCount++;
                }
                sqlselectedRows.put(selectedRowObj);
            }
            // The query succeeded, so result is set to true; this overwrites a false left earlier
            // by a missing database or a failed conversion.
            sqlCallResult.put("result", true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sqlCallResult.put("result", false);
                sqlCallResult.put("exception_msg", e.getMessage());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (Def.LOG_LEVEL < 3) {
            Logger.i(TAG, sqlCallResult.toString());
        }

        return sqlCallResult.toString();
    }
}
