/*
 * Runs local SQLite commands for the caller on the executor owned by the SqliteInterface
 * singleton. handle passes the whole request and the plugin to executeSqlRequest on that executor,
 * or answers PLG001 at once when there is no executor. executeSqlRequest reads the command from
 * the top-level "id" and takes its arguments from "param". It then calls the matching
 * SqliteInterface method and sends the collected result object to the stored callback through the
 * listener. Transaction steps such as BEGIN_TRANSACTION, SET_TRANSACTION_SUCCESSFUL and
 * END_TRANSACTION are separate ids, so one transaction spans several calls on the same singleton.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import db.SqliteInterface
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import java.util.Locale

class SQLitePlugin : BMCPlugin() {

    override fun handle(json: JsonObject2?) {

        // getInstance is asserted non-null here; only the executor may be missing.
        val executor = SqliteInterface.getInstance()!!.getExecutor()

        if (executor != null) {

            // The work runs off the calling thread, and the callback is stored inside
            // executeSqlRequest on the executor thread, not here.
            executor.execute { executeSqlRequest(json, this) }

        } else {

            try {
                // Without an executor the callback is still read, so the PLG001 error reaches the
                // caller; a JsonException at this point is only printed and nothing is sent.
                val param = json!!.getJsonObject("param")

                if (param.has("callback")) {
                    setCallback(param.getString("callback"))
                }

                val err = JsonObject2()
                err.put("code", "PLG001")
                err.put("message", "Unknown error")
                sendResultOrError(false, JsonObject2(), err)

            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }

    companion object {

        private fun executeSqlRequest( json: JsonObject2?, plugin: SQLitePlugin ) {

            try {

                var sendResult = JsonObject2()

                // "id" is read from the top-level object, not from "param"; a missing id throws
                // JsonException and ends in the PLG001 answer.
                val id = json!!.getString("id")

                // parameters
                if (json.has("param")) {

                    // Without "param" no command runs, and the empty sendResult is still sent to
                    // whatever callback was stored before.
                    val param = json.getJsonObject("param")

                    var dbName: String
                    var query: String
                    var table: String
                    var where: String
                    var bindArgs = JsonArrayWrapper()
                    var arrollbackTransaction = JsonArrayWrapper()

                    // Missing string arguments become empty strings, so for example OPEN_DATABASE
                    // without "db_name" calls openDatabase with "".
                    dbName = if (param.has("db_name")) param.getString("db_name") else ""

                    query = if (param.has("query")) param.getString("query") else ""

                    table = if (param.has("table")) param.getString("table") else ""

                    where = if (param.has("where")) param.getString("where") else ""

                    // "bind_array" holds positional values for queries and WHERE clauses, while
                    // "args" holds row data for INSERT and UPDATE; both default to an empty array.
                    if (param.has("bind_array")) {
                        bindArgs = param.getJsonArray("bind_array")
                    }

                    if (param.has("args")) {
                        arrollbackTransaction = param.getJsonArray("args")
                    }

                    // callback
                    if (param.has("callback")) {
                        plugin.setCallback(param.getString("callback"))
                    }

                    // id
                    when (id) {

                        "OPEN_DATABASE" -> {
                            val bResult = SqliteInterface.getInstance()!!.openDatabase(dbName)
                            sendResult.put("result", bResult)
                        }

                        "CLOSE_DATABASE" -> {
                            val bResult = SqliteInterface.getInstance()!!.closeDatabase()
                            sendResult.put("result", bResult)
                        }

                        "EXECUTE_SQL" -> {
                            // EXECUTE_SQL picks a method by the query's first word, after
                            // lower-casing and trimming leading whitespace: "  INSERT INTO t
                            // VALUES (?)" goes to executeSqlWithArgs, "update" and "delete" go to
                            // executeUpdateDelete, and anything else, such as "create table",
                            // takes the general path.
                            if (query.lowercase(Locale.getDefault())
                                    .trimStart().startsWith("insert")
                            ) {
                                val result =
                                    SqliteInterface.getInstance()!!.executeSqlWithArgs(query, bindArgs)
                                // Each returned value becomes a new JsonObject2 that replaces
                                // sendResult entirely, so these branches send only what
                                // SqliteInterface produced.
                                sendResult = JsonObject2(result)

                            } else if (query.lowercase(Locale.getDefault())
                                    .trimStart().startsWith("update")
                            ) {
                                val result =
                                    SqliteInterface.getInstance()!!.executeUpdateDelete(query, bindArgs)
                                sendResult = JsonObject2(result)

                            } else if (query.lowercase(Locale.getDefault())
                                    .trimStart().startsWith("delete")
                            ) {
                                val result =
                                    SqliteInterface.getInstance()!!.executeUpdateDelete(query, bindArgs)
                                sendResult = JsonObject2(result)
                            } else {
                                // For other statements, a non-empty bind_array selects
                                // executeSqlAndEndTransaction and an empty one selects executeSql.
                                val result = if (bindArgs.size() > 0) {
                                    if (!bindArgs.equals("")) {
                                        SqliteInterface.getInstance()!! .executeSqlAndEndTransaction( query, bindArgs )
                                    } else {
                                        SqliteInterface.getInstance()!!.executeSql(query)
                                    }
                                } else {
                                    SqliteInterface.getInstance()!!.executeSql(query)
                                }
                                sendResult = JsonObject2(result)
                            }
                        }

                        "EXECUTE_SELECT" -> {
                            // Selects follow the same choice: executeSelectWithArgs when there are
                            // bind values, executeSelect when there are none.
                            val result = if (bindArgs.size() > 0) {
                                if (!bindArgs.equals("")) {
                                    SqliteInterface.getInstance()!!.executeSelectWithArgs(query, bindArgs)
                                } else {
                                    SqliteInterface.getInstance()!!.executeSelect(query)
                                }
                            } else {
                                SqliteInterface.getInstance()!!.executeSelect(query)
                            }
                            sendResult = JsonObject2(result)
                        }

                        "EXECUTE_BATCH_SQL" -> {
                            // A batch insert's result becomes the whole answer; any other batch
                            // statement answers result true with the returned value under "data".
                            if (query.lowercase(Locale.getDefault()).trimStart().startsWith("insert")) {

                                val result =   SqliteInterface.getInstance()!!.executeBatchWithCount(query, bindArgs)

                                sendResult = JsonObject2(result)

                            } else {

                                val result =  SqliteInterface.getInstance()!!.executeBatch(query, bindArgs)

                                sendResult.put("result", true)
                                sendResult.put("data", result)

                            }
                        }

                        "COMMIT_TRANSACTION" -> {
                            val bResult = SqliteInterface.getInstance()!!.commitTransaction()
                            sendResult.put("result", bResult)
                            // A false commit is reported with error_message "Not beginTransaction"
                            // beside result false; rollback reports failure the same way.
                            if (!bResult) {
                                sendResult.put("error_message", "Not beginTransaction")
                            }
                        }

                        "ROLLBACK_TRANSACTION" -> {
                            val bResult = SqliteInterface.getInstance()!!.rollbackTransaction()
                            sendResult.put("result", bResult)
                            if (!bResult) {
                                sendResult.put("error_message", "Not beginTransaction")

                            }
                        }

                        "INSERT" -> {
                            // INSERT takes the target from "table" and the rows to insert from
                            // "args".
                            val result = SqliteInterface.getInstance()!!.insertRows(table, arrollbackTransaction)
                            sendResult.put("result", result)
                        }

                        "UPDATE" -> {
                            // UPDATE combines "where" with the "bind_array" values and takes the
                            // new values from "args".
                            val result =
                                SqliteInterface.getInstance()!!.updateRows(table, where, bindArgs, arrollbackTransaction)
                            sendResult.put("result", result)
                        }

                        "SET_TRANSACTION_SUCCESSFUL" -> {
                            val bResult = SqliteInterface.getInstance()!!.setTransactionSuccessful()
                            sendResult.put("result", bResult)
                        }

                        "DELETE" -> {
                            val bResult = SqliteInterface.getInstance()!!.delete(table, where, bindArgs)
                            sendResult.put("result", bResult)
                            if (!bResult) {
                                // A failed DELETE carries an empty error_message.
                                sendResult.put("error_message", "")
                            }
                        }

                        "BEGIN_TRANSACTION" -> {
                            val bResult = SqliteInterface.getInstance()!!.beginTransaction()
                            sendResult.put("result", bResult)
                            if (!bResult) {
                                sendResult.put("error_message", "beginTransaction Not open DB")
                            }
                        }

                        "END_TRANSACTION" -> {
                            val bResult = SqliteInterface.getInstance()!!.endTransaction()
                            sendResult.put("result", bResult)
                        }
                        else -> {
                        }
                    }
                } // json param check

                // An unknown id leaves sendResult empty, and that empty object is still sent. The
                // answer goes straight to listener.onResult with the stored callback, so a
                // listener must already be set.
                plugin.listener!!.onResult("callback", plugin.getCallback(), sendResult)

            } catch (e: JsonException) {
                e.printStackTrace()
                // Building or sending the error answer can itself throw JsonException, which is
                // only printed.
                try {
                    val err = JsonObject2()
                    err.put("code", "PLG001")
                    err.put("message", "Unknown error")
                    plugin.sendResultOrError(false, JsonObject2(), err)
                } catch (e2: JsonException) {
                    e2.printStackTrace()
                }
            }
        }
    }
}
