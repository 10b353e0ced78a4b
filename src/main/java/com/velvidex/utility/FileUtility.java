/*
 * Resolves app storage locations and copies files. Every location method checks isSDCardExist and
 * prefers an app-specific external directory, falling back to the internal files directory. The
 * answer can therefore change between calls if the storage state changes. String variants end with
 * a separator, so callers can append a file name directly.
 */
package com.velvidex.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtility
{
    private static final String PICTURE_CACHE_FILE = "Pictures";
    private static final String AUDIO_CACHE_FILE = "Podcasts";

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only mounts and every other state send the methods
	 * below to internal storage.
	 */
	public static boolean isSDCardExist()
	{
		return Environment.getExternalStorageState()
			.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The canonical form resolves symbolic links, which is why the IOException from
	 * getCanonicalPath is passed on to the caller.
	 */
	public static String getSDPath() throws IOException
	{
		return Environment.getExternalStorageDirectory().getCanonicalPath();
	}

	public static String getPackAgeName(Context context)
	{
		return context.getApplicationInfo().packageName;
	}

	/**
	 * Concatenates a separator, the literal "data", the platform data directory path, the package
	 * name and a trailing separator; nothing is checked on disk.
	 */
	public static String getDataDirectoryAbsolutePath(Context context)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(File.separator).append("data");
		stringBuilder.append(Environment.getDataDirectory().getAbsolutePath())
			.append(File.separator);
		stringBuilder.append(getPackAgeName(context))
			.append(File.separator);
		return stringBuilder.toString();
	}

	/**
	 * 获取缓存目录,有外部存储时使用外部缓存目录，否则使用内部文件目录。
	 */
	public static String getCachePath(Context context)
	{
		String path = "";
		if (isSDCardExist())
		{
			path = context.getExternalCacheDir() + File.separator;
		}
		else
		{
			path = context.getFilesDir() + File.separator;
		}
		return path;
	}
	
	public static File getCacheFile(Context context)
    {
	    File file;
        if (isSDCardExist())
        {
            file = context.getExternalCacheDir();
        }else{
            file = context.getFilesDir();
        }
        return file;
    }

	/**
	 * The internal fallback is a Pictures subdirectory of the files directory, and this branch
	 * only builds the path without creating it.
	 */
	public static String getPicCachePath(Context context)
    {
        String dir;
        if (isSDCardExist())
        {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator;
        } else
        {
            dir = context.getFilesDir() + File.separator + PICTURE_CACHE_FILE + File.separator;
        }
        return dir;
    }

    public static String getAudioCachePath(Context context)
    {
        String dir;
        if (isSDCardExist())
        {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) + File.separator;
        } else
        {
            dir = context.getFilesDir() + File.separator + AUDIO_CACHE_FILE + File.separator;
        }
        return dir;
    }

    public static File getAudioCacheFile(Context context)
    {
        File file;
        if (isSDCardExist())
        {
            file = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        } else
        {
            file = new File(context.getFilesDir() + File.separator + AUDIO_CACHE_FILE);
        }
        return file;
    }
	
	/**根据URl全路径获取文件名
	 */
	public static String getFileName(String filePath)
	{
		if (null == filePath)
		{
			return null;
		}
		// lastIndexOf gives -1 when there is no separator, so substring(0) returns the whole
		// input; "a/b/c.mp3" returns "c.mp3", and a trailing separator yields an empty string.
		int startPos = filePath.lastIndexOf(File.separator);
		return filePath.substring(startPos + 1);
	}
	
	/**
	 * Returns false when the source is missing, is not a regular file or cannot be read, when the
	 * target exists and cover is false, and also on any exception. Missing parent directories are
	 * created. cover is unboxed only when the target exists, so it must then be non-null.
	 */
	public static boolean copyFile(File fromData,File toData,Boolean cover)
	{
		if (!fromData.exists() || !fromData.isFile() || !fromData.canRead())
			return false;
		// The target's parent must exist before the output stream opens it, otherwise opening
		// throws and the catch returns false.
		if(!toData.getParentFile().exists())
			toData.getParentFile().mkdirs();
		if(toData.exists()&& cover)
			toData.delete();
		else if(toData.exists())
			return false;
		try (FileInputStream fosfrom = new FileInputStream(fromData);
				FileOutputStream fosto = new FileOutputStream(toData))
		{
			byte bt[] = new byte[1024];
			int c;
			// read returns -1 at end of stream; only the c bytes actually read are written, so a
			// final partial chunk is not padded.
			while ((c = fosfrom.read(bt)) > 0)
			{
				fosto.write(bt, 0, c);
			}
			return true;

		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
