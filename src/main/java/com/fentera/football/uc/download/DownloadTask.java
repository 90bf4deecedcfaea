/*
 * Downloads files for the game on a background thread and unpacks downloaded zip archives into the
 * update folder on external storage. A caller sets the URL with setUrl and then calls
 * download(type). That resets the progress state and starts a thread that hands the work to a
 * FileDownloader, while the UI side polls the size, speed, progress and status getters. The single
 * shared instance holds the download, decompression and deletion state, so only one of each is
 * tracked at a time. Archive entries are extracted only when their resolved path stays inside the
 * target folder.
 */
package com.fentera.football.uc.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.fentera.football.uc.Football;
import com.fentera.football.uc.call.CallCpp;
import com.fentera.football.uc.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadTask implements Runnable {

	/**
	 * Three-step states for deleting files and for unpacking archives: not started, running and
	 * finished. Other threads read them through the is...Start and is...Complete getters.
	 */
	private static final int DF_DELETEFILE_NOT = 0;
	private static final int DF_DELETEFILE_START = 1;
	private static final int DF_DELETEFILE_OVER = 2;
	private static final int DC_DECOMPRESSION_NOT = 0;
	private static final int DC_DECOMPRESSION_START = 1;
	private static final int DC_DECOMPRESSION_OVER = 2;
	
	/**
	 * Download kinds passed to download(type). They choose the save folder in run(), whether
	 * DownloadThread pauses between reads, and which completion callback FileDownloader calls.
	 */
	public static final int DT_CLIENT_UPDATE_FILE = 0;
	public static final int DT_CLIENT_APK = 1;
	public static final int DT_RESOURCE_UPDATE_FILE = 2;
	public static final int DT_DOWNLOAD_RESOURCE_ZIP = 3;
	public static final int DT_DOWNLOAD_PLAYING_UPDATE_FILE = 4;
	public static final int DT_DOWNLOAD_PLAYING_ZIP = 5;
	private static final String TAG = "DownloadTask";	
	/**
	 * Created eagerly, and the constructor is private, so every caller shares this one instance
	 * and its state.
	 */
	private static DownloadTask mInstance = new DownloadTask();
	private String mDownloadUrl;	//下载地址
	private long mStartDownloadTime;
	private FileDownloader mLoader;	//文件下载器
	private File mSaveFile;	//文件
	private int mDownloadType;
	private int mDeleteFileStatus;
	private int mFilesInZip;
	private int mDecompressionFileCount;
	private int mDecompressionStatus;
	
	/**
	 * Both roots end in a slash because entry names and file names are appended to them by string
	 * concatenation.
	 */
	private String mSDCardResRoot = Utils.getSdcardDirectory() + "football_mg_uc/";
	private String mSDCardResUpdateRoot = Utils.getSdcardDirectory() + "football_mg_uc/update/";
	
	private DownloadTask() {
	
	}
	
	public static DownloadTask getInstance() {
		return mInstance;
	}
	
	public static void destroy()
	{
		
	}
	
	/**
	 * Reports whether external storage is mounted, and when it is, also creates the update folder.
	 */
	public boolean checkSdCard()
	{
		if (!Environment.getExternalStorageState()
		.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			createResRoot();
			return true;
		}
	}
	
	public boolean checkSdCardFreeSize()
	{
		return Utils.getSDFreeSize() >= 250;
	}
	
	private void createResRoot()
	{
		File file = new File(mSDCardResUpdateRoot);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	/**
	 * Returns true as soon as any network reported by the connectivity service is in the CONNECTED
	 * state. Returns false when the service or its list is unavailable.
	 */
	public boolean checkConnectingToInternet() {
		ConnectivityManager con = (ConnectivityManager) Football.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if( con != null) {
			NetworkInfo[] info = con.getAllNetworkInfo();
			if( info != null) {
				for(int i = 0;i<info.length;i++) {
					if( info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Resets the progress and status fields first so the getters do not report the previous
	 * download. The URL set by setUrl is kept and used by run().
	 */
	public void download(int type) {
		clear();
		mDownloadType = type;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public void clear()
	{
		mSaveFile = null;
		mLoader = null;
		mDecompressionFileCount = 0;
		mFilesInZip = 0;
		mStartDownloadTime = 0;
		mDecompressionStatus = DC_DECOMPRESSION_NOT;
		mDeleteFileStatus = DF_DELETEFILE_NOT;
	}
	
	public void setUrl(String url)
	{
		mDownloadUrl = url;
	}
	
	public void setStartDownloadTime(long time)
	{
		mStartDownloadTime = time;
	}
	
	/**
	 * Only raises the loader's exit flag. Download threads notice it between buffer reads, and
	 * FileDownloader then records the download as cancelled.
	 */
	public void exit()
	{
		if(mLoader != null)
			mLoader.exit();
	}
	
	public String getSdCardResRoot()
	{
		return mSDCardResRoot;
	}
	
	public String getSdCardResUpdateRoot()
	{
		return mSDCardResUpdateRoot;
	}
	
	/**
	 * Sizes are reported in kilobytes by integer division, and as 0 before run() has created the
	 * loader.
	 */
	public long getOriginalFileSize()
	{
		return mLoader != null ? mLoader.getOriginalFileSize()/1024 : 0;
	}
	
	public long getDownloadedSize()
	{
		return mLoader != null ? mLoader.getDownloadedSize()/1024 : 0;
	}
	
	public int getDownloadProgress()
	{
		// The percentage is taken from the kilobyte sizes, so 512 of 2048 KB gives 25. It is 0
		// while the total is unknown or under 1 KB.
		return getOriginalFileSize() > 0 ? (int)((float)getDownloadedSize() / getOriginalFileSize() * 100) : 0;
	}
	
	public String getDownloadProgressWithString()
	{
		return getDownloadedSize() + "/" + getOriginalFileSize();
	}
	
	public int getDownloadSpeed()
	{
		return mLoader != null ? mLoader.getDownloadSpeed() : 0;
	}
	
	public boolean isDownloadComplete()
	{
		return mLoader != null ? mLoader.isDownloadComplete() : false;
	}
	
	public boolean isDownloadingGameSo()
	{
		return mLoader != null ? mLoader.isDownloadingGameSo() : false;
	}
	
	public void decompressionAllZip()
	{
		
	}
	
	public int getDecompressionProgress()
	{
		// Counts every entry handled, including directories and skipped entries, so 40 of 160
		// entries gives 25.
		return mFilesInZip > 0 ? (int)((float)mDecompressionFileCount / mFilesInZip * 100) : 0 ;
	}
	
	public boolean isDecompressionStart()
	{
		return mDecompressionStatus == DC_DECOMPRESSION_START;
	}
	
	public boolean isDecompressionComplete()
	{
		return mDecompressionStatus == DC_DECOMPRESSION_OVER;
	}
	
	public void startDecompression()
	{
		mDecompressionFileCount = 0;
		mFilesInZip = 0;
		mDecompressionStatus = DC_DECOMPRESSION_START;
	}
	
	public void overDecompression()
	{
		mDecompressionStatus = DC_DECOMPRESSION_OVER;
	}
	
	public boolean isDeleteFileStart()
	{
		return mDeleteFileStatus == DF_DELETEFILE_START;
	}
	
	public boolean isDeleteFileComplete()
	{
		return mDeleteFileStatus == DF_DELETEFILE_OVER;
	}
	
	public void startDeleteFile()
	{
		mDeleteFileStatus = DF_DELETEFILE_START;
	}
	
	public void overDeleteFile()
	{
		mDeleteFileStatus = DF_DELETEFILE_OVER;
	}
	
	/**
	 * Builds a single-thread FileDownloader for the chosen type and blocks until a connection
	 * succeeds, then runs the whole download on this thread.
	 */
	public void run() {
		int threadNums = 1;

		if(mDownloadType == DT_CLIENT_UPDATE_FILE)
		{

		}
		else if(mDownloadType == DT_RESOURCE_UPDATE_FILE)
		{

		}
		
		// The client package is saved in the game library folder, and every other type goes to the
		// update folder.
		if(mDownloadType == DT_CLIENT_APK)
		{
			mSaveFile = new File(Utils.mGameSoDirectory);
		}
		else
		{
			mSaveFile = new File(mSDCardResUpdateRoot);
		}
		mLoader = new FileDownloader(this, mDownloadUrl, mSaveFile, threadNums,  mDownloadType);
		
		// Counts attempts only for the log. The loop has no upper bound and ends only when
		// connectOk returns true.
		int connCount = 0;
		
		// 连接失败时每3秒重试一次
		while( !mLoader.connectOk()) {
			
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connCount++;
			Log.d(TAG,"DownloadTask" + "  while(mLoader.connectOk()) connCount = " + connCount);			
		}

		// Blocks until every part is finished, and the type-specific completion callback also runs
		// from inside this call.
		mLoader.download();

	}
	
	/**
	 * Asks the activity's handler, with message code 11, to install the downloaded file, passing
	 * its path under the key apk_path. It needs a loader that has connected, because the save file
	 * is chosen in connectOk.
	 */
	public void sendMsgToInstallApk()
	{
		Message msg = new Message();
		msg.what = 11;
		Bundle bundle = new Bundle();
		bundle.putString("apk_path" , mLoader.getSaveFile().toString());
		msg.setData(bundle);
		
		Football.getInstance().mHandler.sendMessage(msg);

	}
	
	/**
	 * Unpacks the archive into the update folder, deletes it and notifies native code. On a read
	 * or format error the archive is kept and the decompression status goes back to not started,
	 * so neither getter reports progress or completion.
	 */
	public void decompressZipFile(String filePath)
	{
		File file = new File(filePath);
		try {
			decompressZipFile(file, mSDCardResUpdateRoot);
			deleteFile(file);
			CallCpp.decompressZipCount();
		} catch (ZipException e) {
			e.printStackTrace();
			mDecompressionStatus = DC_DECOMPRESSION_NOT;
		} catch (IOException e) {
			e.printStackTrace();
			mDecompressionStatus = DC_DECOMPRESSION_NOT;
		}
	}
	
	/** 
     * 解压缩一个文件 
     *  
     * @param zipFile  
     *            压缩文件 
     * @param folderPath  
     *            解压缩的目标目录 
     * @throws IOException 
     * @throws ZipException 
     */  
	public void decompressZipFile(File zipFile, String folderPath)
            throws ZipException, IOException {
		Log.d(TAG, "开始解压");
		// Resets the counters so that progress refers to this archive only.
		startDecompression();

      	Log.d(TAG, "path = " + zipFile);

        
        ZipFile zfile = new ZipFile(zipFile);
        // The total number of entries, directories included, is the denominator of
        // getDecompressionProgress.
        mFilesInZip = zfile.size();
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024*1024];

        while (zList.hasMoreElements()) {
            ze = zList.nextElement();
            if (ze.isDirectory()) {
				String dirstr = folderPath + ze.getName();
				dirstr.trim();
				// Turns each character back into one byte and decodes those bytes as GB2312.
				// getRealFileName applies the same conversion to each path segment.
				dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
				File f = new File(dirstr);
				// Entries that resolve outside the folder, such as ../x, are skipped but still
				// counted, so progress can still reach 100.
				if (!isInsideFolder(folderPath, f)) {
					Log.d(TAG, "skip entry " + ze.getName());
					mDecompressionFileCount++;
					continue;
				}
				// mkdir creates only one level, so it succeeds only when the parent already
				// exists.
				f.mkdir();

				mDecompressionFileCount++;

                continue;
            }
			
			Log.d("upZipFile", "ze.getName() = " + ze.getName());
			
			// The path is checked with the raw name and again after getRealFileName decodes it,
			// because decoding can change the segments.
			if (!isInsideFolder(folderPath, new File(new File(folderPath), ze.getName()))) {
				Log.d(TAG, "skip entry " + ze.getName());
				mDecompressionFileCount++;
				continue;
			}
			File outFile = getRealFileName(folderPath, ze.getName());
			if (!isInsideFolder(folderPath, outFile)) {
				Log.d(TAG, "skip entry " + ze.getName());
				mDecompressionFileCount++;
				continue;
			}
			OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));

			
            InputStream is = new BufferedInputStream(zfile.getInputStream(ze));  
            int readLen = 0;  
            // Copies through the shared 1 MB buffer until the entry's stream ends.
            while ((readLen = is.read(buf)) != -1) {  
                os.write(buf, 0, readLen);  
            }  
            is.close();
            os.close();

			mDecompressionFileCount++;
       }

        zfile.close();

        // The status becomes finished only after every entry is handled. An exception leaves it at
        // running for the caller to handle.
        overDecompression();
        Log.d(TAG, "解压结束");
    }

	private boolean isInsideFolder(String folderPath, File target) throws IOException {
		// Compares canonical paths, so .. and symbolic links are resolved first. With base
		// /a/update, a target resolving to /a/x fails, and the separator appended to the prefix
		// stops /a/update2 from matching.
		String basePath = new File(folderPath).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * 给定根目录，返回一个相对路径所对应的实际文件名.
	 * 
	 * @param baseDir
	 *            指定根目录
	 * @param absFileName
	 *            相对路径名，来自于ZipEntry中的name
	 * @return java.io.File 实际的文件
	 */
	public File getRealFileName(String baseDir, String absFileName) {
		// Given base and a/b/c.png, it creates base/a/b and returns base/a/b/c.png. A name with no
		// slash is used unchanged, without the encoding conversion.
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {

			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);

			}
			// mkdirs creates every missing intermediate level.
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, substr);
			return ret;

		} else {
			ret = new File(ret, absFileName);
		}
		return ret;
	}
	
	
	
	/**
	 * Deletes a file or a whole directory tree depth first, because a directory can be removed
	 * only once it is empty. A missing path does nothing except update the status.
	 */
	public void deleteFile(File file)
	{
		startDeleteFile();
		if (file.exists() == false) {       
		} else {       
			if (file.isFile()) {       
				file.delete();       
			}       
			if (file.isDirectory()) {       
				File[] childFile = file.listFiles(); 
				for (int i = 0; i < childFile.length; i++) {       
					deleteFile(childFile[i]);       
				}       
			}
			file.delete();       
		}    
		overDeleteFile();
	}
}
