/*
 * Routes log messages by level to a backend, and optionally to an in-memory buffer and a log file.
 * Each level method compares the shared LogLevel with that level's constant; setLogLevel stores
 * its argument minus one, so only levels above the chosen one pass. A message that passes goes to
 * the backend, is appended to logBuffer while logging is true, and is written to the file while
 * writeFile is true. File output needs setPath and setFileName to be called first, and each line
 * is written on its own new thread.
 */
package com.galvetia.bizmob.core.util.log;

import android.text.TextUtils;
import android.webkit.ConsoleMessage;

import com.galvetia.bizmob.core.manager.BMCManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Logger.java
 * 
 * Logger
 *
 */
public class Logger {
	/**
	 * A level method passes when LogLevel is below its constant. For example, setLogLevel(WARN)
	 * stores 5: w passes (5 < 6) and so does e, but i does not (5 < 5 is false).
	 */
	public static final int DEBUG = 4;
	/**
	 * Passing this to setLogLevel stores 7, which blocks the backend and buffer output of every
	 * level method, e included.
	 */
	public static final int DONTLOGGING = 8;
	public static final int ERROR = 7;
	public static final int FILTER = 3;
	public static final int INFO = 5;
	public static final int VERBOSE = 2;
	public static final int WARN = 6;
	public static final String WEB_TAG = "  FOR_WEB";
	private static final LogBackend logger = new DefaultLogBackend();
	private static String strLogLevel = BMCManager.getInstance().getSetting().getLogLevel();
	/**
	 * This is stored as is, not through setLogLevel. "dev" gives 3, so d, i, w, e and f pass and v
	 * does not. Any other value gives 6, as setDefaultLogLevel would store it.
	 */
	public static int LogLevel = strLogLevel.equals("dev") ? FILTER : ERROR - 1;
	/**
	 * The 1024*1024 figure is only the starting capacity in characters; the buffer grows as lines
	 * are added, and lines are added only while logging is true.
	 */
	public static StringBuffer logBuffer = new StringBuffer(1024*1024);
	public static boolean logging = false;
	public static boolean writeFile = false;
	
	public static ConsoleMessage.MessageLevel[] consoleLogLevel = {ConsoleMessage.MessageLevel.ERROR,
			ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.TIP};
	/**
	 * Both start empty, so writeFile does nothing until setFileName and setPath have both been
	 * given non-empty values.
	 */
	private static String fileName = "";
	private static String path = "";

	public static void d(String tag, String msg) {
		if (LogLevel < DEBUG) {
			logger.debug(tag, msg);
			if(logging) {
				logBuffer.append(getCurrentTime() + " D/" +tag +": " +msg + "\n");
			}
			if(writeFile){
				writeFile(getCurrentTime() + " D/" +tag +": " +msg + "\n");
			}
		}
	}
	
	public static void e(String tag, String msg) {
		if (LogLevel < ERROR) {
			logger.error(tag, msg);
			if(logging) {
				logBuffer.append(getCurrentTime() + " E/" +tag +": " +msg + "\n");
			}
		}
		// This file write sits outside the level check, unlike in the other level methods, so
		// error lines reach the file even under DONTLOGGING.
		if(writeFile){
			writeFile(getCurrentTime() + " E/" +tag +": " +msg + "\n");
		}
	}
	
	public static void f(String tag, String msg) {
		// LogLevel is 2 after setLogLevel(FILTER), which setDefaultLogLevel uses in dev mode; the
		// message then carries WEB_TAG. The initial dev value of 3 takes the else branch, which
		// adds no tag.
		if ( LogLevel == VERBOSE ){
			logger.debug(tag, msg + WEB_TAG);
			if(logging) {
				logBuffer.append(getCurrentTime() + " F/" +tag +": " +msg + WEB_TAG + "\n");
			}
			if(writeFile){
				writeFile(getCurrentTime() + " F/" +tag +": " +msg + WEB_TAG + "\n");
			}
		}else if(LogLevel < DEBUG) {
			logger.debug(tag, msg);
			if(logging) {
				logBuffer.append(getCurrentTime() + " F/" +tag +": " +msg + "\n");
			}
			if(writeFile){
				writeFile(getCurrentTime() + " F/" +tag +": " +msg + "\n");
			}
		}
	}
	public static String getCurrentTime(){
		// A new formatter is built on each call, so no SimpleDateFormat (not thread-safe) is
		// shared between callers.
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		Date date = Calendar.getInstance().getTime();
		
		return df.format(date);
	}
	public static void i(String tag, String msg) {
		if (LogLevel < INFO) {
			logger.info(tag, msg);
			if(logging) {
				logBuffer.append(getCurrentTime() + " I/" +tag +": " +msg + "\n");
			}
			if(writeFile){
				writeFile(getCurrentTime() + " I/" +tag +": " +msg + "\n");
			}
		}

	}
	
	public static void setDefaultLogLevel(){
		// A non-dev setting stores 6, so only e passes. Dev stores 2, so d, i, w, e and f (with
		// WEB_TAG) pass, while v still needs 1 or less.
		setLogLevel((BMCManager.getInstance().getSetting().getLogLevel().equals("dev"))? FILTER:ERROR);
	}
	public static void setFileName(String _fileName) {
		fileName = _fileName;
	}
	
	public static void setLogLevel(int logLevel) {
		LogLevel = logLevel-1;
	}

	public static void setPath(String _path){
		path = _path;
	}
	
	public static void v(String tag, String msg) {
		// Passes only when LogLevel is 1 or less, that is after setLogLevel(VERBOSE) or a lower
		// value.
		if (LogLevel < VERBOSE) {
			logger.verbose(tag, msg);
			if(logging) {
				logBuffer.append(getCurrentTime() + " V/" +tag +": " +msg + "\n");
			}
			if(writeFile){
				writeFile(getCurrentTime() + " V/" +tag +": " +msg + "\n");
			}
		}
	}
	
	public static void w(String tag, String msg) {
		if (LogLevel < WARN) {
			logger.warn(tag, msg);
			if(logging) {
				logBuffer.append(getCurrentTime() + " W/" +tag +": " +msg + "\n");
			}
			if(writeFile){
				writeFile(getCurrentTime() + " W/" +tag +": " +msg + "\n");
			}
		}
	}

	public static void write(int level, String tag, String msg) {
		// Goes straight to the backend, skipping the LogLevel check, the buffer and the file.
		logger.write(level, tag, msg);
	}

	public static void writeFile(final String msg) {
		
		// TextUtils.isEmpty treats null and "" alike, so either unset value skips the write.
		if(!(TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName))){

			// Runs on a new thread, off the calling thread.
			new Thread(new Runnable() {			
				@Override
				public void run() {
					File dir = new File(path);
					if(!dir.exists()){
						dir.mkdirs();
					}
					File file = new File(path, fileName);
					// A missing file is created, and an existing one is added to rather than
					// replaced.
					boolean append = file.exists();
					try {
						FileWriter writer = new FileWriter(file, append);
						BufferedWriter bw = new BufferedWriter(writer);
						try {
							// Every caller's message already ends in a newline, so each entry in
							// the file is followed by an empty line.
							bw.write(msg+"\n");
						} finally {
							bw.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
