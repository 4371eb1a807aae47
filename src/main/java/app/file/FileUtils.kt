package app.file

import android.content.res.AssetManager
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import com.galvetia.bizmob.core.application.BMCInit
import content.ContentPaths
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.Locale
import json.JsonArrayWrapper
import json.JsonObject2
import log.AppLog
import storage.StoragePaths

/**
 * @ 파일 관련 기능을 제공하는 유틸 함수.
 */
object FileUtils {

	private var TAG = "FileUtil"

	/**
	 * - 요청한 파일과 디렉터리를 제거 한다.
	 * - 디렉터리인 경우 하위 모든 디렉터리와 파일과 함께 제거 한다.
	 * @param file - 삭제할 파일 또는 디렉터리
	 * @return 성공 여부
	 */
	@JvmStatic
	fun deleteRecursively(file: File) : Boolean {
		var result = true
		AppLog.info(TAG, "file.getAbsolutePath()" + file.absolutePath)
		if ( file.absolutePath.equals("") ) {
			AppLog.info(TAG, "Error delete file" + file)
			result = false
		}
		else if ( file.isDirectory ) {
			for ( childFile in file.listFiles() ) {
				deleteRecursively( childFile )
				AppLog.info(TAG, "delete directory" + childFile.absolutePath + ", name:" + childFile.name)
				try {
					childFile.delete()
				}
				catch (e : Exception) {
					e.printStackTrace()
					result= false
					break
				}
			}
			if ( !file.delete() ) {
				result = false
			}
		}
		else {
			try {
				AppLog.info(TAG, "delete file" + file.absolutePath + ", name:" + file.name)
				result = file.delete()
			}
			catch (e : Exception) {
				e.printStackTrace()
				result =false
			}
		}
		return result
	}

