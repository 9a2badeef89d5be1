/*
 * Static helpers for files on external storage: checking that storage is mounted and how much
 * space is free, reading and writing whole files, creating parent folders, deleting, and resolving
 * a storage folder from the "path" preference. Errors are swallowed throughout, so a failed write
 * leaves no trace, and a read returns null.
 */
package com.simple.apps.lockscreen.video.util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStreamer {
	/** 定義預設支援外置sd卡路徑 */
	public static final String[] extPath = new String[] { "/mnt/sdcard/external SD", "/mnt/sdcard/external_sd", "/mnt/sdcard-ext",
			"/mnt/sdcard/_ExternalSD", "/mnt/external1", "/mnt/extSdCard", 
			"/mnt/external_sd", "/mnt/ext_card", "/storage/external_SD",
			"/storage/sdcard1", Environment.getExternalStorageDirectory().getAbsolutePath() };
	/**
	 * Returned as the free size when external storage is not mounted.
	 */
	private static final int ERROR = -1;

	/** 檢查是否有外置儲存空間可使用 */
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/** 獲取外置卡可用剩餘內存 */
	@SuppressWarnings("deprecation")
	public static long getAvailableExternalMemorySize(SharedPreferences mPrefs) {
		
		if (externalMemoryAvailable()) {
			// getExtPath also creates the folder; free bytes equal available blocks times block
			// size, computed in long.
			File path = new File(getExtPath(mPrefs));
			StatFs stat = new StatFs(path.getPath());
			stat.getAvailableBlocks();
			stat.getBlockSize();
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			return ERROR;
		}
	}

	/** 獲取外置記憶體路徑 */
	@SuppressWarnings("unused")
	private String getExtDir() {
		String ret = "";
		if (externalMemoryAvailable())
			ret = Environment.getExternalStorageDirectory().getPath();
		return ret;
	}

	/**
	 * 方法：写入文件
	 * 输入：文件名，文件内容
	 * 输出：无
	 * 功能：将指定内容写入指定文件中，不论该文件存在否。参看‘写文件’方法。
	 */
	public static void WriteFile( String sFN , byte[] bBuf )
	{
		// Deletes the file first and then writes it with append off, so the file holds only bBuf
		// afterwards.
		DeleteFile( sFN );
		WriteFile( sFN, bBuf, false );
	}

	/**
	 * 方法：写文件
	 * 输入：文件名，要写入的内容，是否在后部添加
	 * 输出：无
	 * 功能：将指定的内容写入到指定的文件，若文件不存在则创建。若添加参数为真，则从文件尾部添加内容
	 */
	public static void WriteFile( String sFN , byte[] bBuf , boolean bAdd )
	{
		try
		{
			// Parent folders are created before the stream opens; any failure, including the write
			// itself, is swallowed.
			MakeDir( sFN );
			try ( FileOutputStream out = new FileOutputStream( sFN , bAdd ) )
			{
				out.write( bBuf );
			}
		}
		catch ( Exception e )
		{}
	}

	/**
	 * 方法：生成目录
	 * 输入：完整的文件名
	 * 输出：无
	 * 功能：根据文件名生成目录
	 */
	public static void MakeDir( String sFN )
	{
		try
		{
			// The parent is the text before the last '/'; a name with no '/' makes substring
			// throw, the catch swallows it, and no folder is made.
			sFN = sFN.substring( 0, sFN.lastIndexOf( "/" ) );
			File dir = new File( sFN );
			if( !dir.isDirectory() )
			{
				dir.mkdirs();
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * 方法：读取文件
	 * 输入：文件名
	 * 输出：byte数组
	 * 功能：读取出指定文件的内容
	 */
	public static byte[] ReadFile( String sFN )
	{
		// An offset and size of 0 mean the whole file.
		return ReadFile( sFN, 0, 0 );
	}
	
	/**
	 * 方法：读取文件
	 * 输入：文件名
	 * 输出：byte数组
	 * 功能：读取出指定文件的内容
	 */
	public static byte[] ReadFile( String sFN, int nOffset, int nSize )
	{
		byte[] bRet = null;
		int nLen = (int) FileLength( sFN );
		// A missing file, a directory, or an empty file gives a length of -1 or 0, and null is
		// returned without opening anything.
		if( nLen > 0 )
		{
			try ( FileInputStream in = new FileInputStream( sFN ) )
			{
				// Example: for a 100-byte file with offset 90 and size 20, the size stays 20, but
				// 90 + 20 exceeds 100, so the offset moves to 80 and bytes 80 to 99 are read.
				if( nOffset < 0 ) nOffset = 0;
				if( nSize <= 0 ) nSize = nLen - nOffset;
				if( nSize > nLen ) nSize = nLen;
				if( nOffset + nSize > nLen ) nOffset = nLen - nSize;
				byte[] bOff = null;
				if( nOffset > 0 ) bOff = new byte[nOffset];
				bRet = new byte[nSize];
				// The offset is skipped by reading it into a throwaway buffer.
				if( bOff != null )
					in.read( bOff, 0, nOffset );
				in.read( bRet, 0, nSize );
			}
			catch( Exception e )
			{
				bRet = null;
			}
		}
		return bRet;
	}

	private static long FileLength( String sFile )
	{
		File f = new File( sFile );
		if( !f.exists() || !f.isFile() )
			return -1;
		return f.length();
	}
	
	/**
	 * Deletes only the folder's direct children; a subfolder that still has content is left in
	 * place.
	 */
	public static void DeleteAll( String sDir )
	{
		File f = new File( sDir );
		if( f.exists() && f.isDirectory() )
		{
			File[] af = f.listFiles();
			for( int i = 0; i < af.length; i += 1 )
				af[i].delete();
		}
	}
	
	/**
	 * 方法：删除文件
	 * 输入：文件名
	 * 输出：无
	 * 功能：删除指定的文件
	 * 参看：文件存在
	 */
	public static void DeleteFile( String sFN )
	{
		File f = new File( sFN );
		if( f.exists() && f.isFile() )
			f.delete();
	}
	
	/**
	 * 方法：文件存在
	 * 输入：文件名
	 * 输出：布尔值
	 * 功能：判断指定的文件是否已经存在
	 */
	public static boolean exists( String sFN )
	{
		File f = new File( sFN );
		return f.exists() && f.isFile();
	}

	/** 取得存放路徑 */
	public static String getExtPath(SharedPreferences mPre) {

		// A saved "path" preference wins; otherwise the default is SimpleApps under the external
		// storage root, and mkdirs runs on every call.
		String path = mPre.getString("path", null);

		if (path == null)
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleApps";

		File dir = new File(path);
		dir.mkdirs();

		return path;
	}
}
