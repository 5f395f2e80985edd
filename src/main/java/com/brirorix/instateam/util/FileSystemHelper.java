package com.brirorix.instateam.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;

import com.nostra13.universalimageloader.utils.StorageUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Helper class for filesystem operations
 */
public class FileSystemHelper {

	/**
	 * Get the MIME type of file based on the type ID
	 * 
	 * @param type
	 *            Type ID
	 * @return MIME type; returns null if type is not recognized
	 */
	public static String getMimeType(byte type) {
		Logger.logLine("FileSystemHelper", "getMIMEType()");
		if (type == -1) {
			return null;
		}
		switch (type) {
		case 0:
			return "application/pdf";
		case 1:
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		case 2:
			return "application/msword";
		case 3:
			return "text/plain";
		case 7:
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		case 6:
			return "application/vnd.ms-excel";
		case 4:
			return "text/csv";
		case 5:
			return "application/zip";
		case 8:
			return "image/*";
		}
		return null;
	}

	/**
	 * Get the type ID of file based on the file path
	 * 
	 * @param filePath
	 *            Absolute path to file
	 * @return Type ID; unknown extensions are treated as images; returns -1 if
	 *         the path or extension is empty
	 */
	public static byte getFileTypeCode(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			// The extension is everything after the last '.', matched case-insensitively. A path
			// with no '.' is taken whole, so "README" gives 8. A trailing '.' leaves it empty and
			// gives -1.
			String fileExtn = filePath.substring(filePath.lastIndexOf(".") + 1);
			if (!TextUtils.isEmpty(fileExtn)) {
				if ("pdf".equalsIgnoreCase(fileExtn)) {
					return 0;
				} else if ("docx".equalsIgnoreCase(fileExtn)) {
					return 1;
				} else if ("doc".equalsIgnoreCase(fileExtn)) {
					return 2;
				} else if ("txt".equalsIgnoreCase(fileExtn)) {
					return 3;
				} else if ("csv".equalsIgnoreCase(fileExtn)) {
					return 4;
				} else if ("zip".equalsIgnoreCase(fileExtn)) {
					return 5;
				} else if ("xls".equalsIgnoreCase(fileExtn)) {
					return 6;
				} else if ("xlsx".equalsIgnoreCase(fileExtn)) {
					return 7;
				} else {
					return 8;
				}
			}
		}
		return -1;
	}

	/**
	 * Get the file extension based on the file name
	 * 
	 * @param filePath
	 *            file name
	 * @return File extension; returns null if file extension not found
	 */
	public static String getFileExtension(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			// Same rule as getFileTypeCode. "notes" returns "notes", "a.tar.gz" returns "gz", and
			// "file." returns null.
			String fileExtn = filePath.substring(filePath.lastIndexOf(".") + 1);
			if (!TextUtils.isEmpty(fileExtn)) {
				return fileExtn;
			}
		}
		return null;
	}

	/**
	 * The name of the url's last path segment without its extension; "https://h/a/b.pdf?x=1"
	 * gives "b". Returns null for an empty url.
	 */
	public static String getFileName(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The documents-folder file a download of url is kept in (see getDocFile), named fileName with
	 * the url's extension; null when storage is unavailable.
	 */
	public static File getDownloadFile(Context context, String url, String fileName) {
		return getDocFile(context, fileName, getFileExtension(url));
	}

	/**
	 * The absolute path a download of url is kept at (see getDocFile); null when storage is
	 * unavailable.
	 */
	public static String getLocalFilePath(String url) {
		File file = getDocFile(MainApplication.appContext, url, getFileExtension(url));
		return file == null ? null : file.getAbsolutePath();
	}

	/**
	 * Get the file type drawable based on the file type
	 * 
	 * @param fileType
	 *            File type ID
	 * @param isLarge
	 * @param resources
	 *            Application resources
	 * @return File type drawable
	 */
	public static Drawable getFileImageResource(int fileType, boolean isLarge, Resources resources) {
		Logger.logLine("FileSystemHelper", "getFileImageResource()");
		// Only IDs 0–7 have icons. 8, -1 and any other value return null, so callers must handle a
		// missing drawable.
		if (fileType == 8) {
			return null;
		}
		if (fileType == -1) {
			return null;
		}

		// Large icons use the green variants; the grouping of IDs is the same in both branches.
		if (isLarge) {
			switch (fileType) {
			case 0:
				return resources.getDrawable(R.drawable.ic_action_pdf_green);
			case 1:
			case 2:
				return resources.getDrawable(R.drawable.ic_action_word_green);
			case 7:
			case 6:
				return resources.getDrawable(R.drawable.ic_action_excel_green);
			case 3:
			case 4:
				return resources.getDrawable(R.drawable.ic_action_document_green);
			case 5:
				return resources.getDrawable(R.drawable.ic_action_zip_green);
			}
		} else {
			switch (fileType) {
			case 0:
				return resources.getDrawable(R.drawable.ic_action_pdf);
			case 1:
			case 2:
				return resources.getDrawable(R.drawable.ic_action_word);
			case 7:
			case 6:
				return resources.getDrawable(R.drawable.ic_action_excel);
			case 3:
			case 4:
				return resources.getDrawable(R.drawable.ic_action_document);
			case 5:
				return resources.getDrawable(R.drawable.ic_action_zip);
			}
		}
		return null;
	}

	/**
	 * Check whether access to Storage permission has been granted
	 * 
	 * @return true if permission granted; false if permission not granted
	 */
	public static boolean hasStoragePermission() {
		return MainApplication.appContext.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Get a file in document directory with assigned filename and
	 * extention
	 * 
	 * @param context
	 *            Application context
	 * @param fileName
	 *            File name
	 * @param fileExtension
	 *            File extension
	 * @return File object; returns null if storage is unavailable
	 */
	public static File getDocFile(Context context, String fileName, String fileExtension) {
		Logger.logLine("FileSystemHelper", "getDocFile()");
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileExtension)) {

				final String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					Logger.logLine("FileSystemHelper", "getDocFile(): MEDIA_MOUNTED");
					// Directory is "<app_name>/<app_name> <documents>" under the location
					// StorageUtils.getOwnCacheDirectory resolves.
					File tempDirectory =  StorageUtils.getOwnCacheDirectory(context,  context.getString(R.string.app_name) + File.separator+ context.getString(R.string.app_name) + " " + context.getString(R.string.documents));
					if (!tempDirectory.exists()) {
						tempDirectory.mkdirs();
					}
					// The stored name is the decimal hash of the given name, which may be
					// negative; for example "a" becomes "97.pdf". Distinct names can share a hash
					// and so the same file.
					fileName = String.valueOf(fileName.hashCode());
					File tempFile = new File(tempDirectory, fileName + '.' + fileExtension);
					return tempFile;
				}

				else {
					Logger.logLine("FileSystemHelper", "getDocFile(): NO MEDIA_MOUNTED");
				}
			}
		}
		return null;
	}

	/**
	 * Get a permanent image file in images directory with assigned filename
	 * and extension
	 * 
	 * @param context
	 *            Application context
	 * @param fileName
	 *            File name
	 * @param fileExtension
	 *            File extension
	 * @return File object; returns null if storage is unavailable
	 */
	public static File getImageFile(Context context, String fileName, String fileExtension) {
		Logger.logLine("FileSystemHelper", "getPermanentFile()");
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileExtension)) {

			final String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				Logger.logLine("FileSystemHelper", "getPermanentFile(): MEDIA_MOUNTED");
				File tempDirectory = StorageUtils.getOwnCacheDirectory(context, context.getString(R.string.app_name) + File.separator + context.getString(R.string.app_name) + " " + context.getString(R.string.images));
				if (!tempDirectory.exists()) {
					tempDirectory.mkdirs();
				}
				// Unlike getDocFile, the name is used as given, so the same name and extension
				// always yield the same path.
				File tempFile = new File(tempDirectory, fileName + '.' + fileExtension);
				return tempFile;
			}

			else {
				Logger.logLine("FileSystemHelper", "getPermanentFile(): NO MEDIA_MOUNTED");
			}
		}
		return null;
	}

	/**
	 * Get a permanent video file in videos directory with assigned filename
	 * and extension
	 * 
	 * @param context
	 *            Application context
	 * @param fileName
	 *            File name
	 * @param fileExtension
	 *            File extension
	 * @return File object; returns null if storage is unavailable
	 */
	public static File getVideoFile(Context context, String fileName, String fileExtension) {
		Logger.logLine("FileSystemHelper", "getPermanentFile()");
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileExtension)) {

			final String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				Logger.logLine("FileSystemHelper", "getPermanentFile(): MEDIA_MOUNTED");
				File tempDirectory = StorageUtils.getOwnCacheDirectory(context, context.getString(R.string.app_name) + File.separator + context.getString(R.string.app_name) + " " + context.getString(R.string.videos));
				if (!tempDirectory.exists()) {
					tempDirectory.mkdirs();
				}
				// Name used as given, as in getImageFile.
				File tempFile = new File(tempDirectory, fileName + '.' + fileExtension);
				return tempFile;
			}

			else {
				Logger.logLine("FileSystemHelper", "getPermanentFile(): NO MEDIA_MOUNTED");
			}
		}
		return null;
	}

	/**
	 * Get a temporary file in temporary directory with assigned filename and
	 * extension
	 * 
	 * @param context
	 *            Application context
	 * @param fileName
	 *            File name
	 * @param fileExtension
	 *            File extension
	 * @return File object; returns null if storage is unavailable
	 */
	public static File getTempFile(Context context, String fileName, String fileExtension) {
		Logger.logLine("FileSystemHelper", "getTempFile()");
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileExtension)) {

				final String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					Logger.logLine("FileSystemHelper", "getTempFile(): MEDIA_MOUNTED");
					// A fixed path under the external storage root is used here, not
					// StorageUtils.getOwnCacheDirectory; the name is hashed as in getDocFile.
					File cacheDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.brirorix.instateam/cacheOne");
					if (!cacheDirectory.exists()) {
						cacheDirectory.mkdirs();
					}
					fileName = String.valueOf(fileName.hashCode());
					File tempFile = new File(cacheDirectory, fileName + '.' + fileExtension);
					return tempFile;
				}

				else {
					Logger.logLine("FileSystemHelper", "getTempFile(): NO MEDIA_MOUNTED");
				}
			}
		}
		return null;
	}

	public static String formatFileSize(long size) {

		if (size < 1024) {
			return size + " B";
		}
		// z is the 1024-based order of magnitude; for example 1536 gives z = 1, unit 'K', "1.5
		// KB". Values under 1024, including negatives, return plain bytes.
		int z = (int) (Math.log(size) / Math.log(1024));
		String unit = "" + "KMGTPE".charAt(z - 1);
		// The default locale sets the decimal separator, so output can read "1,5 KB".
		return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1024, z), unit);
	}

	/**
	 * Opens a downloaded file when the download succeeded; otherwise reports a network error and
	 * deletes what was written, so a missing or half-written file is never opened.
	 */
	public static void openDownloadedFile(Boolean downloaded, String filePath, byte fileType, BaseActivity activity) {
		if (Boolean.TRUE.equals(downloaded)) {
			openFile(filePath, fileType, activity);
		} else {
			activity.showMessageRes(R.string.network_error);
			if (filePath != null) {
				new File(filePath).delete();
			}
		}
	}

	/**
	 * Open file with a suitable application
	 * 
	 * @param filePath
	 *            Absolute path of file
	 * @param fileType
	 *            Type ID of file
	 * @param context
	 */
	public static void openFile(String filePath, byte fileType, Context context) {
		Logger.logLine("FileSystemHelper", "openFile()");
		// IDs outside 0–8 leave fileTypeName empty, and openFileWithType then does nothing.
		if (fileType != -1 && !TextUtils.isEmpty(filePath)) {
			String fileTypeName = new String();
			switch (fileType) {
			case 0:
				fileTypeName = "pdf";
				break;
			case 7:
				fileTypeName = "xlsx";
				break;
			case 6:
				fileTypeName = "xls";
				break;
			case 3:
				fileTypeName = "txt";
				break;
			case 2:
				fileTypeName = "doc";
				break;
			case 1:
				fileTypeName = "docx";
				break;
			case 4:
				fileTypeName = "csv";
				break;
			case 5:
				fileTypeName = "zip";
				break;
			case 8:
				// Unrecognized extensions (8) are opened as JPEG images.
				fileTypeName = "jpg";
				break;
			}
			openFileWithType(filePath, fileTypeName, context);
		}
	}

	/**
	 * Open file with a suitable application
	 * 
	 * @param filePath
	 *            Absolute path of file
	 * @param fileTypeName
	 *            file extension
	 * @param context
	 */
	public static void openFileWithType(String filePath, String fileTypeName, Context context) {
		Logger.logLine("FileSystemHelper", "openFile(): fileTypeName = " + fileTypeName);
		if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileTypeName)) {
			String fileTypeMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileTypeName);
			Logger.logLine("FileSystemHelper", "openFile(): mimeType = " + fileTypeMime);
			if (TextUtils.isEmpty(fileTypeMime)) {
				// With no known MIME type, the chooser is offered every app that handles any type.
				fileTypeMime = "*/*";
			}
			Intent intentDownload = new Intent(android.content.Intent.ACTION_VIEW);
			Uri fileUri;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					fileUri = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", new File(filePath));
					intentDownload.setDataAndType(fileUri, fileTypeMime);
				} else {
					fileUri = Uri.fromFile(new File(filePath));
					intentDownload.setDataAndType(fileUri, fileTypeMime);
				}

			} catch (Exception e) {
				ToastUtils.showToast(R.string.file_path_broken, context, false);
				return;
			}

			// setFlags replaces all flags, so it must come before addFlags or the read grant would
			// be dropped.
			intentDownload.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Lets the chosen app read the content URI without holding storage permission.
			intentDownload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Intent chooser = Intent.createChooser(intentDownload, context.getResources().getString(R.string.open_file));
			try {
				context.startActivity(chooser);
			} catch (ActivityNotFoundException e) {
				Logger.logLine("FileSystemHelper", "openFile() : ActivityNotFoundException");
			}
		}
	}


	/**
	 * Opens file in an app that views its type (by its extension). Returns false when no app can.
	 */
	public static boolean openFile(Context context, File file) {
		String extension = getFileExtension(file.getName());
		String mimeType = extension == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(context, "com.brirorix.instateam.provider", file) : Uri.fromFile(file),
				TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static boolean copyFile(String inputPath, String outputPath) {
		if (!TextUtils.isEmpty(inputPath) && !TextUtils.isEmpty(outputPath)) {
			InputStream in = null;
			OutputStream out = null;
			try {
				File source = new File(inputPath);
				File target = new File(outputPath);

				// create streams
				in = new FileInputStream(source);
				// An existing target is truncated and overwritten.
				out = new FileOutputStream(target);

				// copy data from input stream to the output stream
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
				// true only after the whole source was copied and both streams closed.
				return true;
			} catch (FileNotFoundException e) {
				Log.e("FileSystemHelper", "copyfile() : " + e.getMessage());
			} catch (IOException e) {
				Log.e("FileSystemHelper", "copyfile() : " + e.getMessage());
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
			return false;
		}
		return false;
	}

	public static boolean copyStreamToFile(InputStream in, String outputPath) {
		if (in != null && !TextUtils.isEmpty(outputPath)) {
			OutputStream out = null;
			try {
				File target = new File(outputPath);

				// create streams
				out = new FileOutputStream(target);

				// copy data from input stream to the output stream
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				// The caller's stream is closed here on success.
				in.close();
				out.close();
				return true;
			} catch (IOException e) {
				Log.e("FileSystemHelper", "copyStreamToFile() : " + e.getMessage());
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
			return false;
		}
		return false;
	}
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/* Deletes a file or directory trying to recursively delete sub files and sub directories */
	public static boolean deleteRecursively(File fileOrDirectory) {
		// Children are removed first because a non-empty directory cannot be deleted. listFiles
		// returns null for a plain file, which skips the recursion.
		File[] files = fileOrDirectory.listFiles();
		if (files != null)
			for (File child : files)
				deleteRecursively(child);

		// Only the top-level delete result is returned; failures deleting children are not
		// reported.
		return fileOrDirectory.delete();
	}

	public static Bitmap decodeFile(File file, Context context) {
		Logger.logLine("FileSystemHelper", "decodeFile()");
		if(file!=null){
			Uri uri = Uri.fromFile(file);
		    InputStream in = null;
		    try {
		        in = context.getContentResolver().openInputStream(uri);
		        // Decode image size
		        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		        // First pass reads only the dimensions without allocating pixels.
		        boundsOptions.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(in, null, boundsOptions);
		        in.close();
		        int scale = 1;
		        if (boundsOptions.outHeight > 1024 || boundsOptions.outWidth > 1024) {
		        	// Scale is a power of two bringing the longer side near 1024, rounded to the
		        	// nearest exponent. 4000 px gives log2(3.9) ≈ 1.97, so scale 4 and 1000 px;
		        	// 1500 px gives scale 2 and 750 px. Images up to 1024 px decode at full size.
		        	scale = (int) Math.pow(2, (int) Math.round(Math.log(1024.0 / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
		        }
	
		        //Decode with inSampleSize
		        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		        decodeOptions.inSampleSize = scale;
		        in = context.getContentResolver().openInputStream(uri);
		        return BitmapFactory.decodeStream(in, null, decodeOptions);
		    } 
		    catch (IOException e) {
		    	Log.e("FileSystemHelper", "decodeFile() : "+ e.getMessage());
		    	return null;
		    } 
		    finally {
		        try {
		        	in.close();
		        }
		        catch (Exception e) {
		    	    Log.e("FileSystemHelper", "decodeFile() : "+ e.getMessage());
		        }
		    }
		}
		return null;
    }
	// multipart/form-data
	public static MultipartBody.Part buildMultipartPart(String partName, File file) {
		if(!TextUtils.isEmpty(partName) && file!=null){
            String mimeType = FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(file.getAbsolutePath()));
            // Paths with an empty extension have no MIME type and produce no part.
            if(mimeType==null){
                return null;
            }
			if(mimeType.equals("image/*")){
                return MultipartBody.Part.createFormData(partName, toJpgFileName(file.getName()), RequestBody.create(MediaType.parse(mimeType), file));                
            }else{
            	return MultipartBody.Part.createFormData(partName, file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
            }
		}
		return null;                                                   
	}
	
	public static String toJpgFileName(String fileName){
		if(TextUtils.isEmpty(fileName)){
			return System.currentTimeMillis()+".jpg";
		}
		// "photo.png" becomes "photo.jpg", "a.b.c" becomes "a.b.jpg", "photo" becomes "photo.jpg",
		// and ".png" falls back to a timestamp name.
		int extIndex = fileName.lastIndexOf(".");
		if(extIndex!=-1){
			String name = fileName.substring(0,extIndex);
			if(!TextUtils.isEmpty(name)){
				return name+".jpg";
			}else{
				return System.currentTimeMillis()+".jpg";
			}
		}else{
			return fileName+".jpg";
		}
	}
}
