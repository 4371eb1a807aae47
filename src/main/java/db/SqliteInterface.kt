/*
 * Keeps one shared SQLiteDatabase handle and a transaction flag in the companion object, and
 * exposes insert, update, delete, batch, raw SQL, select and transaction operations on them. Every
 * instance works on the same handle, so openDatabase has to succeed before the other operations
 * can work; each returns false or a JSON string with result false while the handle is null. Most
 * execute methods bind JSON values to 1-based placeholders and return a JSON string with a
 * "result" flag plus either "data" or error fields. beginTransaction sets btransaction, and
 * commitTransaction, rollbackTransaction, endTransaction, closeDatabase and
 * executeSqlAndEndTransaction read or clear it, so the flag only follows transactions begun
 * through this class. The single-thread executor is only handed out through getExecutor; no method
 * here submits work to it.
 */
package db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import log.AppLog
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import storage.StoragePaths

/**
 * Callers normally go through getInstance; because the handle, flag and last name live in the
 * companion object, even a separately constructed instance reads and writes the same database
 * state.
 */
class SqliteInterface {

    /**
     * Used as error_message when an execute method finds no open handle, and also by
     * executeUpdateDelete for any failure.
     */
    private val msgError = "Database open required."

    companion object {

        private const val TAG = "SqliteInterface"

        private const val defaultDbName = "bizMOB"

        /**
         * Created eagerly, and being private it can only be changed inside this class, which never
         * sets it back to null, so getInstance keeps returning this one object.
         */
        private var instance: SqliteInterface? = SqliteInterface()

        /**
         * Null means no database is open; openDatabase, closeDatabase and rollbackTransaction are
         * the only places that replace it.
         */
        private var sqliteDb: SQLiteDatabase? = null

        /**
         * True from beginTransaction until commitTransaction, endTransaction, rollbackTransaction
         * or closeDatabase clears it; openDatabase refuses to run while it is set.
         */
        private var btransaction: Boolean = false

        /**
         * Prefix joined to any name without "sdcard" to build the file path, and the folder that
         * such names must resolve inside.
         */
        private val packageName = BMCLocalFileProvider.URI_PREFIX

        /**
         * Remembered so rollbackTransaction can reopen the same file after closing it;
         * openDatabase changes it only after the name passes the folder check.
         */
        private var lastDbName = defaultDbName

        /**
         * One worker thread, so tasks given to this executor run one at a time in the order they
         * were submitted.
         */
        private val currentThread: Executor = Executors.newSingleThreadExecutor()

        fun getInstance(): SqliteInterface {
            if (instance == null) {
                instance = SqliteInterface()
            }
            return instance!!
        }

    }

