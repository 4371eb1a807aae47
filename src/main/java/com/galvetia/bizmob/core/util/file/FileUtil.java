/*
 * Static helpers copy, move, delete, list and inspect files, and turn a storage type keyword plus
 * a relative path into a full path. Paths that begin with ImageUtil.ASSET_ROOT are read through
 * the application context's AssetManager in copyFile and fileExist; every other path goes straight
 * to java.io.File. fileMove renames within one folder and otherwise calls fileCopy and then
 * delete, and fileCopy uses makeDir and copyFile, recursing into subfolders. getExt feeds both
 * getMimetypeString and isImage. BMCInit.context must be set before asset paths are used, or
 * before the "external", "absolute" or "camera" types are resolved on Android R and later.
 */
package com.galvetia.bizmob.core.util.file;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.util.res.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {
	/**
	 * Log tag shared by most methods here; delete passes its own literal tag instead.
	 */
	public static String TAG = "FileUtil";

	/**
	 * copyFile
	 * @param oldPath
	 * @param newPath
	 * @return
	 * @throws Exception 
	 */
	public static boolean copyFile(String oldPath, String newPath) throws Exception {

		boolean result = true;
		// Asset branch: replace strips every occurrence of ASSET_ROOT, and what remains is the
		// name passed to AssetManager.open. The parent folder of newPath is not created here;
		// fileCopy calls makeDir before it calls copyFile.
		if(oldPath.startsWith(ImageUtil.ASSET_ROOT)){
			AssetManager assetManager = BMCInit.context.getAssets();
			InputStream fis;
			try{
				fis = assetManager.open(oldPath.replace(ImageUtil.ASSET_ROOT, ""));
				// Any failure to open, read or write is caught below, logged, and reported as
				// false rather than thrown.
				try (InputStream in = fis; FileOutputStream fos = new FileOutputStream(newPath)) {
				int read; 
				byte[] buffer = new byte[1024]; 
				while((read = fis.read(buffer)) != -1){ 
					fos.write(buffer, 0, read); 
				} 
				fis.close(); 
				fos.flush();
				fos.close();
				}
			}catch(Exception e){
				Logger.e(TAG, e.getMessage());
				Logger.i(TAG, "Failed to copy rect_sky file from asset.");
				return false;
			}
			Logger.i(TAG, "Succeed to copy rect_sky file from asset.");


		} else {
			File oldFile = null;

			// A missing source gives false without throwing, whereas I/O errors in the file branch
			// below are rethrown, so callers must handle both outcomes.
			if(!new File(oldPath).exists()){
				// 파일이 없는 경우 복사하지 않는다.
				Logger.i(TAG, "File not Found : " + oldPath);
				result = false;
			}else{
				oldFile = new File(oldPath);

				File newFile = new File(newPath);
				try {
					try (FileInputStream inputStream = new FileInputStream(oldFile);
						 FileOutputStream outputStream = new FileOutputStream(newFile);
						 FileChannel fcin =  inputStream.getChannel();
						 FileChannel fcout = outputStream.getChannel()) {
						// The copy is a single channel transfer from position 0 of the source's
						// current size; an empty source produces an empty target file.
						long size = fcin.size();
						fcin.transferTo(0, size, fcout);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return result;
	}

	
	/*
     * 파일 또는 디렉토리 삭제
     */
	public static boolean delete(File file) {
		// Returns the result of deleting the top-level file or directory itself; the results of
		// deleting children are not collected.
		Logger.i("FileUtil", "file.getAbsolutePath()" + file.getAbsolutePath());
		if(file.getAbsolutePath() == ""){
			Logger.i("FileUtil", "Error delete file" + file);
			return false;
		}
		// Children are emptied recursively before each is deleted, then the directory itself.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				delete(f);
				Logger.i("FileUtil", "delete directory" + f.getAbsolutePath() + ", name:" + f.getName());
				try {
					// A second delete attempt on a child already handled by the recursive call;
					// its result is ignored.
					f.delete();
				} catch (Exception e) {
				}
			}
			// File.delete fails on a non-empty directory, so any child that could not be removed
			// makes this return false.
			return file.delete();
		} else {
			try {
				Logger.i("FileUtil", "delete file" + file.getAbsolutePath() + ", name:" + file.getName());
				return file.delete();
			} catch (Exception e) {
			}
		}
        
        // Reached only when deleting the file threw.
        return false;
    }
	
	/*
	 * 파일 또는 디렉토리 복사
	 * @param oldPath
	 * @param newPath
	 * @return
	 */ 
	public static boolean fileCopy(String oldPath, String newPath) {
		// A directory copy returns true only once every child has been copied.
		boolean result = false;
		File file = null;
		try {

			// A path that does not exist is not a directory, so it takes the file branch and
			// copyFile returns false for it. A copyFile exception is caught below and also yields
			// false.
			file = new File(oldPath);

			// 파일일 경우
			if (!file.isDirectory()) {
				

				// 대상 경로의 상위 디렉토리를 생성해준다.
				makeDir(newPath);
			
				result = copyFile(oldPath, newPath);
				
				
			} else {

				// 폴더이면
				String fileList[] = file.list();
				// The result of mkdirs is not checked; a failure surfaces later when the child
				// copies fail.
				File cFile = new File(newPath);

				if (!cFile.exists())
					cFile.mkdirs();

				for (int i = 0; i < fileList.length; i++) {
					
					// Child paths are joined with "/", so oldPath "a/b" with entry "c.txt" gives
					// "a/b/c.txt".
					String oldPathNew = oldPath + "/" + fileList[i];
					String newPathNew = newPath + "/" + fileList[i];

					
					// The first failing child ends the copy at once and returns false, so children
					// already copied stay at the destination.
					if (!new File(oldPathNew).isDirectory()) {
						// 파일이면 복사한다.
						if (!copyFile(oldPathNew, newPathNew))
							return false;
					} else {
						// 폴더이면 재귀 호출 한다.
						if (!fileCopy(oldPathNew,newPathNew))
							return false;
					}
				}
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/*
	 * 파일 존재 여부 확인
	 * @param path
	 * @return
	 */ 
	public static boolean fileExist(String path) {
		boolean result = true;
		if(path.startsWith(ImageUtil.ASSET_ROOT)){
			AssetManager asm = BMCInit.context.getAssets();
			String fname = path.replace(ImageUtil.ASSET_ROOT, "");
			try {
				// Opening and immediately closing the asset only tests that it is present; an
				// IOException means it is absent.
				asm.open(fname).close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}else{
			result = new File(path).exists();
		}
		
		return result;
	}
	/*
	 * 파일 또는 디렉토리 이동
	 * @param oldPath
	 * @param newPath
	 * @return
	 */ 
	public static boolean fileMove(String oldPath, String newPath) {
		boolean result = false;
		File file = null;
		try {
			file = new File(oldPath);
			if(file.exists()){
				Logger.i(TAG, "rename to : " + oldPath + " : " + newPath);
		
				
				// Only the text before the last "/" is compared. "/d/a/x.zip" to "/d/a/y.zip"
				// shares "/d/a" and is renamed, while "/d/b/y.zip" is copied and the source
				// deleted. A path with no "/" makes substring throw, and the catch below turns
				// that into false.
				int oldIndex=oldPath.lastIndexOf("/");
				int newIndex=newPath.lastIndexOf("/");
				
				//같은폴더에 있는 것을 ( 파일명만 변경할 경우(압축 해제))					
				if (oldPath.substring(0, oldIndex).equals(newPath.substring(0, newIndex)))  				
				{
					File newFile = new File(newPath);
					
				    boolean bResult = file.renameTo(newFile);				        
				        
				    if (!bResult) {
				    	Logger.i(TAG, "fail renameTo : " + oldPath);
				    }else{
				    	result = true;
				    }
				        
				     // 파일을 다른 폴더로 복사하고 삭제하는 경우          
				} else {     
					
					 // Copy then delete the source. The source is kept and false is returned when
					 // the copy fails.
					 if (!fileCopy(oldPath, newPath)) {
						 Logger.i(TAG, "fail copy : " + oldPath);
						 return false;
					 }
					 
					 // delete removes the source, its contents included.
					 delete(file);

					 //디렉터리를 삭제  
				     file.delete();
				     
				     // Success is reported once the copy succeeds; whether the source was actually
				     // deleted is not checked.
				     result = true;
				}    
			}else{
				result = false;
				Logger.i(TAG, "file not exist : " + oldPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/*
     * 파일 또는 디렉토리의 절대 경로를 리턴
     */
	
	public static String getAbsolutePath(String strType, String strPath){
		 // path starts as the input, so an unknown type, or "absolute" below Android R, returns
		 // strPath unchanged.
		 String path = strPath;
		    
		 // Paths already under the internal root or the external storage root are returned as
		 // given, whatever strType says.
		 if (strPath.startsWith(ImageUtil.ROOT_PATH)) { 
			 path = strPath;
			 Logger.i(TAG, "internal AbsolutePath : " + strPath);
		 } else if(strPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			 path = strPath;
			 Logger.i(TAG, "external AbsolutePath : " + strPath);
		}else{
		    	    //storage 타입 체크
			  
				 if (strType.equals("internal")){
					 // Joined without adding "/", unlike "external", so any separator must come
					 // from ROOT_PATH or strPath.
					 path = ImageUtil.ROOT_PATH + strPath;					 
				 }				
				 else if (strType.equals("external")) {
					 // On Android R and later the app-specific external files folder is used; on
					 // earlier versions the shared external storage root is used. For example,
					 // "doc/a.pdf" becomes that folder followed by "/doc/a.pdf".
					 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
						 path = BMCInit.context.getExternalFilesDir(null).getAbsolutePath() + "/" + strPath;
					 else
						 path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + strPath;
				 }				
				 else if (strType.equals("temporary")){
					 // "temporary" and "download" resolve identically, under the download
					 // service's folder.
					 path = AbstractDownloadService.getDownloadPath() + strPath;
				 }
				 else if (strType.equals("download")){
					 path = AbstractDownloadService.getDownloadPath() + strPath;
				 }
				 else if (strType.equals("contents")) {
					 path = ImageUtil.ROOT_PATH + ImageUtil.CONTENT_ROOT+ "/" +strPath;
				 }
				 else if (strType.equals("absolute")) {
					 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
						 path = BMCInit.context.getExternalFilesDir(null).getAbsolutePath() + "/" + strPath;

				 }
				 else if(strType.equals("camera")){
					 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
						 path = BMCInit.context.getExternalFilesDir(null).getAbsolutePath()+"/DCIM/Camera/"+strPath;
					 else
						 path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera/"+strPath;
				 } else if (strType.equals("assets")) {
					 Logger.i(TAG, ImageUtil.ASSET_ROOT + strPath);
					 // The result carries ASSET_ROOT, so copyFile and fileExist will read it
					 // through AssetManager.
					 path = ImageUtil.ASSET_ROOT + strPath;
				 }
				 else{
					 Logger.i(TAG, "maybe error : " + strPath);
				 }
			}
		 
		return path;
	}

	public static JSONObject getDirectoryInfo(String rootPath){
		// The result has the shape {"directory_info":[{"file_path","is_directory"}],"result":bool}
		// and covers immediate children only. The array is put into the result before it is
		// filled, and entries added later still appear because the object holds the same array. An
		// exception is printed and swallowed, and whatever was filled so far is returned.
		JSONObject result = new JSONObject();
		JSONArray directoryInfo = new JSONArray();
		try{
			File rootDir =  new File(rootPath);
			if(rootDir.exists()){
				result.put("directory_info", directoryInfo);
				result.put("result", true);
				String[] fileArray = rootDir.list();
				for (int i = 0; i < fileArray.length; i++) {
					JSONObject obj =  new JSONObject();
					File tmpFile = new File(rootPath, fileArray[i]);
					if(tmpFile.isDirectory())
					{
						obj.put("file_path", tmpFile.getPath());
						obj.put("is_directory", true);
						directoryInfo.put(obj);
					}
					else
					{
						obj.put("file_path", tmpFile.getPath());
						obj.put("is_directory", false);
						directoryInfo.put(obj);
					}
					Logger.i(TAG, "getDirectoryInfo : " + tmpFile.getPath());
				}
			}
			else{
				Logger.i(TAG, "notFound : " + null);
				result.put("directory_info", directoryInfo);
				result.put("result", false);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		Logger.i(TAG, result.toString());
		return result;
	}


	public static String getExt(String filename) {
		// The extension is taken after the last dot: "a.tar.gz" gives "gz", while "README" and
		// "file." both give an empty string.
		int dotPos = filename.lastIndexOf('.');
		if (dotPos == -1)
			dotPos = filename.length();
		else
			dotPos++; // '.' 은 제외한다.
		return filename.substring(dotPos);
	}

	/**
	 * MimeType 구하기
	 * 
	 * @param filePath 
	 * @return
	 */
	public static String getMimetypeString(String filePath) {
		String type = null;
		File file = new File(filePath);
		// Only the lowercased file name is used, so dots in directory names cannot be mistaken for
		// an extension. MimeTypeMap returns null for an unknown extension.
		String path = file.getName().toLowerCase();
		String extName = FileUtil.getExt(path);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		type = mime.getMimeTypeFromExtension(extName);
		return type;
	}

	public static boolean isImage(String name) {
		// The comparison is case-insensitive, so "photo.JPG" counts as an image.
		String ext = FileUtil.getExt(name);
		ext = ext.toLowerCase();
	
		if (ext.equals("jpg"))
			return true;
		if (ext.equals("jpeg"))
			return true;
		if (ext.equals("bmp"))
			return true;
		if (ext.equals("png"))
			return true;
		if (ext.equals("gif"))
			return true;

		return false;
	}

	/**
	 * 폴더 생성
	 * @param filePath
	 */
	public static void makeDir(String filePath) {

		String dirPath = "";
		// Keeps the text before the last "/": "/sdcard/a/b.txt" ensures "/sdcard/a" exists. For
		// "b.txt" or "/b.txt", dirPath stays empty.
		int endIndex = filePath.lastIndexOf('/');
		if (endIndex > 0)
			dirPath = filePath.substring(0, endIndex);

		// 폴더가 존재하는지 파악해서 없으면 만든다.
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
}
