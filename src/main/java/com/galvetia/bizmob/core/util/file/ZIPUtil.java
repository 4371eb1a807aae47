/*
 * Builds zip archives from a file or directory tree, and extracts archives into a target folder.
 * compress opens a ZipOutputStream and hands it to zipDir, which recurses through folders and
 * names each entry by its path relative to the source root. decompress walks the ZipFile entries
 * and skips hidden names and any entry whose canonical path lies outside the target. It creates
 * folders through buildDirectory, deletes an existing file at an entry's path, and streams the
 * entry's data through copyInputStream.
 */
package com.galvetia.bizmob.core.util.file;

import com.galvetia.bizmob.core.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZIPUtil {

	private static String TAG = "ZIPUtil";

	/**
	 * Returns true if the path already exists or mkdirs succeeds; only exists() is checked, so an
	 * existing regular file at that path also counts as success.
	 */
	private static boolean buildDirectory(File file) {
		boolean rst = false;
		if (!file.exists()) {
			rst = file.mkdirs();
			Logger.d(TAG, "Create Directory : " + rst +"   " + file.getAbsolutePath());
		}else{
			rst = true;
		}
		
		return rst;
	}

	/**
	 * 압축한다.
	 * @param src
	 * @param ZipFileName
	 * @return
	 * @throws IOException
	 */
	public static boolean compress(File src, File ZipFileName)throws IOException {
		// Closing zos also closes fos and writes the archive's central directory. The method
		// returns true whenever it does not throw, so callers learn of failures only through an
		// IOException.
		FileOutputStream fos = new FileOutputStream(ZipFileName);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			// The empty prefix keeps the root folder's own name out of entry names: a source
			// "/x/dir" holding "a.txt" and "sub/b.txt" gives the entries "a.txt" and "sub/b.txt".
			// A single-file source "/x/f.txt" gives the entry "f.txt".
			zipDir(src.getAbsolutePath(), zos, "");
		} finally {
			zos.close();
		}

		return true;
	}
	/**
	 * 실제로 압축하는 부분 
	 * @param zipDir
	 * @param zos
	 * @param path
	 * @throws IOException
	 */
	private static void zipDir(String zipDir, ZipOutputStream zos, String path)throws IOException {

		File zipDirFile = new File(zipDir);
		String[] dirList = zipDirFile.list();
		byte[] readBuffer = new byte[1024];
		if (zipDirFile.isDirectory() != true) {
			FileInputStream fis = new FileInputStream(zipDirFile);
			try {
				ZipEntry anEntry = new ZipEntry(path + zipDirFile.getName());
				zos.putNextEntry(anEntry);
				int bytesIn = fis.read(readBuffer);
				while (bytesIn != -1) {
					zos.write(readBuffer, 0, bytesIn);
					bytesIn = fis.read(readBuffer);
				}
			} catch (Throwable e) {
				// 단일 파일 압축 중 오류는 파일을 닫고 호출한 곳으로 전달한다.
				fis.close();
				// A read or write error on a single-file source is passed on to the caller of
				// compress.
				throw e;
			}
			fis.close();
		} else {
			File f;
			FileInputStream fis;
			ZipEntry anEntry;
			int bytesIn;

			// Entries are created only for files, so an empty subfolder leaves no trace in the
			// archive.
			for (int i = 0; i < dirList.length; i++) {

				f = new File(zipDirFile, dirList[i]);

				if (f.isDirectory()) {
					// The prefix grows by one folder name and "/" at each level of recursion.
					zipDir(f.getPath(), zos, path + f.getName() + "/");
					continue;
				}

				fis = new FileInputStream(f);

				try {

					anEntry = new ZipEntry(path + f.getName());
					zos.putNextEntry(anEntry);
					bytesIn = fis.read(readBuffer);
					while (bytesIn != -1) {
						zos.write(readBuffer, 0, bytesIn);
						bytesIn = fis.read(readBuffer);
					}

				} finally {
					fis.close();
				}
			}
		}
	}

	/**
	 * copyInputStream
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private static void copyInputStream(InputStream in, OutputStream out)throws IOException {
		if(in == null || out == null){
			Logger.i("", "");
		}
		// Copies through an 8 KB buffer until read returns -1. Both streams are closed afterwards,
		// so the close calls in decompress's finally block are second closes.
		byte[] buf = new byte[8 * 1024];
		int len;
		while ((len = in.read(buf)) >= 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * 압축 풀기.
	 * 
	 * @param fileName zip 파일
	 * @param toPath 최종 풀고자 하는 폴더.
	 * @return
	 * @throws Exception
	 */
	public static boolean decompress(File fileName, File toPath) throws Exception {
		if (!fileName.exists()) {
			throw new IOException(fileName.getAbsolutePath() + " does not exist");
		}
		if (!buildDirectory(toPath)) {
			throw new IOException("Could not create directory: " + toPath);
		}

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(fileName);
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();

				// Skips hidden entries and logs them; skipped entries do not make the method
				// return false.
				if (!isVaildFileName(entry.getName())) {
					Logger.e(TAG, "File Name Error : "+entry.getName());
					continue;
				}
				// new File(parent, child) joins the two, so entry "a/b.txt" under "/t" becomes
				// "/t/a/b.txt" even with the separator prepended.
				File file = new File(toPath, File.separator +entry.getName());

				// Compares canonical paths, so an entry such as "../x" that resolves outside
				// toPath is logged and skipped.
				if (!isInsideDirectory(toPath, file)) {
					Logger.e(TAG, "File Name Error : "+entry.getName());
					continue;
				}

				// Runs for every entry, folder entries included, so files whose folders have no
				// entries of their own still get a parent.
				if (!buildDirectory(file.getParentFile())) {
					throw new IOException("Could not create directory: "
							+ file.getParentFile());
				}

				if (!entry.isDirectory()) {

					if (file.exists()) {
						//기존 파일이 존재하면 삭제 한다
						file.delete();
						if (Logger.LogLevel < 3) {
							Logger.i(TAG, "Delete File : "+file.getAbsolutePath());
						}
					}
					InputStream is = zipFile.getInputStream(entry);
					if(is == null){
						Logger.i("", "");
					}

					OutputStream os = new BufferedOutputStream(
							new FileOutputStream(file), 8 * 1024);
					try {
						copyInputStream(is, os);
					} finally {
						os.close();
						if (is != null) {
							is.close();
						}
					}

				} else {
					if (!buildDirectory(file)) {
						throw new IOException("Could not create directory: "+ file);
					}
				}
			}
		} catch (Exception e) {
			// Errors are rethrown unchanged; the finally block closes the archive in every case.
			throw e;
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
		return true;
	}

	/**
	 * 압축 해제 대상 파일이 지정한 폴더 안에 위치하는지 확인한다.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling with the same prefix is rejected: for base
		// "/data/out", the file "/data/output/x" does not match "/data/out/".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * 마지막 경로 요소가 "." 으로 시작하는 파일(숨김 파일)은 압축 해제 대상에서 제외한다.
	 */
	private static boolean isVaildFileName(String fileName) {

		boolean rst = true;
		// Only the last path element is tested. "dir/.hidden" yields ".hidden" and is rejected;
		// "a.txt" has no "/", so lastIndex is -1 and the whole name is tested. A folder entry
		// ending in "/" yields an empty last element and is accepted.
		int lastIndex = fileName.lastIndexOf("/");

		if (fileName.substring(lastIndex+1).startsWith(".")) {
			rst = false;
		}

		return rst;
	}
}