    /**
     * 파라미터로 입력된 데이터를 지정된 테이블에 삽입한다.
     * @param table 테이블명
     * @param data 등록할 데이터 - [{컬럼명:값,...},{...}]
     * @return 삽입 성공/실패 여부
     */
    fun insertRows(table: String?, data: JsonArrayWrapper): Boolean {

        // Each object in data becomes one row; insertOrThrow stops the loop at the first failing
        // row, and rows inserted before it stay unless the caller's transaction later rolls them
        // back.
        try {
            val len = data.length()
            for (i in 0 until len) {
                val values = ContentValues()
                val js = data.getJsonObject(i)

                // Each key is taken as a column name; a value of any type not matched below (null,
                // nested object or array) is left out, so that column gets its table default.
                val ks = js.keys()
                while (ks.hasNext()) {
                    val key = ks.next()
                    when {
                        js[key] is String -> values.put(key, js.getString(key))
                        js[key] is Int -> values.put(key, js.getInt(key))
                        js[key] is Boolean -> values.put(key, js.getBoolean(key))
                        js[key] is Long -> values.put(key, js[key] as Long)
                        js[key] is Number -> values.put(key, (js[key] as Number).toDouble())
                    }
                }

                // A constraint violation or a null table name throws here and is caught below,
                // turning the whole call into false.
                sqliteDb!!.insertOrThrow(table!!, null, values)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * 지정된 테이블에서 조건에 맞는 데이터를 삭제한다.
     * @param table 테이블명
     * @param whereClause where 조건
     * @param whereArgs where 조건의 ? 에 들어갈 값
     * @return 삭제 성공/실패 여부
     */
    fun delete(table: String?, whereClause: String?, whereArgs: JsonArrayWrapper): Boolean  {

        try {
            // Every where argument is turned into text; an element of any other type (a Long, a
            // Double, null) leaves its slot in the array null.
            val whereArgsLen = whereArgs.length()
            val whereArgsArray = arrayOfNulls<String>(whereArgsLen)

            for (i in 0 until whereArgsLen) {
                when {
                    whereArgs[i] is String -> whereArgsArray[i] = whereArgs.getString(i)
                    whereArgs[i] is Int -> whereArgsArray[i] = whereArgs.getInt(i).toString()
                    whereArgs[i] is Boolean -> whereArgsArray[i] = whereArgs.getBoolean(i).toString()
                }
            }
            // The deleted row count is not returned, so true means only that no exception was
            // thrown, including when no rows matched.
            sqliteDb!!.delete(table!!, whereClause, whereArgsArray)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * 테이블별 파라미터로 입력된 데이터를 업데이트 한다. where 조건을 포함할 수 있다. where 사용법은 ?를 이용 거기에 들어갈 데이터를 사용한다.
     * @param table 테이블명
     * @param whereClause where 조건
     * @param whereArgs where 조건의 ? 에 들어갈 값
     * @param data 업데이트할 데이터 - [{컬럼명:값,...},{...}]
     * @return 업데이트 성공/실패 여부
     */
    fun updateRows(table: String?, whereClause: String?, whereArgs: JsonArrayWrapper, data: JsonArrayWrapper): Boolean {
        try {
            val whereArgsLen = whereArgs.length()
            val whereArgsArray = arrayOfNulls<String>(whereArgsLen)

            for (i in 0 until whereArgsLen) {
                when {
                    whereArgs[i] is String -> whereArgsArray[i] = whereArgs.getString(i)
                    whereArgs[i] is Int -> whereArgsArray[i] = whereArgs.getInt(i).toString()
                    whereArgs[i] is Boolean -> whereArgsArray[i] = whereArgs.getBoolean(i).toString()
                }
            }

            val len = data.length()

            // With several objects, later ones overwrite the same columns on the same rows.
            // Example: data [{"x":1},{"x":2}] with "id=?" and ["5"] leaves row 5 with x=2.
            for (i in 0 until len) {
                val values = ContentValues()
                val js = data.getJsonObject(i)

                val ks = js.keys()
                while (ks.hasNext()) {
                    val key = ks.next()
                    when {
                        js[key] is String -> values.put(key, js.getString(key))
                        js[key] is Int -> values.put(key, js.getInt(key))
                        js[key] is Boolean -> values.put(key, js.getBoolean(key))
                        js[key] is Long -> values.put(key, js[key] as Long)
                        js[key] is Number -> values.put(key, (js[key] as Number).toDouble())
                    }
                }
                // Zero matched rows is not an error; the method still returns true if nothing
                // throws.
                sqliteDb!!.update(table!!, values, whereClause, whereArgsArray)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * 입력된 데이터를 지정된 테이블에 일괄 삽입한다.
     * statement 를 한 번 구성해서 행마다 실행하고, 실행된 행 수를 affected_number 로 돌려준다.
     * @param sql [JsString] 수행할 SQL
     * @param strBindArray [JsonArray] sql 수행에 필요한 파라미터값들 정의된 객체를 배열로 전달 - insert시 필요
     */
    fun executeBatchWithCount(sql: String, strBindArray: JsonArrayWrapper): String {
        // Below log level 3 the SQL and every bound value are written to the log.
        if (StoragePaths.getLogLevel() < 3) {
            AppLog.info(TAG, "executeBatchSql:$sql   ${strBindArray}")
        }

        // The response is built as {"result":true,"data":{"affected_number":0}} up front, so the
        // later branches only flip the flag and add error fields.
        val result = JsonObject2()
        val data = JsonObject2()

        try {
            result.put("result", true)
            result.put("data", data)
            data.put("affected_number", 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {

                // The error code goes inside data, while the message and flag go on the top-level
                // object.
                data.put("code", "PLG001")

                result.put("error_message", msgError)
                result.put("result", false)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }
        var statement: SQLiteStatement? = null
        val rowCount = strBindArray.length()

        // An empty batch counts as a failure with its own message rather than as a success with
        // zero rows.
        if (rowCount < 1) {
            AppLog.info(TAG, "rowCount is 0!!")
            try {
                data.put("code", "PLG001")
                result.put("error_message", "rowCount is 0")
                result.put("result", false)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }

        // Counts rows that finished execute; the finally block writes it on both paths, so a
        // failure on row 3 of 5 reports result false with affected_number 2, and those two rows
        // are not undone here.
        var iCount = 0

        try {
            // The statement is compiled once and rebound for every row; bindings are not cleared
            // between rows, so each row should supply a value for every placeholder.
            statement = sqliteDb!!.compileStatement(sql)

            for (i in 0 until rowCount) {
                // Each element of strBindArray is itself an array holding one row's values in
                // placeholder order.
                val array = strBindArray.getJsonArray(i)
                val bindArrayCnt = array.length()

                for (c in 0 until bindArrayCnt) {
                    // String is checked before null, Boolean binds as 1 or 0, Double or Float
                    // binds as a double, and anything else goes through getLong. Example:
                    // ["a",null,true,2.5,7] binds 'a', NULL, 1, 2.5, 7 to ?1 to ?5.
                    when {
                        array[c] is String -> statement!!.bindString(c + 1, array.getString(c))
                        array[c] == null -> statement!!.bindNull(c + 1)
                        array[c] is Boolean -> statement!!.bindLong(c + 1, if (array[c] as Boolean) 1L else 0L)
                        array[c] is Double || array[c] is Float -> statement!!.bindDouble(c + 1, (array[c] as Number).toDouble())
                        else -> statement!!.bindLong(c + 1, array.getLong(c))
                    }
                }
                // execute suits statements that return no rows; the rows it changes are not
                // counted.
                statement.execute()
                iCount++
            }

        } catch (e: Exception) {
            e.printStackTrace()

            try {
                result.put("result", false)
                result.put("error_message", e)
                data.put("code", "PLG001")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            try {
                // Runs on success and failure alike, so affected_number always ends as the count
                // of rows that finished.
                data.put("affected_number", iCount)
                statement!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return result.toString()
    }


    /**
     * 입력된 데이터를 지정된 테이블에 일괄 삽입한다.
     * statement 를 한 번 구성해서 행마다 실행한다.
     * @param sql [JsString] 수행할 SQL
     * @param strBindArray [JsonArray] sql 수행에 필요한 파라미터값들 정의된 객체를 배열로 전달 - insert시 필요
     */
    fun executeBatch(sql: String, strBindArray: JsonArrayWrapper): String {
        // Same row loop as executeBatchWithCount, but the response holds only the result flag and,
        // on failure, error_message, with no row count.
        if (StoragePaths.getLogLevel() < 3) {
            AppLog.info(TAG, "executeBatchSql:$sql   ${strBindArray}")
        }

        val result = JsonObject2()

        try {
            result.put("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.put("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }
        var statement: SQLiteStatement? = null
        val rowCount = strBindArray.length()

        // An empty batch returns result false with no error_message.
        if (rowCount < 1) {
            AppLog.info(TAG, "rowCount is 0!!")
            try {
                result.put("result", false)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }

        try {
            // One statement compiled for all rows; the binding rules and the 1-based positions
            // match executeBatchWithCount.
            statement = sqliteDb!!.compileStatement(sql)

            for (i in 0 until rowCount) {
                val array = strBindArray.getJsonArray(i)
                val bindArrayCnt = array.length()

                for (c in 0 until bindArrayCnt) {
                    when {
                        array[c] is String -> statement!!.bindString(c + 1, array.getString(c))
                        array[c] == null -> statement!!.bindNull(c + 1)
                        array[c] is Boolean -> statement!!.bindLong(c + 1, if (array[c] as Boolean) 1L else 0L)
                        array[c] is Double || array[c] is Float -> statement!!.bindDouble(c + 1, (array[c] as Number).toDouble())
                        else -> statement!!.bindLong(c + 1, array.getLong(c))
                    }
                }
                statement.execute()
            }
            // Reached only after every row has run, so result true means the whole batch executed.
            result.put("result", true)
        } catch (e: Exception) {
            e.printStackTrace()

            try {
                result.put("result", false)
                // The caught exception object itself goes into error_message.
                result.put("error_message", e)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            try {
                statement!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return result.toString()
    }
    /**
     * SQL 을 수행한 뒤 트랜잭션을 종료한다.
     * @param sql [JsString] 수행할 SQL
     * @param strBindArray [JsonArray] sql 수행에 필요한 파라미터값들 정의된 객체를 배열로 전달 - insert시 필요
     * @return 수행결과 JSON 문자열
     */
    fun executeSqlAndEndTransaction(sql: String, strBindArray: JsonArrayWrapper): String {
        // Runs a single statement and then, in the finally block, ends any transaction started
        // through beginTransaction, whether the statement succeeded or not.
        if (StoragePaths.getLogLevel() < 3) {
            AppLog.info(TAG, "executeSql:$sql   ${strBindArray}")
        }

        val result = JsonObject2()

        try {
            result.put("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.put("result", false)

                // Errors from this method are reported as an "error" object holding a code and a
                // message, not as error_message.
                val messageObj = JsonObject2()
                messageObj.put("code", "PLG001")
                messageObj.put("message", "Unknown error")
                result.put("error", messageObj)

            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }
        var statement: SQLiteStatement? = null
        // strBindArray here is a flat array for one statement: element i binds to placeholder i+1.
        val bindArrayCnt = strBindArray.length()
        try {
            statement = sqliteDb!!.compileStatement(sql)

            for (i in 0 until bindArrayCnt) {
                when {
                    strBindArray[i] is String -> statement.bindString(i + 1, strBindArray.getString(i))
                    strBindArray[i] == null -> statement.bindNull(i + 1)
                    strBindArray[i] is Boolean -> statement.bindLong(i + 1, if (strBindArray[i] as Boolean) 1L else 0L)
                    // Doubles and Floats are read back through getDouble; every other non-string,
                    // non-null, non-boolean value goes through getLong.
                    strBindArray[i] is Double || strBindArray[i] is Float -> statement.bindDouble(i + 1, strBindArray.getDouble(i))
                    else -> statement.bindLong(i + 1, strBindArray.getLong(i))
                }
            }

            statement.execute()

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.put("result", false)

                val messageObj = JsonObject2()
                messageObj.put("code", "PLG001")
                messageObj.put("message", "Unknown error")
                result.put("error", messageObj)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            // statement is null if compileStatement threw, so the safe call is needed before
            // closing.
            statement?.close()
            // endTransaction commits only if setTransactionSuccessful was called on this
            // transaction beforehand; otherwise everything since beginTransaction rolls back, this
            // statement included.
            if (btransaction) this.endTransaction()
        }

        return result.toString()
    }

    /**
     * Runs one statement with a flat bind array using the same binding rules as
     * executeSqlAndEndTransaction, but leaves any open transaction alone.
     */
    fun executeSqlWithArgs(sql: String, strBindArray: JsonArrayWrapper): String {
        if (StoragePaths.getLogLevel() < 3) {
            AppLog.info(TAG, "executeSql:$sql   ${strBindArray}")
        }

        val result = JsonObject2()
        val data = JsonObject2()

        try {
            // The response starts as {"data":{"affected_number":0},"result":true}, so an early
            // return or a failure keeps affected_number at 0.
            data.put("affected_number", 0)
            result.put("data", data)
            result.put("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.put("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }
        var statement: SQLiteStatement? = null
        val bindArrayCnt = strBindArray.length()
        try {
            statement = sqliteDb!!.compileStatement(sql)

            for (i in 0 until bindArrayCnt) {
                when {
                    strBindArray[i] is String -> statement.bindString(i + 1, strBindArray.getString(i))
                    strBindArray[i] == null -> statement.bindNull(i + 1)
                    strBindArray[i] is Boolean -> statement.bindLong(i + 1, if (strBindArray[i] as Boolean) 1L else 0L)
                    strBindArray[i] is Double || strBindArray[i] is Float -> statement.bindDouble(i + 1, strBindArray.getDouble(i))
                    else -> statement.bindLong(i + 1, strBindArray.getLong(i))
                }
            }

            statement.execute()
            result.put("result", true)
            // 1 is a fixed marker that the statement ran, not a count of changed rows;
            // executeUpdateDelete reports the real count.
            data.put("affected_number", 1)

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val messageObj = JsonObject2()
                messageObj.put("code", "PLG001")
                messageObj.put("message", "Unknown error")
                result.put("result", false)
                result.put("error_message", e)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

            try {
                // affected_number goes back to 0 in case the failure came after it had been set to
                // 1.
                data.put("affected_number", 0)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            statement?.close()

        }

        return result.toString()
    }

    /**
     * 입력된 SQL 을 수행한다.
     * execSQL을 사용하므로 transaction 처리는 별도로 해야함
     * @param sql [JsString] 수행할 SQL
     */
    fun executeSql(sql: String): String {
        // execSQL takes no bind arguments, so any values have to be part of the SQL text itself.
        if (StoragePaths.getLogLevel() < 3) {
            AppLog.info(TAG, "executeSql:$sql")
        }

        val result = JsonObject2()
        val data = JsonObject2()

        try {
            data.put("affected_number", 0)
            result.put("data", data)
            result.put("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {

                result.put("error_message", msgError)
                result.put("result", false)

                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        try {
            sqliteDb!!.execSQL(sql)
            // As in executeSqlWithArgs, 1 only means the statement ran without throwing.
            data.put("affected_number", 1)
        } catch (e: Exception) {
            e.printStackTrace()

            try {

                result.put("error_message", e)
                result.put("result", false)
            } catch (e2: JsonException) {
                e2.printStackTrace()
            }

        }

        return result.toString()
    }

    /**
     * @param sql [JsString] 수행할 SQL 와일드 카드 포함
     * @param strBindArray [JsonArray] sql 수행에 필요한 파라미터값들 정의된 객체를 배열로 전달 - insert시 필요
     * @return 수행결과 JSON 문자열 (affected_number 포함)
     */
    fun executeUpdateDelete(sql: String?, strBindArray: JsonArrayWrapper?): String {

        // This method has no null-handle check and no logging; a null handle fails at sqliteDb!!
        // and lands in the catch below.
        val result = JsonObject2()

        // A null bind array counts as zero values, so the SQL runs with no bindings.
        val bindArrayCnt = strBindArray?.length() ?: 0
        var statement: SQLiteStatement? = null
        try {
            statement = sqliteDb!!.compileStatement(sql)

            for (i in 0 until bindArrayCnt) {
                when {
                    strBindArray!![i] is String -> statement.bindString(i + 1, strBindArray.getString(i))
                    strBindArray[i] == null -> statement.bindNull(i + 1)
                    strBindArray[i] is Boolean -> statement.bindLong(i + 1, if (strBindArray[i] as Boolean) 1L else 0L)
                    strBindArray[i] is Double || strBindArray[i] is Float -> statement.bindDouble(i + 1, strBindArray.getDouble(i))
                    else -> statement.bindLong(i + 1, strBindArray.getLong(i))
                }
            }

            // Returns the number of rows changed by an UPDATE or DELETE. Example: "UPDATE t SET
            // x=? WHERE y=?" with [1,"a"] matching 3 rows gives
            // {"affected_number":3,"result":true}.
            val updateCount = statement.executeUpdateDelete()
            // Unlike the other execute methods, affected_number sits on the top-level object
            // rather than inside a data object.
            result.put("affected_number", updateCount)
            result.put("result", true)

        } catch (e: Exception) {
            e.printStackTrace()

            try {
                result.put("result", false)
                result.put("affected_number", 0)

                val messageObj = JsonObject2()
                messageObj.put("code", "PLG001")
                messageObj.put("message", "Unknown error")
                // Every failure here, not only a missing handle, is reported with msgError.
                result.put("error_message", msgError)

            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            statement?.close()
        }

        return result.toString()
    }

    /**
     * DB를 Open하는 함수
     * @param dbName1  [JsString] 연결할 데이터베이스명
     * @return [JsBoolean] 연결 성공/실패 여부
     */
    fun openDatabase(dbName1: String): Boolean {

        // Reopening would close the handle under an open transaction, so the call is refused until
        // the flag is cleared.
        if (btransaction) {
            return false
        }

        // The old handle is closed before the new name is checked, so a rejected name leaves no
        // database open.
        if (sqliteDb != null) {
            sqliteDb!!.close()
            sqliteDb = null
            AppLog.info(TAG, "already open!!  - close and reopen")
        }

        // A name holding "sdcard" is a path that has to stay inside the folder ending at "sdcard"; any
        // other name has to stay inside packageName.
        val inside = if (dbName1.contains("sdcard")) isInsideFolder(dbName1.substring(0, dbName1.indexOf("sdcard") + "sdcard".length), dbName1)
            else isInsideFolder(packageName, packageName + dbName1)
        // Example: "../x.db" resolves outside packageName and is rejected; "/mnt/sdcard/app/a.db"
        // is checked against "/mnt/sdcard" and accepted.
        if (!inside) {
            AppLog.info(TAG, "openDatabase invalid database name : $dbName1")
            return false
        }

        // Set only after the check passes, so rollbackTransaction reopens a name that has already
        // been validated.
        lastDbName = dbName1

        if (dbName1.contains("sdcard")) {
            // A name holding "sdcard" is used as a full path; CREATE_IF_NECESSARY creates the file
            // when it does not exist.
            sqliteDb = SQLiteDatabase.openDatabase(lastDbName, null, SQLiteDatabase.CREATE_IF_NECESSARY)
            AppLog.info(TAG, "openDatabase ($lastDbName) : $sqliteDb")
        } else {
            // Any other name is joined directly to packageName, with no separator added here.
            sqliteDb = SQLiteDatabase.openDatabase(packageName + lastDbName, null, SQLiteDatabase.CREATE_IF_NECESSARY)
            AppLog.info(TAG, "openDatabase ($packageName$lastDbName) : $sqliteDb")
        }
        // SQLiteDatabase.openDatabase throws when it cannot open the file, and that exception is
        // not caught here, so it reaches the caller.
        return (sqliteDb != null)
    }

    /**
     * canonicalPath resolves ".." and symbolic links before comparing, so a path that looks inside
     * but points elsewhere is rejected.
     */
    private fun isInsideFolder(folder: String, path: String): Boolean {
        return try {
            val base = File(folder).canonicalPath
            // Adding the separator makes a sibling folder fail the prefix test. Example: base
            // "/data/x" gives prefix "/data/x/", so "/data/x2/a.db" is rejected and so is
            // "/data/x" itself.
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            File(path).canonicalPath.startsWith(prefix)
        } catch (e: Exception) {
            // Any error while resolving a path, such as an IOException from canonicalPath, counts
            // as outside.
            false
        }
    }

    /**
     * DB를 Close 하는 함수
     * @return [JsBoolean] close 성공 실패 여부
     */
    fun closeDatabase(): Boolean {
        // Closing an already closed database is treated as success.
        if (sqliteDb == null) {
            AppLog.info(TAG, "already closed!!")
            return true
        }
        sqliteDb!!.close()
        sqliteDb = null
        // Cleared here so a later openDatabase is not refused because of a transaction that went
        // away with the closed handle.
        btransaction = false
        AppLog.info(TAG, "closeDatabase!!")
        return true
    }

    /**
     * @return [JsBoolean] 업무 시작 성공 여부
     */
    fun beginTransaction(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "beginTransaction sqliteDb==null")
            return false
        }

        try {
            // Transactions are not nested through this class: a second begin first ends the open
            // one, which commits it only if it was marked successful and rolls it back otherwise.
            if (btransaction) {
                AppLog.info(TAG, "already started!!")
                sqliteDb!!.endTransaction()
            }

            // The flag is set before the database transaction starts.
            btransaction = true
            sqliteDb!!.beginTransaction()

            AppLog.info(TAG, "beginTransaction!!")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * 업무완료 처리 함수
     * @return [JsBoolean] 업무완료 성공 여부
     */
    fun endTransaction(): Boolean {
        // Call this only while a transaction is open; the database's endTransaction throws when
        // there is none, and this method does not catch that.
        if (sqliteDb == null) {
            AppLog.info(TAG, "endTransaction sqliteDb==null")
            return false
        }
        AppLog.info(TAG, "endTransaction")
        // Commits if setTransactionSuccessful was called on this transaction, and rolls it back
        // otherwise.
        sqliteDb!!.endTransaction()
        btransaction = false
        return true
    }

    /**
     * 롤백 처리 함수
     * @return [JsBoolean] 롤백 성공 여부
     */
    fun rollbackTransaction(): Boolean {
        AppLog.info(TAG, "rollback Enter")
        try {
            if (sqliteDb == null) {
                AppLog.info(TAG, "rollback sqliteDb == null")
                return false
            }

            // A missing flag is only logged; the database call below still decides whether the
            // rollback succeeds.
            if (!btransaction) {
                AppLog.info(TAG, "rollback  btransaction == false")
            }

            btransaction = false

            // Rolls the transaction back unless it was already marked successful, in which case it
            // commits. With no transaction open this throws, the catch returns false, and the
            // handle stays open because close is not reached.
            sqliteDb!!.endTransaction()
            // Closing and reopening gives the caller a fresh handle on the same file after the
            // rollback.
            sqliteDb!!.close()

            // openDatabase 와 같은 규칙으로 경로를 정한다
            if (lastDbName.contains("sdcard")) {
                sqliteDb = SQLiteDatabase.openDatabase(lastDbName, null, SQLiteDatabase.CREATE_IF_NECESSARY)
            } else {
                sqliteDb = SQLiteDatabase.openDatabase(packageName + lastDbName, null, SQLiteDatabase.CREATE_IF_NECESSARY)
            }
            AppLog.info(TAG, "rollback")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * @return [JsBoolean] 커밋성공 여부
     */
    fun commitTransaction(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "commit sqliteDb == null")
            return false
        }

        if (!btransaction) {
            AppLog.info(TAG, "commit  btransaction == false")
        }

        try {
            // With no transaction open this throws; the catch returns false, and the finally block
            // still clears the flag without calling endTransaction.
            sqliteDb!!.setTransactionSuccessful()
            AppLog.info(TAG, "commit")
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // Ends the transaction only when it was begun through this class, so the mark made
            // above becomes a commit.
            if (btransaction) {
                sqliteDb!!.endTransaction()
            }
            btransaction = false
        }
        return true
    }

    /**
     * 진행 중인 트랜잭션을 성공으로 표시하는 함수 (트랜잭션은 종료하지 않는다)
     * @return [JsBoolean] 성공 여부
     */
    fun setTransactionSuccessful(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "endTransaction sqliteDb==null")
            return false
        }

        try {
            // Refuses unless beginTransaction set the flag; the transaction is only marked here,
            // and the commit happens when endTransaction, commitTransaction or
            // executeSqlAndEndTransaction ends it.
            if (!btransaction) {
                AppLog.info(TAG, "btransaction is null!!")
                return false
            }

            sqliteDb!!.setTransactionSuccessful()
            AppLog.info(TAG, "setTransactionSuccessful!!")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Select 문을 수행하는 함수
     * @param sql [JsString] 수행할 SQL
     * @return [JsArray] Row 배열
     */
    fun executeSelect(sql: String): String {

        // Unlike the bound variants, the SQL is logged whatever the log level.
        AppLog.info(TAG, "executeSelect:$sql")

        val result = JsonObject2()
        val data = JsonObject2()
        val resultSet = JsonObject2()
        val rows = JsonArrayWrapper()

        try {
            // The response is {"data":{"result_set":{"rows":[...]}},"result":true}, with one
            // object per row keyed by column name.
            resultSet.put("rows", rows)
            data.put("result_set", resultSet)
            result.put("data", data)
            result.put("result", true)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            try {
                result.put("result", false)
                result.put("error_message", msgError)

                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        var c: Cursor? = null
        try {
            c = sqliteDb!!.rawQuery(sql, null)
            val columnNames = c.columnNames
            // Column positions are looked up once and reused for every row.
            val columnIndex = IntArray(columnNames.size)
            for (i in columnNames.indices) {
                columnIndex[i] = c.getColumnIndex(columnNames[i])
            }

            while (c.moveToNext()) {
                val o = JsonObject2()
                for (i in columnNames.indices) {
                    // Every value is read as a string, so numbers come back as text (2.5 becomes
                    // "2.5"), and SQL NULL becomes the string "null", which looks the same as a
                    // stored text "null".
                    if (c.getString(columnIndex[i]) != null) {
                        o.put(columnNames[i], c.getString(columnIndex[i]))
                    } else {
                        o.put(columnNames[i], "null")
                    }

                }
                // Each row is logged only below log level 3.
                if (StoragePaths.getLogLevel() < 3) {
                    AppLog.info(TAG, o.toString())
                }
                rows.add(o)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.put("result", false)
                result.put("error_message", e)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            try {
                c?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return result.toString()

    }

    /**
     * Same response shape and string conversion as executeSelect, with values bound to the
     * placeholders.
     */
    fun executeSelectWithArgs(sql: String, strBindArray: JsonArrayWrapper): String {
        val result = JsonObject2()
        val data = JsonObject2()
        val resultSet = JsonObject2()
        val rows = JsonArrayWrapper()

        try {
            resultSet.put("rows", rows)
            data.put("result_set", resultSet)
            result.put("data", data)
            result.put("result", true)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            try {
                result.put("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }
        AppLog.info(TAG, "executeSelect:$sql    $strBindArray")

        var c: Cursor? = null
        var bindArray: Array<String?>? = null
        try {
            val bindArrayCnt = strBindArray.length()
            if (bindArrayCnt > 0) {
                // Every bind value is passed through toString, so numbers bind as text (7 becomes
                // "7"); an empty array leaves bindArray null and the query runs with no arguments.
                bindArray = Array(bindArrayCnt) { k ->
                    strBindArray[k].toString()
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
            try {
                result.put("result", false)
                result.put("error_message", "JSONException")
                return result.toString()
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        }

        try {
            c = sqliteDb!!.rawQuery(sql, bindArray)

            val columnNames = c.columnNames
            val columnIndex = IntArray(columnNames.size)
            for (i in columnNames.indices) {
                columnIndex[i] = c.getColumnIndex(columnNames[i])
            }
            // p numbers the logged rows, and it only goes up when rows are being logged.
            var p = 0L
            AppLog.info(TAG, "getCount:" + c.count)
            while (c.moveToNext()) {
                val o = JsonObject2()
                for (i in columnNames.indices) {
                    if (c.getString(columnIndex[i]) != null) {
                        o.put(columnNames[i], c.getString(columnIndex[i]))
                    } else {
                        o.put(columnNames[i], "null")
                    }
                }

                if (StoragePaths.getLogLevel() < 3) {
                    AppLog.info(TAG, "$p:$o")
                    p++
                }
                rows.add(o)
            }
            result.put("result", true)

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.put("result", false)
                result.put("error_message", e)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        } finally {
            try {
                c?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Below log level 3 the whole response, every row included, is logged as well.
        if (StoragePaths.getLogLevel() < 3) {
            AppLog.info(TAG, result.toString())
        }

        return result.toString()
    }


    /**
     * Hands out the single-thread executor, so work that callers submit through it runs one task
     * at a time.
     */
    fun getExecutor(): Executor {
        return currentThread
    }

    // 열려 있는 DB 핸들을 반환한다.
    fun getDatabase(): SQLiteDatabase? {
        AppLog.debug(TAG, "Handle : " + sqliteDb)
        // Work done directly on the returned handle does not go through btransaction, so a
        // transaction begun on it is not seen by this class's transaction methods.
        return sqliteDb
    }
}
