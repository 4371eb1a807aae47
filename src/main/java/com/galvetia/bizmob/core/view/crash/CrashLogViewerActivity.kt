/*
 * Shows a crash log text file on screen and lets the user share it by email. onCreate takes the
 * file path and name from the launching intent's extras and binds the views by resource name. If
 * the file exists, it reads the whole file into logContent and shows it. The mail button then
 * sends logContent through a share chooser.
 */
package com.galvetia.bizmob.core.view.crash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import resource.ResourceUtil

class CrashLogViewerActivity : Activity(), View.OnClickListener {

    private var logFilePath: String? = null
    /**
     * initViews requires this extra to be non-null.
     */
    private var logFileName: String? = null
    private var logFile: File? = null

    private var logView: TextView? = null
    private var titleView: TextView? = null
    private var mailButton: Button? = null

    /**
     * Filled by displayLog and reused as the mail body; stays null when the file is missing.
     */
    private var logContent: String? = null

    // Initialize Views
    private fun initViews() {
        logView = findViewById<View>(ResourceUtil.getViewId(this, "txt_log")) as TextView
        titleView = findViewById<View>(ResourceUtil.getViewId(this, "txt_title")) as TextView
        mailButton = findViewById<View>(ResourceUtil.getViewId(this, "btn_mailto")) as Button

        mailButton!!.setOnClickListener(this)

        // An empty name leaves the layout's default title.
        if (logFileName!!.isNotEmpty()) {
            titleView!!.setText(logFileName)
        }
    }

    // Read LogFile and return Log String
    private fun readLogFile(file: File): String {
        // Stays empty if reading fails, so displayLog leaves the view unchanged.
        var text = ""

        try {
            val reader = BufferedReader(FileReader(file))
            val s = StringBuilder()
            var line: String?

            while (true) {
                line = reader.readLine()

                if (line == null) {
                    break
                }

                // readLine strips line endings, so each line gets "\n" back; lines "a" and "b"
                // give "a\nb\n".
                s.append(line).append("\n")
            }

            reader.close()
            text = s.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return text
    }

    // Show LogFile Contents
    private fun displayLog(file: File) {
        logContent = readLogFile(file)

        if (logContent!!.isNotEmpty()) {
            logView!!.setText(logContent)
        }
    }

    // Send Log Files through E-mail

    fun sendMail(address: Array<String>?, subject: String?, body: String?) {
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, address)
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(intent, "Shared"))
    }

    override fun onClick(v: View) {
        // For package com.x the subject is "(com.x) Crash LogFile".
        val appName = "(" + this.packageName + ") Crash LogFile"
        sendMail(
            arrayOf("support@example.com"),
            appName, logContent
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(ResourceUtil.getLayoutId(this, "activity_crash_log_viewer"))

        // Get Intent
        val intent = getIntent()
        logFilePath = intent.getStringExtra("logFilePath")
        logFileName = intent.getStringExtra("logFileName")

        // Views are bound first so that displayLog can write to logView.
        initViews()

        // Try to Open Log File
        logFile = File(logFilePath)
        // Only an existing file is read; otherwise no log text is shown.
        if (logFile!!.exists()) {
            Toast.makeText(this, "File Opened : " + logFilePath, Toast.LENGTH_SHORT).show()
            displayLog(logFile!!)
        }
    }

}
