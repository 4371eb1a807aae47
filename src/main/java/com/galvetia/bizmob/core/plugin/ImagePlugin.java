/*
 * Exposes three image operations to the plugin host, chosen by the request id in executeWithParam:
 * reading the size, file length and JPEG GPS/orientation tags of images, resizing or recompressing
 * a list of files, and rotating one file to a requested EXIF orientation. Each operation parses
 * its own JSON options, resolves paths through FileUtil.getAbsolutePath, works on decoded Bitmaps
 * and writes the result back to disk. EXIF tags are copied afterwards because Bitmap.compress
 * writes none. The fields callback, param, progress, isFlip and isTrans carry state between calls:
 * rotateImage sets isFlip/isTrans through exifOrientationToDegrees before reverse reads them, and
 * a progress value set by one resize request still applies to later requests.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.file.FileUtil;
import resource.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePlugin extends BMCPlugin
{
	JSONObject root = new JSONObject();
	/**
	 * Holds the last request's "param" object; the error path in executeWithParam also reads it,
	 * so a request without "param" reports against the previous one.
	 */
	JSONObject param;
	/**
	 * Callback name sent with each result; it is only overwritten when a request supplies
	 * "callback", so a request without one reuses the previous name.
	 */
	String callback = "";
	
	/**
	 * When false, showProgress and dismissProgress return at once; resizeImage sets it from the
	 * "progress" option and the value stays for later requests.
	 */
	boolean progress 	= true;
	/**
	 * Set true by exifOrientationToDegrees for the two flip orientations and read by reverse to
	 * choose a left-right mirror.
	 */
	boolean isFlip 		= false;
	/**
	 * Set true by exifOrientationToDegrees for transpose and transverse and read by reverse to
	 * choose a top-bottom mirror.
	 */
	boolean isTrans 	= false;
	
	/**
	 * 图像压缩(保留EXIF方向信息)
	 * 
	 * @param srcFile 原图路径
	 * @param destFile 压缩后保存路径
	 * @param format 图像格式
	 * @param quality 图像品质(0-100)
	 * @return 压缩成功返回true，否则返回false
	 */
	private boolean compress(String srcFile, String destFile, Bitmap.CompressFormat format, int quality) {
		// Stays false if decoding fails; if writing EXIF throws after a successful compress, true
		// is still returned because the catch does not reset it.
		boolean isSuccess = false;
		
		try
		{
			ExifInterface exif = new ExifInterface(srcFile);
			// Orientation is read before re-encoding because Bitmap.compress drops all EXIF; it is
			// written back at the end.
			int degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    // ARGB_8888 with no density scaling keeps the decoded size equal to the file's pixel
		    // size.
		    opts.inScaled = false;
		    
		    Bitmap bitmap = BitmapFactory.decodeFile(srcFile, opts);
		    // A null decode means the source is not a readable image; the caller then falls back
		    // to copying EXIF only.
		    if (bitmap == null)
		    	return false;
		    FileOutputStream fos = new FileOutputStream(destFile);
			isSuccess = bitmap.compress(format, quality, fos);
			
			bitmap.recycle();
			// The stream is closed before ExifInterface reopens destFile to add the orientation
			// tag.
			fos.close();
			
			exif = new ExifInterface(destFile);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + degree);
			exif.saveAttributes();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
	private double convertToDegress(String param)
	{
		// Parses an EXIF GPS coordinate of three rationals "deg/den,min/den,sec/den" into decimal
		// degrees; e.g. "37/1,30/1,3600/100" gives 37 + 30/60 + 36/3600 = 37.51. Fewer than three
		// parts or a missing "/" throws an index exception, and a zero denominator yields infinity
		// or NaN instead of an error.
		String[] splits = param.split(",", 3);
		
		String[] s1 = splits[0].split("/", 2);
		Double d1 = new Double(s1[0]);
		Double d2 = new Double(s1[1]);
		Double d = d1 / d2;
		
		String[] s2 = splits[1].split("/", 2);
		Double m1 = new Double(s2[0]);
		Double m2 = new Double(s2[1]);
		Double m = m1 / m2;
		
		String[] s3 = splits[2].split("/", 2);
		Double s1_temp = new Double(s3[0]);
		Double s2_temp = new Double(s3[1]);
		Double s = s1_temp / s2_temp;
		
		double result = d + (m/60) + (s/3600);
		
		// Going through Float narrows the result to single precision before it widens back to
		// double.
		return new Float(result).floatValue();
	}
	
	/*
	 *  EXIF 태그 정보(이미지 크기 제외)를 복사한다.
	 */
	private void copyExifInfomaiton(ExifInterface oldExif, ExifInterface newExif)
	{
		// Reflects over every public field of ExifInterface so that all TAG_ constants the
		// platform defines are copied without listing them.
		Field[] fields = ExifInterface.class.getFields();
		String fieldName;
		String fieldValue;
		
		for (Field field : fields) 
		{
			if (field.getName().startsWith("TAG_")) 
			{
				try {
					// TAG_ fields are static, so get(null) reads the tag name; a non-String field
					// fails the cast and is skipped by the catch.
					fieldName = (String) field.get(null);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				
				// Width and length are left out because the new file's pixel size may differ from
				// the old one.
				if(fieldName != null && !fieldName.equals(ExifInterface.TAG_IMAGE_LENGTH) && !fieldName.equals(ExifInterface.TAG_IMAGE_WIDTH))
				{
					fieldValue = oldExif.getAttribute(fieldName);
					// Absent tags are skipped rather than written as null.
					if(fieldValue != null)
						newExif.setAttribute(fieldName, fieldValue);
				}
			}
		}
	}
	
	/** 
	 * 완료 시 progress를 제거한다.
	 */
	private void dismissProgress()
		throws JSONException
	{
		// In case of [Do not use]
		// skip this handler.
		if (!progress)
		{
			return;
		}
		
		// Posted to the handler so the dialog is dismissed on the handler's thread, matching how
		// showProgress opens it.
		handler.post(new Runnable() 
		{
			
			public void run() {
				
				if (getProgressDialog() != null)
					getProgressDialog().dismiss();
			}
		});
	}
	
	/**
	 * EXIF 방향정보를 회전각 정보에 대응시킨다.
	 * 반전이 포함된 방향정보이면 isFlip / isTrans 를 설정한다.
	 * 
	 * @param exifOrientation EXIF 방향정보
	 * @return 회전각
	 */
	private int exifOrientationToDegrees(int exifOrientation) 
	{
	    // Pure rotations map straight to 90, 180 or 270 without touching the flags.
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) 
	    {
	        return 90;
	    } 
	    else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) 
	    {
	    	return 180;
	    } 
	    else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) 
	    {
	        return 270;
	    }
	    
	    // FLIP_HORIZONTAL sets isFlip and then falls past every later test to return 0, a mirror
	    // with no rotation.
	    if(exifOrientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) 
	    {
	    	isFlip = true;
	    } 
	    else if(exifOrientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) 
	    {
	    	// FLIP_VERTICAL is treated as a left-right mirror combined with a 180-degree turn.
	    	isFlip = true;
	        return 180;
	    } 
	    
	    if(exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE) 
	    {
	    	// TRANSPOSE and TRANSVERSE are handled as a 90 or 270 degree turn plus the top-bottom
	    	// mirror that reverse applies for "tran".
	    	isTrans = true;
	    	return 90;
	    } 
	    else if(exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE) 
	    {
	    	isTrans = true;
	        return 270;
	    } 

	    // NORMAL, UNDEFINED and any unknown value give 0.
	    return 0;
	}
	
	
	/**
	 * 이미지 리사이징
	 * 
	 * @param imgSrc : 원본 이미지 경로
	 * @param w : 리사이징 넓이
	 * @param h : 리사이징 높이
	 * @param percentage : int - 원본 이미지를 단순하게 지정한 quality의 '%'만큼만 압축
	 * @param sizing : long - 압축된 이미지 사이즈가 sizing 이하가 될 때까지 0.8배씩 줄여가면서 반복해서 압축
	 */
	private String imgResizing(boolean copyFlag, String imgSrc, String path, int w, int h, int percentage, long sizing)
		throws Exception
	{
		String decodeFileUrl = imgSrc;
		// Name after the last "/", or the whole path if there is none.
		String decodeFileName = imgSrc.substring((imgSrc.lastIndexOf("/")+1), imgSrc.length());
		
		try 
		{
			// A name without "." makes index -1, so the substring below throws and the exception
			// is rethrown to the caller.
			int index = decodeFileName.lastIndexOf(".");
			
			String tempFileName = decodeFileName.substring(0, index);
			String etcFileName = decodeFileName.substring(index, decodeFileName.length());
			
			// 압축 포맷을 구한다.
			Bitmap.CompressFormat format;
			// Only ".png" (any case) stays PNG; every other extension is re-encoded as JPEG, and
			// percentage only changes the result there since PNG ignores quality.
			if(etcFileName.toLowerCase().equals(".png"))
				format = Bitmap.CompressFormat.PNG;
			else
				format = Bitmap.CompressFormat.JPEG;
			
			// 입력받은 경로에 리사이징된 이미지를 새로 받는다.
			if(copyFlag)
			{
				// With copyFlag the output goes to path/<name>_resize<ext>, e.g. "a/b.jpg" into
				// "out" becomes "out/b_resize.jpg"; without it decodeFileUrl stays imgSrc and the
				// source file itself is rewritten.
				File dir = new File(path);
				
				if(!dir.exists())
					dir.mkdirs();
				
				decodeFileUrl = path + "/" + tempFileName + "_resize" + etcFileName;
			}
			
	        // 이미지 EXIF 정보를 가져온다.
	        ExifInterface oldExif = new ExifInterface(imgSrc);
	        // Tags are read from the source before anything is written, since without copyFlag the
	        // same file is overwritten by compress.
	        int degree = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        
			// 기본 압축을 한번 수행한다. 실패하면 EXIF 정보만 복사한다.
			if(!compress(imgSrc, decodeFileUrl, format, percentage))
			{
				// When compress fails nothing was re-encoded; the source tags are copied onto
				// whatever file is at decodeFileUrl.
				ExifInterface newExif = new ExifInterface(decodeFileUrl);
				
				copyExifInfomaiton(oldExif, newExif);

				newExif.setAttribute(ExifInterface.TAG_ORIENTATION, degree + "");
				newExif.saveAttributes();
			}
			else
			{
				long fileSize = 0;
				File file = new File(decodeFileUrl);
				if(file.exists())
					fileSize = file.length();
		
				// 크기정보를 받았을 때
				if(h > 0 && w > 0 && sizing <= 0)
				{
					Bitmap bm = BitmapFactory.decodeFile(decodeFileUrl);
					bm = Bitmap.createScaledBitmap(bm, w, h, true);
					FileOutputStream fos = new FileOutputStream(decodeFileUrl);
					bm.compress(format, percentage, fos);
					bm.recycle();
					fos.close();
					
					ExifInterface newExif = new ExifInterface(decodeFileUrl);
					copyExifInfomaiton(oldExif, newExif);

					newExif.setAttribute(ExifInterface.TAG_ORIENTATION, degree + "");
					newExif.saveAttributes();
				}
	
				// Size-limited mode ignores w and h and only runs when the first compress left the
				// file above sizing bytes.
				if(sizing > 0)
				{
					/*
					 * 압축된 이미지 사이즈가 sizing 이하가 될 때까지
					 * 0.8배씩 줄여가면서 압축을 반복한다.
					 */
					if(fileSize > sizing)
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
					    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					    opts.inScaled = false;
					    
						float dWidth = 0;
						float dHeight = 0;
						// bm holds the pre-loop image and is reused after the loop for one final
						// scale.
						Bitmap bm = BitmapFactory.decodeFile(decodeFileUrl, opts);

						do
						{
							Bitmap decoded = BitmapFactory.decodeFile(decodeFileUrl, opts);

							// opts.outWidth/outHeight describe the file just decoded, so each pass
							// shrinks the previous pass's output: 4000x3000 becomes 3200x2400,
							// then 2560x1920, until the file length is at most sizing.
							dWidth = (float)(opts.outWidth * 0.8);
							dHeight = (float)(opts.outHeight * 0.8);
							
							Bitmap scaled = Bitmap.createScaledBitmap(decoded, (int)dWidth, (int)dHeight, true);
							FileOutputStream fos = new FileOutputStream(decodeFileUrl);
							scaled.compress(format, percentage, fos);
							
							scaled.recycle();
							fos.close();
							
							ExifInterface newExif = new ExifInterface(decodeFileUrl);
							copyExifInfomaiton(oldExif, newExif);
							newExif.setAttribute(ExifInterface.TAG_ORIENTATION, degree + "");
							newExif.saveAttributes();
							
							file = new File(decodeFileUrl);
							if(file.exists())
								fileSize = file.length();
						
						} while(fileSize > sizing);
						
						// 처음 읽은 이미지를 최종 크기로 다시 저장한다.
						Bitmap scaled = Bitmap.createScaledBitmap(bm, (int)dWidth, (int)dHeight, true);
						FileOutputStream fos = new FileOutputStream(decodeFileUrl);
						scaled.compress(format, percentage, fos);
						scaled.recycle();
						fos.close();
						
						ExifInterface newExif = new ExifInterface(decodeFileUrl);
						copyExifInfomaiton(oldExif, newExif);
						newExif.setAttribute(ExifInterface.TAG_ORIENTATION, degree + "");
						newExif.saveAttributes();
					}
				}
			}
			
			// The output is handed to the media scanner so other apps can see it; the completion
			// callback does nothing.
			MediaScannerConnection.scanFile(getActivity(), new String[]{decodeFileUrl}, null, 
					new MediaScannerConnection.OnScanCompletedListener()
					{
						@Override
						public void onScanCompleted(String path, Uri uri) 
						{
						}
			});
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// Both catches log and rethrow, so resizeImage's loop stops at the first failing file.
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return decodeFileUrl;
	}
	
	private JSONArray resizeImage(JSONObject param)
		throws Exception
	{
		// Reads the shared options once, resizes every entry of image_paths with them, and returns
		// origin/target path pairs in input order.
		JSONArray pathList = new JSONArray();
		JSONArray resultList = new JSONArray();
		
		if (param.has("callback"))
		{
			callback = param.getString("callback");
		}
		
		if (param.has("image_paths"))
		{
			pathList = param.getJSONArray("image_paths");
		}
		
		boolean overwrite = false;
		// copy_flag true writes "_resize" copies under the target path; false or absent rewrites
		// each source in place.
		if (param.has("copy_flag"))
		{
			overwrite = param.getBoolean("copy_flag");
		}
		
		if (param.has("progress"))
		{
			this.progress = param.getBoolean("progress");
		}
		
		// get option
		int width = 0;
		if (param.has("width"))
		{
			Object value = param.get("width");
			// Numbers may arrive as Double, Integer or numeric String; a Double is truncated, and
			// an empty string or any other type leaves 0.
			if (value instanceof Double)
			{
				width = (int) param.getDouble("width");
			}
			else if (value instanceof Integer)
			{
				width = param.getInt("width");
			}
			else if (value instanceof String)
			{
				if (!param.getString("width").equals(""))
				{
					width = Integer.parseInt(param.getString("width"));
				}
			}
		}
		
		int height = 0;
		if (param.has("height"))
		{
			Object value = param.get("height");
			if (value instanceof Double)
			{
				height = (int) param.getDouble("height");
			}
			else if (value instanceof Integer)
			{
				height = param.getInt("height");
			}
			else if (value instanceof String)
			{
				if (!param.getString("height").equals(""))
				{
					height = Integer.parseInt(param.getString("height"));
				}
			}
		}
		
		int compressRate = 0;
		if (param.has("compress_rate"))
		{
			Object value = param.get("compress_rate");
			if (value instanceof Double)
			{
				// A fractional rate is read as a ratio, so 0.8 becomes quality 80, while integer
				// 80 is used as is; when absent, 0 is passed as the quality.
				compressRate = (int) (param.getDouble("compress_rate") * 100);
			}
			else if (value instanceof Integer)
			{
				compressRate = param.getInt("compress_rate");
			}
			else if (value instanceof String)
			{
				if (!param.getString("compress_rate").equals(""))
				{
					compressRate = Integer.parseInt(param.getString("compress_rate"));
				}
			}
		}
		
		long fileSize = 0;
		if (param.has("file_size"))
		{
			Object value = param.get("file_size");
			// Only Long, Integer or String are accepted here, so a Double value leaves fileSize at
			// 0 and the size loop does not run.
			if (value instanceof Long)
			{
				fileSize = param.getLong("file_size");
			}
			else if (value instanceof Integer)
			{
				fileSize = param.getInt("file_size");
			}
			else if (value instanceof String)
			{
				if (!param.getString("file_size").equals(""))
				{
					fileSize = Long.parseLong(param.getString("file_size"));
				}
			}
		}
		
		// get target info.
		String targetTyp = "";
		if (param.has("target_path_type"))
		{
			targetTyp = param.getString("target_path_type");
		}
		
		String targetPth = "";
		if (param.has("target_path"))
		{
			targetPth = param.getString("target_path");
		}
		
		String targetPath = FileUtil.getAbsolutePath(targetTyp, targetPth);
		
		// The dialog is shown once for the whole batch; the finally below dismisses it even when a
		// file throws.
		showProgress();
		try
		{
		for (int i = 0; i < pathList.length(); i++)
		{
			JSONObject pathInfo = pathList.getJSONObject(i);
			
			String srcTyp = "";
			if (pathInfo.has("source_path_type"))
			{
				srcTyp = pathInfo.getString("source_path_type");
			}
			
			String srcPth = "";
			if (pathInfo.has("source_path"))
			{
				srcPth = pathInfo.getString("source_path");
			}
			
			String srcPath = FileUtil.getAbsolutePath(srcTyp, srcPth);
			
			// Any exception from one file aborts the batch, so no partial list is returned.
			String tarPath = imgResizing(overwrite, srcPath, targetPath, width, height, compressRate, fileSize);
			
			JSONObject object = new JSONObject();
			object.put("origin_path", srcPath);
			object.put("target_path", tarPath);
			resultList.put(object);
		}
		}
		finally
		{
			dismissProgress();
		}
		
		// return results.
		return resultList;
	}
	
	/**
	 * 방향정보에 따라 좌우/상하 반전이 반영된 비트맵을 얻는다.
	 * 
	 * @param orientation EXIF 방향정보
	 * @param bitmap 비트맵
	 * @return 반전이 반영된 비트맵을 반환
	 */
	private Bitmap reverse(final Bitmap bitmap, int orientation) 
	{
	    String type = "";

	    // Maps the orientation plus the isFlip/isTrans flags to one of three actions: "flip"
	    // mirrors left-right, "tran" mirrors top-bottom, "none" keeps the pixels.
	    switch(orientation)
	    {
	    case ExifInterface.ORIENTATION_NORMAL:
	    case ExifInterface.ORIENTATION_ROTATE_180:
	    	// NORMAL or ROTATE_180 still mirrors when isFlip was set by an earlier
	    	// exifOrientationToDegrees call, e.g. for a FLIP_VERTICAL source.
	    	if(isFlip)
	    		type = "flip";
	    	else
	    		type = "none";
	    	break;
	    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	    	type = "flip";
	    	break;
	    case ExifInterface.ORIENTATION_TRANSPOSE:
	    case ExifInterface.ORIENTATION_TRANSVERSE:
	    	type = "tran";
	    	break;
	    case ExifInterface.ORIENTATION_ROTATE_90:
	    case ExifInterface.ORIENTATION_ROTATE_270:
	    	if(isTrans)
	    		type = "tran";
	    	else
	    		type = "none";
	    	break;
	    default:
	    	type = "none";
	    	break;
	    }
	    
	    if(bitmap != null)
	    {
		    // 변환 행렬을 생성한다.
		    Matrix matrix = new Matrix();
		    if(type.equals("flip")) 
		    {
		    	matrix.setScale(-1, 1);
			} 
		    else if(type.equals("tran")) 
		    {
		    	matrix.setScale(1, -1);
			}

		    // 이미지를 변환한다.
		    final int width = bitmap.getWidth(); 
		    final int height = bitmap.getHeight();
	
		    // 입력 이미지와 출력 이미지가 다르면 원래 이미지를 회수한다.
		    Bitmap newBitmap = null;
		    try
		    {
		    	// With an identity matrix createBitmap may return the same object, so the original
		    	// is recycled only when a new bitmap was made.
		    	newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		    	if(bitmap != newBitmap) 
		    	{
		    		bitmap.recycle();
		    	}
		    }
		    catch(OutOfMemoryError e)
		    {
		    	// On out of memory the unmodified input is returned, so the mirror is skipped
		    	// without an error.
		    	newBitmap = bitmap;
		    }
	
		    // 변환된 이미지를 반환한다.
		    return newBitmap;
	    }
	    return bitmap;
	}
	
	/**
	 * 회전각이 반영된 비트맵을 얻는다.
	 * 
	 * @param degrees 회전각
	 * @param bitmap 비트맵
	 * @return 회전각이 반영된 비트맵을 반환
	 */
	private Bitmap rotate(final Bitmap bitmap, int degrees) 
	{
	    if(degrees != 0 && bitmap != null)
	    {
		    // 변환 행렬을 생성한다.
		    Matrix matrix = new Matrix();
		    // Rotates about the centre; createBitmap then fits the output to the rotated bounds,
		    // so 90 or 270 degrees swaps width and height.
		    matrix.setRotate(degrees, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
	
		    // 이미지를 변환한다.
		    final int width = bitmap.getWidth(); 
		    final int height = bitmap.getHeight();
	
		    // 입력 이미지와 출력 이미지가 다르면 원래 이미지를 회수한다.
		    Bitmap newBitmap = null;
		    try
		    {
		    	// filter true smooths the resampled pixels, whereas reverse passes false because a
		    	// mirror needs no resampling.
		    	newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		    	if(bitmap != newBitmap) 
		    	{
		    		bitmap.recycle();
		    	}
		    }
		    catch(OutOfMemoryError e)
		    {
		    	// On out of memory the unrotated input is returned and the caller continues with
		    	// it.
		    	newBitmap = bitmap;
		    }
	
		    // 변환된 이미지를 반환한다.
		    return newBitmap;
	    }

	    return bitmap;
	}
	
	/**
	 * 이미지 회전
	 */
	private JSONObject rotateImage(JSONObject param)
		throws JSONException
	{
		JSONObject resultObj = new JSONObject();
		
		if (param.has("callback"))
		{
			callback = param.getString("callback");
		}
		
		String src_path_type = "";
		if (param.has("source_path_type"))
		{
			src_path_type = param.getString("source_path_type");
		}
		
		String src_path = "";
		if (param.has("source_path"))
		{
			src_path = param.getString("source_path");
		}
		
		String dst_path_type = "";
		if (param.has("target_path_type"))
		{
			dst_path_type = param.getString("target_path_type");
		}
		
		String dst_path = "";
		if (param.has("target_path"))
		{
			dst_path = param.getString("target_path");
		}
		
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		
		if (param.has("orientation"))
		{
			// The orientation arrives as a string holding an EXIF orientation number; a
			// non-numeric value throws NumberFormatException, which is not caught here and reaches
			// executeWithParam's error path.
			orientation = Integer.parseInt(param.getString("orientation"));
		}
		
		String srcFile = FileUtil.getAbsolutePath(src_path_type, src_path);
		String dstFile = FileUtil.getAbsolutePath(dst_path_type, dst_path);
		
		try
		{
			// EXIF 정보로부터 회전각을 구한다.
			ExifInterface srcExif = new ExifInterface(srcFile);
			// First the source is turned upright using its own EXIF orientation.
			int degrees = exifOrientationToDegrees(srcExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			
			// 정방향으로 회전한다.
			Bitmap srcImage = BitmapFactory.decodeFile(srcFile);
			srcImage = rotate(srcImage, degrees);
			
			// 반대 방향으로 회전한다.
			int revDegrees = exifOrientationToDegrees(orientation);
			Bitmap dstImage = srcImage;
			if(revDegrees != 0) 
			{
				// Then it is turned back by the requested orientation: requesting ROTATE_90 turns
				// the upright image by 360 - 90 = 270 degrees, so a viewer that honours the tag
				// written below shows it upright again.
				dstImage = rotate(srcImage, 360 - (revDegrees));
			}
			// 이미지 변형(flip)
			dstImage = reverse(dstImage, orientation);
			// 쓰기 전에 경로를 만든다.
			File path = new File(dstFile.substring(0, dstFile.lastIndexOf("/") + 1));
			if( !path.exists()) path.mkdirs();
			// 파일에 쓴다.
			FileOutputStream fos = new FileOutputStream(dstFile);
			try
			{
				// Output is always JPEG at quality 100, whatever the source format.
				dstImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				dstImage.recycle();
			}
			finally
			{
				fos.close();
			}
			// EXIF 정보를 기록한다.
			ExifInterface dstExif = new ExifInterface(dstFile);
			// Tags are copied from the source, then the orientation tag is replaced with the
			// requested value so it matches the pixels just written.
			copyExifInfomaiton(srcExif, dstExif);
			// 방향정보를 기록한다.
			dstExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			dstExif.saveAttributes();
			
			// Gallery Update
			MediaScannerConnection.scanFile(getActivity(), new String[]{dstFile}, null, 
					new MediaScannerConnection.OnScanCompletedListener()
					{
						@Override
						public void onScanCompleted(String path, Uri uri) 
						{
						}
			});
			
			resultObj.put("result", true);
			resultObj.put("path", dstFile);
		}
		catch(IOException e)
		{
			// Only IOException becomes result false with an empty path; other exceptions propagate
			// to executeWithParam.
			e.printStackTrace();
			resultObj.put("result", false);
			resultObj.put("path", "");
		}
		
		return resultObj;
	}
	
	/**
	 * Progress
	 */
	private void showProgress()
		throws JSONException
	{
		// In case of [Do not use]
		// skip this handler.
		if (!progress)
		{
			return;
		}
		
		// Posted to the handler like dismissProgress; the title is cleared and the message comes
		// from the "txt_image_converting" string resource, which requires getProgressDialog to
		// return a ProgressDialog for the cast.
		handler.post(new Runnable() 
		{
			
			public void run() {
				
				if (getProgressDialog() != null)
				{
					getProgressDialog().setTitle("");

					String message = getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_image_converting"));
					((ProgressDialog) getProgressDialog()).setMessage(message);
					
					getProgressDialog().show();
				}
			}
		});
	}
	
	/**
	 * 이미지 정보 얻기
	 */
	private JSONArray getImageInfo(JSONObject param)
		throws JSONException
	{
		// Each entry of file_path yields one result object with the resolved path, the caller's
		// index and a detail object; a failure marks only that entry false and the loop continues.
		JSONArray fileList = new JSONArray();
		JSONArray resultList = new JSONArray();
		
		if (param.has("callback"))
		{
			callback = param.getString("callback");
		}
		
		if (param.has("file_path"))
		{
			fileList = param.getJSONArray("file_path");
		}
		
		for (int i = 0; i < fileList.length(); i++)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is read, so width and height are known without allocating the pixel
			// buffer.
			options.inJustDecodeBounds = true;
	
			String src_path_type = "";
			String src_path = "";
			String id = "";
			
			JSONObject fileObj = fileList.getJSONObject(i);
			
			if (fileObj.has("source_path_type"))
			{
				src_path_type = fileObj.getString("source_path_type");
			}
			
			if (fileObj.has("source_path"))
			{
				src_path = fileObj.getString("source_path");
			}
			
			if (fileObj.has("index"))
			{
				// The index is echoed back as a string so the caller can match results to
				// requests.
				id = fileObj.getString("index");
			}
			
			String path = FileUtil.getAbsolutePath(src_path_type, src_path);
			
			JSONObject detail = new JSONObject();
			JSONObject obj = new JSONObject();
			obj.put("path", path);
			obj.put("detail", detail);
			obj.put("index", id);
			
			try
			{
				BitmapFactory.decodeFile(path, options);
				int width = options.outWidth;
				int height = options.outHeight;
				detail.put("width", width);
				detail.put("height", height);
				
				File srcFile = new File(path);
				// The extension is taken from the file URI, so GPS and orientation are read only
				// for JPEG-family names, not by inspecting the content.
				String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(srcFile).toString());
				long file_size = 0;
				if (srcFile.exists())
				{
					 file_size = srcFile.length();
				}
				
				obj.put("file_size", file_size);
				
				if 
				(
					ext.equalsIgnoreCase("jpg")  || 
					ext.equalsIgnoreCase("jpeg") ||
					ext.equalsIgnoreCase("jpe")  ||
					ext.equalsIgnoreCase("jfif") ||
					ext.equalsIgnoreCase("jif")
				)
				{
					ExifInterface exif = new ExifInterface(path);
					
					String gpsLatRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
					String gpsLonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
					
					double Lat = 0;
					double Lng = 0;
					
					// Southern latitudes and western longitudes become negative; a missing or
					// other reference leaves the value at 0.
					if 		( gpsLatRef != null && gpsLatRef.equals("N") ) Lat = ( convertToDegress(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
					else if ( gpsLatRef != null && gpsLatRef.equals("S") ) Lat = ( 0.0 - convertToDegress(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
					
					if 		( gpsLonRef != null && gpsLonRef.equals("E") ) Lng = ( convertToDegress(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));
					else if ( gpsLonRef != null && gpsLonRef.equals("W") ) Lng = ( 0.0 - convertToDegress(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));
					
					detail.put("latitude", Lat);
					detail.put("longitude", Lng);
					// Orientation is reported as the raw EXIF string; when the tag is absent
					// getAttribute returns null and put leaves the key out of detail.
					detail.put("orientation", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
				}
				
				obj.put("result", true);
				resultList.put(obj);
			}
			catch(Exception e)
			{
				obj.put("result", false);
				resultList.put(obj);
				e.printStackTrace();
			}
		}
		
		return resultList;
	}
	
	@Override
	protected void executeWithParam(JSONObject dataObj) 
	{
		try
		{
			// Dispatches on id; an unknown id or a request without "param" still sends an empty
			// result object to the callback.
			String id = dataObj.getString("id");
			
			JSONObject resultObj = new JSONObject();
			JSONArray results = new JSONArray();
			
			if (dataObj.has("param"))
			{
				param = dataObj.getJSONObject("param");
				
				if (id.equals("GET_IMAGE_INFO"))
				{
					results = getImageInfo(param);
					resultObj.put("result", true);
					resultObj.put("list", results);
				}
				else if (id.equals("RESIZE_IMAGE"))
				{
					results = resizeImage(param);
					resultObj.put("result", true);
					resultObj.put("list", results);
				}
				else if (id.equals("ROTATE_IMAGE"))
				{
					// Rotation shows its dialog here because rotateImage does not, while
					// resizeImage manages its own and getImageInfo shows none.
					showProgress();
					try
					{
						resultObj = rotateImage(param);
					}
					finally
					{
						dismissProgress();
					}
				}
			}
			
			// Every success path reports through the "callback" channel, using the callback field
			// set by the handler that ran.
			listener.resultCallback("callback", callback, resultObj);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			
			// Message Convert.
			JSONObject msgObj;
			try {
				// On any failure the message is built by BMCUtil.exceptionMessageParser from param
				// and the exception text and sent through the "error" channel.
				msgObj = BMCUtil.exceptionMessageParser(param, e.getMessage());
				listener.resultCallback("error", "", msgObj);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
}
