/*
 * Sends AppLog's debug, error and info lines to the platform log; AndroidLogSink passes each
 * message through toString, so a null message prints as "null".
 */
package log

import android.util.Log

/** Where AppLog's lines go: the platform log. */
interface LogSink {
    fun debug(tag: String, msg: String?)
    fun error(tag: String, msg: String?)
    fun info(tag: String, msg: String?)
}

class AndroidLogSink : LogSink {
    override fun debug(tag: String, msg: String?) { Log.d(tag, msg.toString()) }
    override fun error(tag: String, msg: String?) { Log.e(tag, msg.toString()) }
    override fun info(tag: String, msg: String?) { Log.i(tag, msg.toString()) }
}
