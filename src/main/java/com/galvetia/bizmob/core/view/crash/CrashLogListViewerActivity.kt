/*
 * Browses a directory tree of crash log files in a list and opens a chosen file in
 * CrashLogViewerActivity. onCreate reads the starting path from the "logFilePath" extra, and
 * loadDirectory lists a directory with folders first, then files, and installs a new adapter.
 * Opening a folder pushes the current directory onto dirStack. The ".." entry and the back key pop
 * that stack, so moving up retraces the visited path rather than following the file system parent.
 */
package com.galvetia.bizmob.core.view.crash

import android.app.ListActivity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast

import com.galvetia.bizmob.core.application.BMCInit

import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.Stack

import resource.ResourceUtil

class CrashLogListViewerActivity : ListActivity() {
    private var logFilePath: String? = null
    private var adapter: CrashLogAdapter? = null
    private val dirStack: Stack<File?> = Stack()
    private var currentDir: File? = null
    // Set when the viewer opens at the crash log root; no parent entry is shown there.
    private var crashRootMode = false

    private fun loadDirectory(file: File?) {
        var files: Array<File>? = arrayOf()
        // Root mode holds only at the starting level (empty stack) when the start path equals
        // BMCInit.crashLogPath. It gives a fixed title and hides the ".." entry.
        this.crashRootMode = this.dirStack.isEmpty() && this.logFilePath == BMCInit.crashLogPath

        try {
            // listFiles returns null when the path is not a readable directory, which leads to the
            // toast below.
            files = file!!.listFiles()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!this.crashRootMode) {
            setTitle("Current Dir : " + file!!.name)
        } else {
            title = "Crash Log Viewer"
            val actionBar = this.actionBar
            actionBar!!.setIcon(android.R.color.transparent)
        }

        val dirList = ArrayList<LogFileEntry>()
        val fileList = ArrayList<LogFileEntry>()

        if (files == null) {
            Toast.makeText(this, "There is no file or directory.", Toast.LENGTH_SHORT).show()
        } else {
            try {
                for (obj in files) {
                    if (obj.isDirectory) {
                        dirList.add(LogFileEntry(obj.name, "Folder", obj.absolutePath))
                    } else {
                        // The size in bytes becomes the data text. Folders get "Folder" and the
                        // parent entry "Parent Directory", and onListItemClick matches these
                        // texts, ignoring case, to choose an action.
                        fileList.add(LogFileEntry(obj.name, obj.length().toString() + "", obj.absolutePath))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Each group is sorted by LogFileEntry.compareTo, so names order case-insensitively
            // within folders and within files.
            Collections.sort(dirList)
            Collections.sort(fileList)
            dirList.addAll(fileList)
        }

        if (!this.crashRootMode) {
            // ".." is added at index 0 even when listing failed, so the user can still step back.
            dirList.add(0, LogFileEntry("..", "Parent Directory", file!!.parent))
        }

        val resId = ResourceUtil.getLayoutId(this@CrashLogListViewerActivity, "row_crash_log_viewer_file")

        this.adapter = CrashLogAdapter(this@CrashLogListViewerActivity, resId, dirList)
        this.listAdapter = this.adapter
    }

    private fun openLogFile(logFileEntry: LogFileEntry?) {
        val intent = Intent(this, CrashLogViewerActivity::class.java)
        intent.putExtra("logFilePath", logFileEntry!!.path)
        intent.putExtra("logFileName", logFileEntry.name)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Each back press climbs one visited level, and closes the activity at the start level.
        if (this.dirStack.size == 0) {
            finish()
        } else {
            this.currentDir = this.dirStack.pop()
            loadDirectory(this.currentDir)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.logFilePath = intent.getStringExtra("logFilePath")

        // loadDirectory recomputes this flag on every load.
        if (this.logFilePath == BMCInit.crashLogPath) {
            this.crashRootMode = true
        }

        this.currentDir = File(this.logFilePath)
        loadDirectory(this.currentDir)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        val o = this.adapter!!.getItem(position)

        if (o.data.equals("folder", ignoreCase = true)) {
            this.dirStack.push(this.currentDir)
            this.currentDir = File(o.path)
            loadDirectory(this.currentDir)
        } else if (o.data.equals("parent directory", ignoreCase = true)) {
            try {
                // Stack.pop throws when the stack is empty. currentDir then stays unchanged and is
                // reloaded.
                this.currentDir = this.dirStack.pop()
            } catch (e: Exception) {
                Toast.makeText(this, "This is root Directory ", Toast.LENGTH_SHORT).show()
            }

            loadDirectory(this.currentDir)
        } else {
            openLogFile(o)
        }
    }

    inner class LogFileEntry(val name: String?, val data: String, val path: String) :
        Comparable<LogFileEntry>
    {
        /**
         * Names compare lowercased in the default locale, so "Zlog" sorts after "alog". An entry
         * with a null name throws.
         */
        override fun compareTo(other: LogFileEntry): Int {
            if (this.name != null) {
                return this.name.lowercase(Locale.getDefault())
                    .compareTo(other.name!!.lowercase(Locale.getDefault()))
            }

            throw IllegalArgumentException()
        }
    }
}
