/*
 * Downloads one zip over HTTP into a folder on external storage, extracts it there and deletes the
 * zip. run() does this on a worker thread, while other threads poll volatile status fields and KiB
 * counters. Callers set the URL with setUrl and then call download(), which resets the three
 * statuses and starts run(). run repeats download-then-extract while storage is mounted and
 * Utils.getSDFreeSize() is at least 250: an extraction failure waits three seconds and loops,
 * success ends the loop, and a non-200 reply sets the error status and stops. Extraction skips any
 * entry whose path would resolve outside the target folder.
 */
package com.fentera.football.uc.download;

import android.os.Environment;
import android.util.Log;

import com.fentera.football.uc.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Download implements Runnable {
	
	private static final String TAG = "Download";
	
	/**
	 * There are three separate state sets: decompression and file deletion each go NOT, START,
	 * OVER, and the download status takes one of five values, of which only DL_DOWNLOADING lets
	 * run copy the stream.
	 */
	private static final int DC_DECOMPRESSION_NOT = 0;
	private static final int DC_DECOMPRESSION_START = 1;
	private static final int DC_DECOMPRESSION_OVER = 2;
	
	private static final int DL_DOWNLOADING = 0;
	private static final int DL_PAUSED = 1;
	private static final int DL_COMPLETE = 2;
	private static final int DL_CANCELLED = 3;
	private static final int DL_ERROR = 4;
	
	private static final int DF_DELETEFILE_NOT = 0;
	private static final int DF_DELETEFILE_START = 1;
	private static final int DF_DELETEFILE_OVER = 2;
	
	/**
	 * This 10 KiB buffer size is used both for reading the HTTP stream and for copying zip
	 * entries.
	 */
	private static final int MAX_BUFFER_SIZE = 1024 * 10;
	
	/**
	 * Null until run sets it on its first pass, so getSdCardResRoot returns null before then.
	 */
	private String mSDCardResRoot;
	
	/**
	 * Sizes and speed are whole KiB, truncated by integer division.
	 */
	private int mPackSize = 0;
	private int mDownloadedSize = 0;
	private int mDecompressionFileCount = 0;
	private int mFilesInZip = 0;
	private int mDownloadSpeed = 0;
	private String mStrUrl;
	/**
	 * These are volatile because run writes them on the worker thread while the getters, cancel
	 * and error run on other threads.
	 */
	private volatile int mDownloadStatus = DL_DOWNLOADING;
	private volatile int mDecompressionStatus = DC_DECOMPRESSION_NOT;
	private volatile int mDeleteFileStatus = DF_DELETEFILE_NOT;
	
	private static Download mInstance = null;
	
	/**
	 * Created lazily on first call; every caller shares one set of statuses and counters.
	 */
	public static Download getInstance(){
		if(mInstance == null)
		{
			mInstance = new Download();
		}
		return mInstance;
	}
	
	/**
	 * setUrl must come first, since the new thread reads mStrUrl. MAX_PRIORITY - 3 is 7. The
	 * counters are not reset here, so mDownloadedSize shows the previous download's value until
	 * new bytes arrive.
	 */
	public void download(){
		mDownloadStatus = DL_DOWNLOADING;
		mDecompressionStatus = DC_DECOMPRESSION_NOT;
		mDeleteFileStatus = DF_DELETEFILE_NOT;
		Thread thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY - 3);
		thread.start();
	}
	
	public void setUrl(String url){
		mStrUrl = url;
	}
	
	public String getUrl(){
		return mStrUrl;
	}
	
	public int getPackSize(){
		return mPackSize;
	}
	
	/**
	 * Both sizes are in KiB, so 512 of 2048 gives 25. While mPackSize is 0 (length not known, or
	 * under 1 KiB) it gives 0.
	 */
	public int getDownloadProgress(){
		return mPackSize > 0 ? (int)(((float)mDownloadedSize/mPackSize)*100f) : 0;
	}
	
	public int getDownloadSpeed(){
		return mDownloadSpeed;
	}
	
	/**
	 * Downloaded and total KiB, e.g. "512/2048".
	 */
	public String getDownloadProgressWithString(){
		return mDownloadedSize + "/" + mPackSize;
	}	
	
	/**
	 * Every entry is counted, skipped ones too, so 10 of 40 entries gives 25 and the last gives
	 * 100. It gives 0 while the entry count is 0, which avoids dividing by zero.
	 */
	public int getDecompressionProgress(){
		int nProgress = 0;
		if(mFilesInZip > 0){
			nProgress = (int)(((float)mDecompressionFileCount/mFilesInZip)*100f);
		}		
		return nProgress;
	}
	
	public String getSdCardResRoot(){
		return mSDCardResRoot;
	}
	
	public boolean isDownloadComplete(){
		return mDownloadStatus == DL_COMPLETE;
	}
	
	/**
	 * cancel and error only change the status that run checks before copying a stream.
	 */
	public void cancel(){
		mDownloadStatus = DL_CANCELLED;
	}
	
	public void error(){
		mDownloadStatus = DL_ERROR;
	}
	
	public boolean isDecompressionComplete(){
		return mDecompressionStatus == DC_DECOMPRESSION_OVER;
	}
	
	/**
	 * Resets the count so progress starts from 0 for each zip.
	 */
	public void startDecompression(){
		mDecompressionFileCount = 0;
		mDecompressionStatus = DC_DECOMPRESSION_START;
	}
	
	public void overDecompression(){
		mDecompressionStatus = DC_DECOMPRESSION_OVER;
	}
	
	public boolean isDeleteFileComplete(){
		return mDeleteFileStatus == DF_DELETEFILE_OVER;
	}
	
	public void startDeleteFile(){
		mDeleteFileStatus = DF_DELETEFILE_START;
	}
	
	public void overDeleteFile(){
		mDeleteFileStatus = DF_DELETEFILE_OVER;
	}
	
	@Override
	public void run() {
		HttpURLConnection conn = null;
		URL url = null;
		byte[] buf = new byte[MAX_BUFFER_SIZE];
		int size = 0;
		
		// The condition is checked again before each retry, so unmounted storage or low free space
		// ends run without another try.
		while (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) && Utils.getSDFreeSize() >= 250) {
			// The trailing slash matters: decompressZipFile builds directory paths by appending
			// entry names to this root.
			mSDCardResRoot = Utils.getSdcardDirectory() +  "football_mg_uc/";
			String filePath = getSdCardResRoot() + Utils.getFileName(mStrUrl);
			File file = new File(mSDCardResRoot);
			if (!file.exists()) {
				file.mkdirs();
			}
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			try {
				url = new URL(mStrUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// Any reply other than 200 sets the error status and leaves run without extracting
				// or retrying; the finally block still closes the connection.
				if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
					error();
					return;
				}
				// The body runs once per connection. Reaching end of stream sets DL_COMPLETE,
				// which ends this loop, and any other status skips the copy entirely.
				while(mDownloadStatus == DL_DOWNLOADING)
				{
					// getContentLength is -1 when the server sends no length, and -1/1024 is 0 in
					// integer division, so progress stays 0. A 3,500,000-byte zip gives 3417 KiB.
					mPackSize = conn.getContentLength()/1024;
					Log.d(TAG,"mPackSize = " + mPackSize);
					bis = new BufferedInputStream(conn.getInputStream());
					// Opening the stream truncates any earlier file of the same name.
					fos = new FileOutputStream(filePath);
					long preTime = System.currentTimeMillis();
					int preSize = 0;
					int totalSize = 0;
					while(true)
					{
						size = bis.read(buf);
						if(size == -1)
						{
							Log.d(TAG,"Download over");
							conn.disconnect();
							mDownloadStatus = DL_COMPLETE;
							break;
						}
						fos.write(buf, 0, size);
						totalSize += size;
						mDownloadedSize = totalSize/1024;
						long curTime = System.currentTimeMillis();
						if(curTime-preTime >= 1000){
							preTime = curTime;
							// Speed is the KiB gained since the previous sample, taken at most
							// once a second: 300 KiB by the first one-second sample gives 300.
							mDownloadSpeed = mDownloadedSize - preSize;
							preSize = mDownloadedSize;
						}
					} 
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			} finally {
				try
				{
					if (fos != null)
					{
						fos.close();
					}
					if (bis != null)
					{
						bis.close();
					}
					if (conn != null)
					{
						conn.disconnect();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			//解压
			try 
			{
				// This is reached after a finished download and also after an IOException during
				// one, so whatever file is at filePath is handed to extraction. An unreadable zip
				// then goes to the retry path below.
				File zipFilePath = new File(filePath);
				decompressZipFile(zipFilePath, getSdCardResRoot());
				// The zip is deleted only after every entry has been written.
				deleteFile(zipFilePath);
			}
			catch (ZipException e) {
				e.printStackTrace();
				waitToRetry();
				continue;
			} catch (IOException e) {
				e.printStackTrace();
				waitToRetry();
				continue;
			}
			// A clean extraction ends the outer loop, so the zip is not fetched again.
			break;
		}
	}
	
	/**
	 * Waits 3 seconds before the next try, which downloads the zip again unless it was cancelled.
	 */
	private void waitToRetry(){
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Only a completed status is reset; DL_CANCELLED or DL_ERROR stays, so the next pass skips
		// the copy loop.
		if(mDownloadStatus == DL_COMPLETE){
			mDownloadStatus = DL_DOWNLOADING;
		}
	}
	
	/**
	 * folderPath must end with a separator, because directory paths are built by plain
	 * concatenation. overDecompression runs only after the last entry, so a thrown exception
	 * leaves the status at started.
	 */
	public void decompressZipFile(File zipFile,String folderPath) throws ZipException,IOException {  
	    OutputStream os = null;  
	    InputStream is = null;  
	    Log.d(TAG,"开始解压");
	    startDecompression();
	    ZipFile zfile = new ZipFile(zipFile);  
	    // This counts every entry, directories included, to match the one increment each entry
	    // gets below.
	    mFilesInZip = zfile.size();
	    Enumeration<? extends ZipEntry> zList=zfile.entries();  
	    ZipEntry ze = null;
	    byte[] buf = new byte[MAX_BUFFER_SIZE];  
	    while(zList.hasMoreElements()){  
	        ze = zList.nextElement();       
	        // This first check uses the raw entry name. The checks below repeat it after the name
	        // is re-decoded, since re-decoding can change the resulting path.
	        if(!isInsideFolder(folderPath, new File(folderPath, ze.getName()))){
	            Log.d(TAG, "skip entry outside folder: " + ze.getName());
	            // Skipped entries still count, so progress can reach 100.
	            mDecompressionFileCount++;
	            continue;
	        }
	        if(ze.isDirectory()){  
	            String dirstr = folderPath + ze.getName();  
	            dirstr.trim();
	            // Takes the name's bytes as ISO-8859-1 and decodes them as GB2312, the same
	            // conversion getRealFileName applies to each segment.
	            dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
	            File f = new File(dirstr);  
	            if(!isInsideFolder(folderPath, f)){
	                Log.d(TAG, "skip entry outside folder: " + ze.getName());
	                mDecompressionFileCount++;
	                continue;
	            }
	            // mkdir makes only the last level, so a directory entry relies on its parents
	            // existing already; files get their parents from getRealFileName instead.
	            f.mkdir();  
	            mDecompressionFileCount++;
	            continue;  
	        }  
	        Log.d("upZipFile", "ze.getName() = "+ze.getName());  
	        File outFile = getRealFileName(folderPath, ze.getName());
	        // Checked on the final path after getRealFileName has re-decoded every segment.
	        if(!isInsideFolder(folderPath, outFile)){
	            Log.d(TAG, "skip entry outside folder: " + ze.getName());
	            mDecompressionFileCount++;
	            continue;
	        }
	        // An existing file at outFile is overwritten.
	        os = new BufferedOutputStream(new FileOutputStream(outFile));   
	        is = new BufferedInputStream(zfile.getInputStream(ze));   
	        int readLen=0;               
	        while ((readLen=is.read(buf)) != -1) {   
	            os.write(buf, 0, readLen);   
	        } 
	        is.close(); 
	        os.close(); 
	        mDecompressionFileCount++;
	    }  
	    zfile.close();
	    overDecompression();
	    Log.d(TAG,"解压结束");
	}  
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
	 * means a base /a/res accepts /a/res/x but not /a/res2, and the base itself counts as inside.
	 */
	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Splits on "/", re-decodes each segment, creates the parent directories and returns the file:
	 * "img/ui/a.png" under base B gives B/img/ui/a.png after making B/img/ui. A name with no "/"
	 * is returned under baseDir without re-decoding.
	 */
	public static File getRealFileName(String baseDir, String absFileName){  
		String[] dirs = absFileName.split("/");  
		File ret = new File(baseDir);  
		String substr = null; 
		if(dirs.length>1){   
			for (int i = 0; i < dirs.length-1;i++) {
				substr = dirs[i];
				try {
					substr =  new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);   
			}   
			if(!ret.exists())  
				ret.mkdirs();   
			substr = dirs[dirs.length-1];
			try {
				substr =  new String(substr.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	     
			ret = new File(ret, substr);  
			return ret;
		}   
		return new File(ret, absFileName);
	}  
	
	/**
	 * Deletes a file, or a directory tree depth first so that each directory is empty when it is
	 * deleted. Every nested call also sets the delete status to start and then over, so for a
	 * directory the status reads over before the outer call returns.
	 */
	public void deleteFile(File file) {
		Log.d(TAG, "删除文件开始");
		startDeleteFile();
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			// For a directory this runs after its children are gone; for a file there is nothing
			// left to delete.
			file.delete();
		}
		overDeleteFile();
		Log.d(TAG, "删除文件结束");
	}
}
