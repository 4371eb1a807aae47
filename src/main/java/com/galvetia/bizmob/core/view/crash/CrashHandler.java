/*
 * Records uncaught exceptions to a dated text file and then hands them to whichever default
 * handler was installed before. init installs an instance as the process-wide default handler, and
 * the constructor captures the previous one so uncaughtException can forward to it after writing.
 * The report is written only when AppLog file writing is on, and it gathers device and OS details
 * plus the full cause chain from getStackTrace. removeCrashLogFiles prunes old reports by parsing
 * the yyyyMMdd date embedded in their names, and sendCrashLogToServer posts a report string as a
 * form to a fixed endpoint.
 */
package com.galvetia.bizmob.core.view.crash;

import android.content.Context;
import android.text.TextUtils;

import com.galvetia.bizmob.core.application.BMCInit;
import app.file.FileUtils;
import com.galvetia.bizmob.core.util.http.LegacyHttpClient;
import log.AppLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	public static final String TAG = "CrashHandler";

	/**
	 * Handler that was the default when this instance was built; the last step of
	 * uncaughtException passes every exception to it.
	 */
	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	private Context context;
	/**
	 * Sent as form fields by sendCrashLogToServer; empty unless assigned elsewhere.
	 */
	public static String companyCode = "";
    public static String projectCode = "";

	public CrashHandler(Context context)
	{
		this.context = context;
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void init(Context context) {
		// Calling init more than once chains handlers, since each new instance captures the
		// previous CrashHandler as its delegate.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
	}
	
	
	/**
	 * days 일보다 오래된 crash log 파일을 삭제한다.
	 * @param days
	 */
	public static void removeCrashLogFiles(int days)
	{
		// Only BMCInit.crashLogPath is scanned; a name without an eight-digit date at 9-16 is skipped.
		String[] fileList = getFileList(BMCInit.crashLogPath);

		// getFileList returns null when the path is not a directory; both the null case and the
		// empty case only log.
		if (fileList != null) {
			if (fileList.length > 0) {
				for (int i = 0; i < fileList.length; i++) {
					
					long currentMilliseconds = new Date().getTime();	// 현재 시간 (ms)
					// Characters 9 to 16 of each name must be an eight-digit yyyyMMdd date. A
					// shorter name throws StringIndexOutOfBoundsException, and a name whose date
					// part is not eight digits is skipped.
					String fileName = fileList[i].substring(9, 17);	// error log file 이름의 날짜 부분
					// The default name is errorlog_ followed by yyyyMMdd, so the date starts right
					// after that nine-character prefix, which is why the substring begins at index
					// 9.
					if (!fileName.matches("[0-9]{8}")) {
						continue;
					}
					long fileMilliseconds = convertYYMMDDtoMillisecodns(fileName);
					
					// 86,400,000 ms fits in an int, and aDay * days is computed as a long because
					// aDay is declared long.
					long aDay = 1000 * 60 * 60 * 24;				
					
					AppLog.debug(TAG, "fileName= " + fileName);
					AppLog.debug(TAG, "currentMilliseconds= " + currentMilliseconds);
					AppLog.debug(TAG, "fileMilliseconds= " + fileMilliseconds);
					AppLog.debug(TAG, "aDay= " + aDay);
					AppLog.debug(TAG, "days= " + days);
					
					
					// The file date parses to local midnight, so with days = 1 a file stamped
					// yesterday is deleted as soon as the current time passes today's midnight,
					// and today's file never is.
					if ((currentMilliseconds - fileMilliseconds) > (aDay * days)) {						
						File f = new File(BMCInit.crashLogPath, fileList[i]);
						if (f.exists())
						{
							f.delete();
							AppLog.debug(TAG, f.getName() + " is deleted !");
						}
					}
				}
			} else {
				AppLog.debug(TAG, "Crash Log file is not exist!!");
			}
		} else {
			AppLog.debug(TAG, "Crash Log file is not exist!!");
		}
	}

	// file 이름(yyyyMMdd)에 대한 시간 추출
	public static long convertYYMMDDtoMillisecodns(String fileName) {
		// Parsing uses the default time zone, yielding midnight of that day in local time.
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = null;

		try {
			date = fileNameFormat.parse(fileName);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date.getTime();
	}

	private String getCurrentDate()
	{
		// Produces the same yyyyMMdd form that removeCrashLogFiles later reads back from the file
		// name.
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();

		return fileNameFormat.format(date);
	}

	// 로그 디렉토리의 파일 목록을 가져온다. 디렉토리가 아니면 null 을 반환한다.
	public static String[] getFileList(String path)
	{
		File dir = new File(path);

		String[] lst = null;

		if (dir.isDirectory())
		{

			// File.list can also return null on an I/O error, which callers treat the same as a
			// missing directory.
			lst = dir.list();

		}
		return lst;
	}

	/**
	 * 에러 정보를 String으로 변환한다.
	 * 
	 * @param throwable
	 * @return
	 */
	private String getStackTrace(Throwable throwable)
	{

		StringWriter stringWriter = new StringWriter();

		PrintWriter printWriter = new PrintWriter(stringWriter);

		// Walks the cause chain outermost first, appending each throwable's printStackTrace output
		// to one buffer.
		while (throwable != null)
		{
			throwable.printStackTrace(printWriter);
			throwable = throwable.getCause();

		}
		String result = stringWriter.toString();

		printWriter.close();

		return result;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		Date now;
		String packageName;
		String kernelVersion;
		String osVersion;
		int sdkVersion;
		String device;
		String model;
		String product;

		// When file writing is off, nothing is recorded and the exception goes straight to the
		// previous handler.
		if(AppLog.INSTANCE.isWriteFile()){
		
    		kernelVersion = System.getProperty("os.version");
    		packageName = context.getPackageName();
    		osVersion = android.os.Build.VERSION.RELEASE;
    		sdkVersion = android.os.Build.VERSION.SDK_INT;
    		device = android.os.Build.DEVICE;
    		model = android.os.Build.MODEL;
    		product = android.os.Build.PRODUCT;
    	
    		now = new Date();
    		// Uses a 12-hour clock with an AM/PM marker, in the default locale.
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd, hh:mm:ss a");
    	
    		String crashTime = simpleDateFormat.format(now).toString();
    	
    		String crashLog = "";
    		crashLog += "##################Crash Report Start################" + "\n";
    		crashLog += "##1. Crash Occurred Time##" + "\n";
    		crashLog += crashTime + "\n";
    		crashLog += "##2. Package Name##" + "\n";
    		crashLog += packageName + "\n";
    		crashLog += "##3. Kernel Version##" + "\n";
    		crashLog += kernelVersion + "\n";
    		crashLog += "##4. OS Version(API Level)##" + "\n";
    		crashLog += osVersion + "(" + Integer.toString(sdkVersion) + ")\n";
    		crashLog += "##5. Device ##" + "\n";
    		crashLog += device + "\n";
    		crashLog += "##6. Device Model##" + "\n";
    		crashLog += model + "\n";
    		crashLog += "##7. Device Product##" + "\n";
    		crashLog += product + "\n";
    		crashLog += "##8. StackTrace##" + "\n";
    		crashLog += getStackTrace(throwable);
    		crashLog += "##################Crash Report End################" + "\n";
    		crashLog += "\n";
    		
    		AppLog.debug(TAG, "crash log file save path = " + BMCInit.crashLogPath);
    		
    		String logPath = "";
    		String defaultLogPath = FileUtils.resolvePath("internal", "log");
    		// An empty crashLogPath falls back to the internal log directory, which is created
    		// along with any missing parents.
    		logPath = TextUtils.isEmpty(BMCInit.crashLogPath) ? defaultLogPath : BMCInit.crashLogPath;
    		File dirPath = new File(logPath);
    		if(!dirPath.exists())dirPath.mkdirs();
    		
    		// A fixed BMCInit.logFileName puts every crash in one file; otherwise there is one
    		// file per day, named errorlog_yyyyMMdd.txt.
    		String logfile = TextUtils.isEmpty(BMCInit.logFileName)? "errorlog_" + getCurrentDate() + ".txt" : BMCInit.logFileName;
    		File file = new File(dirPath, logfile);		// 파일을 생성할 디렉토리와 textfile 이름 설정
    		boolean append = false;
    		// An existing file is appended to, so several crashes on the same day accumulate;
    		// otherwise a new file is created.
    		if(file.exists()){										
    			append = true;
    		}else{
    			append = false;	
    		}
    		
    		//2. 파일 쓰기
    		FileWriter fileWriter;
    		BufferedWriter writer = null;
    		
    		try
    		{
    			fileWriter = new FileWriter(file, append);
    			writer = new BufferedWriter(fileWriter);

    			// 1. 다음 메소드를 통해서 로그파일에 로그를 저장함
    			writer.write(crashLog + "\n");

    			writer.close();
    		} catch (IOException e)
    		{
    			// Write failures are only printed, so forwarding to the previous handler still
    			// happens.
    			e.printStackTrace();
    		} finally
    		{
    			if (writer != null)
    			{
    				try
    				{
    					writer.close();
    				} catch (IOException e)
    				{
    					e.printStackTrace();
    				}
    			}
    		}
		}
		
		// 기본 handler 로 전달
		uncaughtExceptionHandler.uncaughtException(thread, throwable);
	}
	
	
	/**
	 * 서버로 로그정보를 전송한다.
	 * 
	 * @param txtInfo
	 */
	public void sendCrashLogToServer(String txtInfo)
    {
		BasicHttpResponse response = null;
		HttpEntityEnclosingRequestBase httpRequest = null;
		HttpClient httpClient = null;
		
		String serverIP = "https://crash-report.example";
		String url = "/crash/add";
		String urlinfo = serverIP + url;

		try
		{
			// The request runs synchronously on the calling thread, through the client returned by
			// LegacyHttpClient.
			httpRequest = new HttpPost(urlinfo);
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			
            paramsList.add(new BasicNameValuePair("osType", "Android"));
            paramsList.add(new BasicNameValuePair("companyCode", companyCode));
            paramsList.add(new BasicNameValuePair("projectCode", projectCode));
            paramsList.add(new BasicNameValuePair("txtInfo", txtInfo));
            
			// Concatenating with an empty string turns the charset into its name, UTF-8, for the
			// form encoding.
			httpRequest
				.setEntity(new UrlEncodedFormEntity(paramsList, ""
					+ StandardCharsets.UTF_8));
			
			String resString = "";
			httpClient = LegacyHttpClient.getHttpClient();
			response = (BasicHttpResponse) httpClient.execute(httpRequest);
			
			int respStatCode = response.getStatusLine().getStatusCode();
			
			AppLog.debug(TAG, "status code = " + respStatCode);
			
			// Only a 200 response has its body read and logged; any other status is logged by code
			// alone, and an IOException is printed without rethrowing.
			if (respStatCode == HttpStatus.SC_OK)
			{
				resString = EntityUtils.toString(response.getEntity(), "UTF-8");
				AppLog.debug(TAG, "resString = " + resString);
				
			} else
			{
				AppLog.debug(TAG, "responseCode = " + respStatCode);
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}
    }	
}
