/*
 * Routes tagged log lines to an Android log sink, to an in-memory buffer when logging is on, to an
 * appended file written on a background thread when isWriteFile is on, and to a LogSender when
 * logUtil is set. Each call compares the stored level against its constant, and lower stored
 * levels let more through. The sender receives every message whatever the level. The level starts
 * from the manager's configured string and can change later through setLogLevel or
 * refreshLogLevel.
 */
package log

import android.text.TextUtils
import android.webkit.ConsoleMessage
import com.galvetia.bizmob.core.manager.BMCManager
import json.JsonObject2
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

object AppLog {
    var isWriteFile = false
    @JvmStatic
    var logUtil: LogSender? = null
    @JvmField
    var logging = false
    private val logger: LogSink = AndroidLogSink()
    @JvmField
    var logBuffer = StringBuffer(1024 * 1024) // initial capacity of 1MB
    /**
     * Read when AppLog is first used, so getManager() must already return non-null then, or
     * initialization fails with a NullPointerException.
     */
    private val strLogLevel = BMCManager.getManager()!!.logLevel

    const val VERBOSE = 2
    const val FILTER = 3
    const val DEBUG = 4
    const val INFO = 5
    const val WARN = 6
    const val ERROR = 7
    const val DONTLOGGING = 8

    const val WEB_TAG = "  FOR_WEB"

    /**
     * "dev" starts at FILTER and any other value at one below ERROR, as setLogLevel would store it.
     */
    private var level = if (strLogLevel == "dev") {
        FILTER
    } else {
        ERROR - 1
    }

    val logLevel: Int
        get() = level

    val timestamp: String
        get() = SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().time)

    fun setLogLevel(logLevel: Int) {
        // Stores one below the given value, so setLogLevel(INFO) stores 4; info (4 < 5) then logs
        // while debug and logFilter (4 < 4 is false) stay silent.
        level = logLevel - 1
    }

    @JvmStatic
    fun debug(tagString: String, msgString: String?) {
        // at VERBOSE level the message is marked with WEB_TAG
        if (level == VERBOSE) {
            logger.debug(tagString, msgString + WEB_TAG)
            if (logging == true) {
                logBuffer.append(timestamp + " F/" + tagString + ": " + msgString + WEB_TAG)
            }
            if (isWriteFile == true) {
                writeAsync("$timestamp F/$tagString: $msgString$WEB_TAG")
            }
        } else if (level < DEBUG) {
            // A stored FILTER (3) lands here and logs without WEB_TAG; at DEBUG and above nothing
            // is written locally.
            logger.debug(tagString, msgString)
            if (logging == true) {
                logBuffer.append("$timestamp F/$tagString: $msgString")
            }

            if (isWriteFile == true) {
                writeAsync("$timestamp F/$tagString: $msgString")
            }
        }


        if (logUtil != null) {
            val data = JsonObject2()
            data.put("log_level", "f")
            data.put("log", "$timestamp F/$tagString: $msgString")
            logUtil!!.send("log", data)
        }
    }


    @JvmStatic
    fun error(tagString: String, msgString: String?) {
        if (level < ERROR) {
            logger.error(tagString, msgString)
            if (logging == true) {
                logBuffer.append("$timestamp E/$tagString: $msgString")
            }
        }
        // Unlike the other methods, the file write here runs outside the level check, so errors
        // reach the file at any level once isWriteFile is on.
        if (isWriteFile == true) {
            writeAsync("$timestamp E/$tagString: $msgString")
        }
        if (logUtil != null) {
            val data = JsonObject2()
            data.put("log_level", "e")
            data.put("log", "$timestamp E/$tagString: $msgString")
            logUtil!!.send("log", data)
        }
    }

    @JvmStatic
    fun logFilter(tagString: String, msgString: String?) {
        if (level < DEBUG) {
            logger.debug(tagString, msgString)
            if (logging == true) {
                logBuffer.append("$timestamp D/$tagString: $msgString")
            }
            if (isWriteFile == true) {
                writeAsync("$timestamp D/$tagString: $msgString")
            }
        }
        if (logUtil != null) {
            val data = JsonObject2()
            data.put("log_level", "d")
            data.put("log", "$timestamp D/$tagString: $msgString")
            logUtil!!.send("log", data)
        }
    }


    @JvmStatic
    fun info(tagString: String, msgString: String?) {
        if (level < INFO) {
            logger.info(tagString, msgString)
            if (logging == true) {
                logBuffer.append("$timestamp I/$tagString: $msgString")
            }
            if (isWriteFile == true) {
                writeAsync("$timestamp I/$tagString: $msgString")
            }
        }
        if (logUtil != null) {
            val data = JsonObject2()
            data.put("log_level", "i")
            data.put("log", "$timestamp I/$tagString: $msgString")
            logUtil!!.send("log", data)
        }
    }

    private val consoleLogLevel = arrayOf(
        ConsoleMessage.MessageLevel.ERROR,
        ConsoleMessage.MessageLevel.WARNING,
        ConsoleMessage.MessageLevel.TIP);

    /**
     * Returns the same array each time, not a copy.
     */
    fun getConsoleLogLevelValues() = consoleLogLevel

    // Re-reads the configured log level and applies it
    @JvmStatic
    fun refreshLogLevel() {
        val logLevel = BMCManager.getManager()!!.logLevel
        // A "dev" setting passes FILTER, which setLogLevel stores as VERBOSE (2), so debug then
        // adds WEB_TAG; any other value stores 6, leaving only error writing locally.
        val logLevelNumber = if (logLevel == "dev") {
            FILTER
        } else {
            ERROR
        }
        setLogLevel(logLevelNumber)
    }
    /** The log file's name and folder, which a caller sets before turning isWriteFile on. */
    var fileName = ""
    var path = ""
    /**
     * Creates the folder when missing and appends when the file exists; use closes the writer and
     * the FileWriter beneath it even when appendLine throws.
     */
    private fun writeToFile(str: String) {
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(path, fileName)
        val isExist = file.exists()
        try {
            val fw = FileWriter(file, isExist)
            val bw = BufferedWriter(fw)
            bw.use { it.appendLine(str) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun writeAsync(str: String) {
        // Unless both path and fileName are set, the line is dropped. Each line gets its own
        // thread, so nothing orders the writes of calls made close together.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) return

        val run = Thread {
            writeToFile(str)
        }
        // start() executes writeToFile on a new thread, off the calling thread.
        run.start()
    }
}
