/*
 * Runs database commands from a JSON request on an Executor supplied by SqliteInterface and
 * reports each outcome to the listener's "callback" handler. The request's "id" picks the command,
 * and the optional "param" object carries the database name, query, table, where clause, bind
 * values, column arguments and callback name. Simple commands wrap SqliteInterface's return value
 * under "result". The SQL commands instead parse the JSON text SqliteInterface returns and send it
 * as the whole reply. A JSONException in the worker becomes a reply with "result" false and
 * "exception_msg", and a missing executor is reported at once.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.util.db.SqliteInterface;

import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLitePlugin extends BMCPlugin {

    @Override
    protected void executeWithParam(final JSONObject json) {
        // Commands run on whatever Executor SqliteInterface currently provides, not on the calling
        // thread; null means there is none, and the else branch answers with a failure.
        Executor executor = SqliteInterface.getInstance().getCurrentThread();

        if (executor != null) {
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        JSONObject data = null;
                        // Stays empty when "param" or its "callback" key is missing, so the reply
                        // then goes out under an empty callback name.
                        String callback = "";

                        // Without "param" this empty object is the reply, and most SQL branches
                        // below replace it wholesale with the parsed result.
                        data = new JSONObject();
                        // A missing "id" throws JSONException, which the catch turns into a
                        // failure reply.
                        String commandId = json.getString("id");
                        if (json.has("param")) {

                            JSONObject param = json.getJSONObject("param");
                            // These start as empty arrays rather than null, so the later length
                            // checks and SqliteInterface calls get a usable array when a key is
                            // absent.
                            JSONArray bindArray = new JSONArray();
                            JSONArray args = new JSONArray();


                            // Absent string parameters default to "", so for example OPEN_DATABASE
                            // without db_name passes an empty name on to openDatabase.
                            String dbName = "";
                            String query = "";
                            String table = "";
                            String where = "";
                            if (param.has("db_name")) {
                                dbName = param.getString("db_name");
                            }
                            if (param.has("query")) {
                                query = param.getString("query");
                            }
                            if (param.has("table")) {
                                table = param.getString("table");
                            }
                            if (param.has("where")) {
                                where = param.getString("where");
                            }
                            if (param.has("bind_array")) {
                                bindArray = param.getJSONArray("bind_array");
                            }
                            if (param.has("args")) {
                                args = param.getJSONArray("args");
                            }
                            if (param.has("callback")) {
                                callback = param.getString("callback");
                            }

                            // An id that matches no branch leaves data as the empty object, and it
                            // is still sent back.
                            if (commandId.equals("OPEN_DATABASE")) {
                                data.put("result", SqliteInterface.getInstance().openDatabase(dbName));
                            } else if (commandId.equals("CLOSE_DATABASE")) {
                                data.put("result", SqliteInterface.getInstance().closeDatabase());
                            } else if (commandId.equals("BEGIN_TRANSACTION")) {
                                data.put("result", SqliteInterface.getInstance().beginTransaction());
                            } else if (commandId.equals("SET_TRANSACTION_SUCCESSFUL")) {
                                data.put("result", SqliteInterface.getInstance().setTransactionSuccessful());
                            } else if (commandId.equals("END_TRANSACTION")) {
                                data.put("result", SqliteInterface.getInstance().endTransaction());
                            } else if (commandId.equals("INSERT")) {
                                // INSERT uses only table and args; where and bind_array are read
                                // but not passed.
                                data.put("result", SqliteInterface.getInstance().insert(table, args));
                            } else if (commandId.equals("UPDATE")) {
                                // UPDATE passes where, bindArray and args together; DELETE below
                                // passes the same values without args.
                                data.put("result", SqliteInterface.getInstance().update(table, where, bindArray, args));
                            } else if (commandId.equals("DELETE")) {
                                data.put("result", SqliteInterface.getInstance().delete(table, where, bindArray));
                            } else if (commandId.equals("COMMIT_TRANSACTION")) {
                                data.put("result", SqliteInterface.getInstance().commitTransaction());
                            } else if (commandId.equals("ROLLBACK_TRANSACTION")) {
                                data.put("result", SqliteInterface.getInstance().rollbackTransaction());
                            } else if (commandId.equals("EXECUTE_SQL")) {

                                // Routing goes by the query's first word, compared
                                // case-insensitively: "INSERT INTO t ..." goes to executeInsert,
                                // update and delete share updateDelete, and anything else, such as
                                // "CREATE TABLE ...", falls to executeSql. A query with leading
                                // spaces matches no startsWith test and lands in the last branch.
                                if (query.toLowerCase().startsWith("insert")) {
                                    String resultString = SqliteInterface.getInstance().executeInsert(query, bindArray);
                                    // The returned string must be JSON object text, otherwise this
                                    // constructor throws and the catch sends a failure reply
                                    // instead.
                                    data = new JSONObject(resultString);
                                } else if (query.toLowerCase().startsWith("update")) {
                                    String resultString = SqliteInterface.getInstance().updateDelete(query, bindArray);
                                    data = new JSONObject(resultString);
                                } else if (query.toLowerCase().startsWith("delete")) {
                                    String resultString = SqliteInterface.getInstance().updateDelete(query, bindArray);
                                    data = new JSONObject(resultString);
                                } else {
                                    String resultString = "";
                                    // Only a non-empty bind array selects the overload that takes
                                    // bind values, so an empty array runs the plain
                                    // executeSql(query).
                                    if (bindArray != null && bindArray.length() > 0 && !bindArray.equals("")) {
                                        resultString = SqliteInterface.getInstance().executeSql(query, bindArray);
                                    } else {
                                        resultString = SqliteInterface.getInstance().executeSql(query);
                                    }
                                    data = new JSONObject(resultString);
                                }

                            } else if (commandId.equals("EXECUTE_BATCH_SQL")) {

                                // A batch insert returns JSON text that becomes the reply. Any
                                // other batch query replies with result true and the raw returned
                                // string under "data".
                                if (query.toLowerCase().startsWith("insert")) {
                                    String resultString = SqliteInterface.getInstance().executeBatchInsert(query, bindArray);
                                    data = new JSONObject(resultString);
                                } else {
                                    String resultString = SqliteInterface.getInstance().executeBatchSql(query, bindArray);
                                    data.put("result", true);
                                    data.put("data", resultString);
                                }
                            } else if (commandId.equals("EXECUTE_SELECT")) {

                                String resultString = "";
                                // Same selection as for EXECUTE_SQL: an empty bind array runs the
                                // single-argument executeSelect.
                                if (bindArray != null && bindArray.length() > 0 && !bindArray.equals("")) {
                                    resultString = SqliteInterface.getInstance().executeSelect(query, bindArray);
                                } else {
                                    resultString = SqliteInterface.getInstance().executeSelect(query);
                                }
                                data = new JSONObject(resultString);
                            }
                        }

                        // This runs on the executor's thread, so the listener is called off the
                        // thread that issued the request.
                        listener.resultCallback("callback", callback, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            // optJSONObject and optString are used here so a missing "param" or
                            // "callback" cannot throw a second time; the callback name then falls
                            // back to "".
                            JSONObject errParam = json.optJSONObject("param");
                            JSONObject errData = new JSONObject();
                            errData.put("result", false);
                            errData.put("exception_msg", e.getMessage());
                            listener.resultCallback("callback", errParam != null ? errParam.optString("callback") : "", errData);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }

            });
        } else {
            try {
                JSONObject data = new JSONObject();
                data.put("result", false);
                data.put("exception_msg", "Excutor is null");

                // getJSONObject throws when "param" is absent, and then the catch only logs and no
                // reply is sent.
                JSONObject param = json.getJSONObject("param");

                String callback = "";
                if (param.has("callback")) {
                    callback = param.getString("callback");
                }

                listener.resultCallback("callback", callback, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