	/**
	 * 파일 또는 디렉토리 복사
	 *
	 * @param source_file_name - 원본 파일명
	 * @param target_file_name - 대상 파일명
	 * @return - 복사 성공 여부
	 */
	@JvmStatic
	fun copyPath(source_file_name: String, target_file_name: String): Boolean {

		var result = false
		try {
			val sourceFile = File(source_file_name)
			// 디렉토리인 경우
			if (sourceFile.isDirectory()) {
				val filelist = sourceFile.list()
				val targetFile = File(target_file_name)
				if (!targetFile.exists()) {
					targetFile.mkdirs()
				}
				for (i in filelist.indices) {
					val fullname_source = source_file_name + "/" + filelist[i]
					val fullname_target = target_file_name + "/" + filelist[i]

					val f1 = File(fullname_source)
					if (!f1.isDirectory()) {
						if (!copyFile(fullname_source, fullname_target)) return false
					} else {
						if (!copyPath(fullname_source, fullname_target)) return false
					}
				}
				result = true
			}
			else { // 파일 복사
				createParentDirectory(target_file_name)
				result = copyFile(source_file_name, target_file_name)
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}

		return result
	}

	/**
	 * - 대상 파일이 존재 체크
	 * - asset 폴더와 그 외 폴더 체크
	 * @param filePath - 파일 경로
	 * @return - 파일 존재 여부
	 */
	@JvmStatic
	fun fileExists(filePath: String) : Boolean {
		var result = false
		if (filePath.startsWith( ContentPaths.getAssetRoot() ) ) {
			val assetManager: AssetManager = BMCInit.context!!.getAssets()
			val assetFilePath: String = filePath.replace( ContentPaths.getAssetRoot(), "")
			try {
				assetManager.open(assetFilePath).close()
				result = true
			}
			catch(e: IOException ) {
				e.printStackTrace()
			}
		}
		else {
			// 일반 폴더
			val file = File(filePath)
			result = file.exists()

		}

		return result
	}

	/**
	 * - 파일 이름 변경 (다른 폴더면 복사 후 삭제)
	 * @param source_file_name - 원본 파일명
	 * @param target_file_name - 대상 파일명
	 * @return - 성공 여부
	 */
	@JvmStatic
	fun renameFile(source_file_name: String, target_file_name: String): Boolean {

		var result = false
		try {
			val sourceFile = File(source_file_name)
			if (sourceFile.exists()) {

				AppLog.info(TAG, "rename to : " + source_file_name + " : " + target_file_name)

				// 파일경로 비교해서 같으면 rename 아니면 copy then delete.
				val sourceSlash = source_file_name.lastIndexOf("/")
				val targetSlash = target_file_name.lastIndexOf("/")
				val source_file_path = source_file_name.substring(0, sourceSlash)
				val target_file_path = target_file_name.substring(0, targetSlash)

				if (source_file_path == target_file_path) {
					// 해당 폴더에 있으면 rename
					val fileRenamed = sourceFile.renameTo(File(target_file_name))
					if (!fileRenamed) {
						AppLog.info(TAG, "fail renameTo : " + source_file_name)
						return result
					}
				}
				else {
					// 해당폴더에 없으면 카피, 삭제.
					if (!copyPath(source_file_name, target_file_name)) {
						AppLog.info(TAG, "fail copy : " + source_file_name)
						return result
					}
					deleteRecursively(sourceFile)
					sourceFile.delete()
				}

				result =  true
			}
			else {
				AppLog.info(TAG, "file not exist : " + source_file_name)
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}

		return result
	}

	/**
	 * @ 상대경로를 type에 따라 절대경로로 수정
	 * @param type - internal, external, download, temporary, camera, contents, public_download, assets, absolute
	 * @param path - 상대경로
	 */
	@JvmStatic
	fun resolvePath(type: String, path : String) : String {

		var path = path

		if (path.startsWith(ContentPaths.ROOT_PATH)) {
			AppLog.info(TAG, "internal AbsolutePath : " + path)
			return path
		}

		val absolutePath = Environment.getExternalStorageDirectory().absolutePath
		if (path.startsWith(absolutePath)) {
			AppLog.info(TAG, "external AbsolutePath : " + path)
			return path
		}

		if (type == "download") {
			path = StoragePaths.getBasePath() + path
			return path
		}

		if (type == "camera") {
			path = BMCInit.context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + (if (path.startsWith("/")) path else "/$path")
			return path
		}

		if (type == "contents") {
			path = ContentPaths.ROOT_PATH + ContentPaths.CONTENT_ROOT + "/" + path
			return path
		}

		if (type == "internal") {
			path = ContentPaths.ROOT_PATH + path
			return path
		}

		if (type == "temporary") {
			path = StoragePaths.getBasePath() + path
			return path
		}

		if (type == "external") {
			if (Build.VERSION.SDK_INT >= 30) {
				val plainFile = BMCInit.context!!.getExternalFilesDir(null)!!
				path = plainFile.absolutePath + "/" + path
			} else {
				path = Environment.getExternalStorageDirectory().absolutePath + "/" + path
			}

			return path
		}

		if (type == "public_download") {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + (if (path.startsWith("/")) path else "/" + path)
			return path
		}

		if (type == "assets") {
			AppLog.info(TAG, ContentPaths.getAssetRoot() + path)
			path = ContentPaths.getAssetRoot() + path
			return path
		}

		if (type == "absolute") {
			return path
		}

		AppLog.info(TAG, "maybe error : " + path)

		return path
	}

	/**
	 * @ 해당경로에 하위 정보
	 * @param path - 정보 요청 할 디렉토리 패스
	 * @return 하위 정보들
	 */
	@JvmStatic
	fun getDirectoryInfo(path: String?): JsonObject2 {

		val output = JsonObject2()
		val j_array = JsonArrayWrapper()

		try {
			val root_Dir = File(path)
			if (root_Dir.exists()) {

				output.put("directory_info", j_array)
				output.put("result", true)

				for (entryName in root_Dir.list()) {

					val output_object = JsonObject2()

					val f1 = File(path, entryName)
					if (f1.isDirectory())
					{
						output_object.put("file_path", f1.path)
						output_object.put("is_directory", true)

						j_array.add(output_object)
					} else {
						output_object.put("file_path", f1.path)
						output_object.put("is_directory", false)

						j_array.add(output_object)
					}

					AppLog.info(TAG, "getDirectoryInfo : " + f1.path)
				}
			} else {
				AppLog.info(TAG, "notFound : $root_Dir")

				output.put("directory_info", j_array)
				output.put("result", false)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		AppLog.info(TAG, output.toString())

		return output
	}

	/**
	 * - 파일 확장자 반환
	 * @param filename - 파일명
	 * @return - 파일의 확장자(ext)
	 */
	@JvmStatic
	fun getFileExtension(filename: String): String {

		val dotPos = filename.lastIndexOf('.')

		// 확장자 지정이 없을 경우
		return if (dotPos == -1) filename.substring(filename.length)
		else filename.substring(dotPos + 1)
	}

	/**
	 * 파일 경로를 받아 해당 파일의 mime type을 반환
	 *
	 * @param path - 파일 경로
	 * @return - 파일의 mime type
	 */
	@JvmStatic
	fun getMimeType(path: String?): String? {
		val file = File(path)
		val fileName = file.name.lowercase(Locale.getDefault())
		val fileExtension = getFileExtension( fileName )
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
	}

	/**
	 * - 해당 파일명이 이미지 형태인지 반환
	 * @param filename - 파일명
	 * @return - 이미지 파일인지 여부
	 */
	@JvmStatic
	fun isImageFile(filename: String): Boolean {
		val ext = getFileExtension(filename).lowercase(Locale.getDefault())
		if (ext == "jpg") {
			return true
		}
		if (ext == "jpeg") {
			return true
		}
		if (ext == "bmp") {
			return true
		}
		if (ext == "png") {
			return true
		}
		return if (ext == "gif") {
			true
		}
		else false
	}

	/**
	 * - 파일 하나 복사
	 * @param sourcePath  - 복사할 파일의 경로
	 * @param targetPath  - 복사 대상할 파일의 경로
	 * @return 복사 성공 여부
	 */
	@Throws(IOException::class)
	fun copyFile(sourcePath: String, targetPath: String?): Boolean {

		if ( sourcePath.startsWith( ContentPaths.getAssetRoot() ) ) {
			val assetManager: AssetManager = BMCInit.context!!.getAssets()

			try {
				// 소스 복사 하는 부분
				val assetFilePath = sourcePath.replace( ContentPaths.getAssetRoot(), "")
				// 자산 폴더에 접근하기 위해 InputStream 생성
				val `in` = assetManager.open(assetFilePath)
				`in`.use {

				val out: FileOutputStream = FileOutputStream( targetPath )
				out.use {

				val buf = ByteArray(1024)
				var len: Int
				while (`in`.read(buf).also { len = it } != -1) {
					out.write(buf, 0, len)
				}

				`in`.close()
				out.flush()
				out.close()
				}
				}
			}
			catch (e : Exception) {
				AppLog.error(TAG, e.message)
				AppLog.info(TAG, "Failed to copy rect_sky file from asset.")
				return false
			}

			AppLog.info(TAG, "Succeed to copy rect_sky file from asset.")

		} else {

			// 소스 파일 존재 확인
			val file_source = File(sourcePath)
			if (!file_source.exists()) {
				AppLog.info(TAG, "File not Found : $sourcePath")
				return false
			}

			// 소스 파일 생성
			val file: File = File(sourcePath)
			// 타켓 파일 생성
			val file_target: File = File(targetPath)
			try {
				// 스트림, 채널 생성
				val inputStream: FileInputStream = FileInputStream(file)
				inputStream.use {
				val outputStream: FileOutputStream = FileOutputStream(file_target)
				outputStream.use {
				val fcin: FileChannel = inputStream.channel
				val fcout: FileChannel = outputStream.channel

				// 채널을 통한 스트림 전송
				val size: Long = fcin.size()
				fcin.transferTo(0, size, fcout)

				// 자원 반환
				fcout.close()
				fcin.close()
				outputStream.close()
				inputStream.close()
				}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				throw e
			}
		}

		return true
	}

	/**
	 * - 부모 경로 생성
	 * @param target_file_name - 타켓 파일명
	 */
	fun createParentDirectory(target_file_name: String)
	{
		// get target_file_path (parent path) [0~target_FileSeparator)
		val target_FileSeparator = target_file_name.lastIndexOf('/')
		var target_file_path = ""
		if ( target_FileSeparator > 0 ) {
			target_file_path = target_file_name.substring(0, target_FileSeparator)
		}

		// check dir exist
		val fileDir = File(target_file_path)
		if(!fileDir.exists()) {
			// 부모 경로 모두 생성
			fileDir.mkdirs()
		}
	}
}
