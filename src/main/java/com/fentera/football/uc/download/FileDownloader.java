/*
 * Fetches one URL into a file split into equal blocks, each handled by a DownloadThread worker,
 * and reports progress, speed and outcome. connectOk must succeed first, because it learns the
 * size, picks the save file and computes the block size that download() relies on. download() then
 * preallocates the file, starts a worker for each unfinished block, polls the workers, restarts
 * any that failed and finally calls the native completion hook for the download type. Workers
 * report back through update and appendSize, and they stop when exit sets the shared flag.
 */
package com.fentera.football.uc.download;

import android.util.Log;

import com.fentera.football.uc.call.CallCpp;
import com.fentera.football.uc.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipException;

public class FileDownloader {

	/**
	 * download() ends in the complete, cancelled or error state.
	 */
	private static final int DL_DOWNLOADING = 0;
	private static final int DL_PAUSED = 1;
	private static final int DL_COMPLETE = 2;
	private static final int DL_CANCELLED = 3;
	private static final int DL_ERROR = 4;
	private static final int DL_DOWNLOAD_OVER = 5;
	private int mDownloadStatus;
	private static final String TAG = "FileDownloader";	
	private static final int RESPONSE_OK = 200;	
	/**
	 * Bytes written by each worker, keyed by thread id starting at 1. Used to resume a failed
	 * worker from where it stopped.
	 */
	private Map<Integer, Long> mThreadDownloadedLengths = new ConcurrentHashMap<Integer, Long>();	
	private long mBlockSize;								
						
	private long mOriginalFileSize;
	private DownloadTask mDownloadTask;
	private String mDownloadUrl;									
	private File mFileSaveDir;									
	private int mThreadNum = 1;						
	private File mSaveFile;	
	private long mDownloadedSize;						
	private DownloadThread[] mThreads;
	private int mBytesSinceCheck;
	private int mDownloadSpeed;
	private long mPreCheckTime;
	private int mDownloadType;
	private boolean mExited;
	
	public void exit()
	{
		mExited = true;
	}
	
	public boolean getExited()
	{
		return mExited;
	}

	public File getSaveFile() {
		return mSaveFile;
	}
	
	public FileDownloader(DownloadTask downloadTask, String downloadUrl, File fileSaveDir, int threadNum,
							int downloadType) {
		mDownloadTask = downloadTask;
		mDownloadTask.setStartDownloadTime(System.currentTimeMillis());
		mDownloadUrl = downloadUrl;
		mDownloadType = downloadType;
		mFileSaveDir = fileSaveDir;
		mThreadNum = threadNum;		
	}	
	
	public long getOriginalFileSize()  {
		return mOriginalFileSize;
	}

	/**
	 * Synchronized because every worker calls it. Bytes arriving within a 1000 ms window
	 * accumulate. The first call after the window sets the speed to the window's total in KB
	 * (204800 bytes gives 200) and starts a new window without counting that call's bytes.
	 */
	public synchronized void appendSize(long size)
	{
		mDownloadedSize += size;
		
		long curTime = System.currentTimeMillis();
		
		if(curTime - mPreCheckTime <= 1000)
		{
			mBytesSinceCheck += size;
		}
		else
		{
			mDownloadSpeed = mBytesSinceCheck / 1024;
			mBytesSinceCheck = 0;
			
			mPreCheckTime = curTime;
		}
	}
	
	public long getDownloadedSize()  {
		return mDownloadedSize;
	}
	
	public int getDownloadSpeed()
	{
		return mDownloadSpeed;
	}
	
	public boolean isDownloadComplete()
	{
			Log.d(TAG, "isDownloadComplete mDownloadStatus " + mDownloadStatus);
			return mDownloadStatus ==  DL_COMPLETE;
	}
	
	public boolean isDownloadingGameSo()
	{
		return mDownloadStatus == DL_DOWNLOADING && mDownloadType == DownloadTask.DT_CLIENT_APK; 
	}
	
	/**	
	 * 记录某个线程已下载的长度	
	 * @param threadId	线程编号
	 * @param downloadedLength	已下载长度
	 */
	public synchronized void update(int threadId, long downloadedLength){		
		mThreadDownloadedLengths.put(threadId, downloadedLength);
	} 
	
	/**	
	 * 连接下载地址，获取文件大小并准备保存文件	
	 * @return 服务器返回200时为true
	 */
	public boolean connectOk(){		
	
        boolean isConnOk = false;
        
        URL url;
		try {
			url = new URL(mDownloadUrl);
			// Creates the save folder and allocates a fresh worker array on every attempt, so each
			// retry starts over.
			if(!mFileSaveDir.exists())mFileSaveDir.mkdirs();			
	        mThreads = new DownloadThread[mThreadNum];
	
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();				
	        conn.connect();			
	        if(conn.getResponseCode() == RESPONSE_OK){
	        	// The reported length, in bytes, drives preallocation, the block size and
	        	// progress.
	        	mOriginalFileSize = conn.getContentLength();
				String filename = Utils.getFileName(mDownloadUrl);				
				mSaveFile = new File(mFileSaveDir, filename);
				
				if(mDownloadType == DownloadTask.DT_CLIENT_APK)
				{
					// An existing client package is deleted before downloading. Other types reuse
					// any existing file, which download() resizes and overwrites.
					if(mSaveFile.exists())
					{
						mSaveFile.delete();
						mSaveFile = new File(mFileSaveDir, filename);
					}
				}
				
				// Resume case: when every worker already has a recorded length, their sum becomes
				// the starting downloaded size.
				if(mThreadDownloadedLengths.size() == mThreads.length) {					
					for (int i = 0; i < mThreads.length; i++) {						
						mDownloadedSize += mThreadDownloadedLengths.get(i+1);					
					}	
				}			
				// Ceiling division: 1001 bytes over 2 threads gives 501, and over 1 thread gives
				// 1001.
				mBlockSize = (mOriginalFileSize % mThreads.length)==0? mOriginalFileSize / mThreads.length: mOriginalFileSize / mThreads.length + 1;	
				isConnOk = true;
	        } else {			
	        	conn.getResponseMessage();
	        	isConnOk = false;
	        }

	        conn.disconnect();		
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return isConnOk;
   }
	
	public long download()  {
		Log.d(TAG, "开始下载");
		mDownloadStatus = FileDownloader.DL_DOWNLOADING;
		try {
			// Sizes the file to its full length up front so that each worker can write at its own
			// offset.
			RandomAccessFile randOut = new RandomAccessFile(mSaveFile, "rw");	
			if(mOriginalFileSize>0) randOut.setLength(mOriginalFileSize);
			randOut.close();		
			URL url = new URL(mDownloadUrl);		
			// Without a record for every worker, all workers start from zero.
			if(mThreadDownloadedLengths.size() != mThreads.length){			
				mThreadDownloadedLengths.clear();
				for (int i = 0; i < mThreads.length; i++) {				
					mThreadDownloadedLengths.put(i+1, 0L);			
				}			
				mDownloadedSize = 0;		
			}	
			boolean notFinished = true;
			
			mPreCheckTime = System.currentTimeMillis();
			
			for (int i = 0; i < mThreads.length; i++) {
				long downloadedLength = mThreadDownloadedLengths.get(i+1);				
				// Blocks that are already complete get no worker, and a null slot counts as
				// finished in the loop below.
				if(downloadedLength < mBlockSize && mDownloadedSize<mOriginalFileSize ) {
					
					mThreads[i] = new DownloadThread(this, url, mSaveFile, mBlockSize, downloadedLength, i+1, mDownloadType);				
					mThreads[i].start();					
				}else{				
					mThreads[i] = null;			
				}		
			}				
			
			while (notFinished) {	// 循环判断所有线程是否完成下载		
				// Checks every 900 ms. A worker whose length reads -1 is replaced by a new one
				// that starts from the length last stored by update.
				Thread.sleep(900);
				notFinished = false;	// 先假定所有线程下载完成
				for (int i = 0; i < mThreads.length; i++) {			
					if (mThreads[i] != null && !mThreads[i].isFinished()) {				
						notFinished = true;	// 如果发现线程未完成下载	
						if(mThreads[i].getDownloadLength() == -1){				
							mThreads[i] = new DownloadThread(this, url, mSaveFile, mBlockSize, mThreadDownloadedLengths.get(i+1), i+1, mDownloadType);					
							mThreads[i].start();				
						}			
					}		
				}

			}		
			// Reached once every worker has finished, and the exit flag decides between cancelled
			// and complete.
			mDownloadStatus = mExited ? DL_CANCELLED : DL_COMPLETE;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// An exception leaves the status at downloading, and it is turned into error here.
		if(mDownloadStatus == DL_DOWNLOADING)mDownloadStatus = DL_ERROR;
		
		// Only a completed download notifies native code, and each type has its own callback.
		if(isDownloadComplete())
		{
			Log.d(TAG, "下载完成");
			if(mDownloadType == DownloadTask.DT_CLIENT_UPDATE_FILE)
			{
				CallCpp.completeClientUpdateFile();
			}
			else if(mDownloadType == DownloadTask.DT_CLIENT_APK)
			{
				CallCpp.completeGameSoFile();
			}
			else if(mDownloadType == DownloadTask.DT_RESOURCE_UPDATE_FILE)
			{
				CallCpp.completeResourceUpdateFile();
			}
			else if(mDownloadType == DownloadTask.DT_DOWNLOAD_RESOURCE_ZIP)
			{
				CallCpp.downloadZipCount();
			}
			else if(mDownloadType == DownloadTask.DT_DOWNLOAD_PLAYING_UPDATE_FILE)
			{
				CallCpp.completePlayingUpdateFile();
			}
			else if(mDownloadType == DownloadTask.DT_DOWNLOAD_PLAYING_ZIP)
			{
				// In-game archives are unpacked into the update folder and deleted right here on
				// the download thread. An unpack error is logged, and the counter call is skipped.
				try {
					DownloadTask.getInstance().decompressZipFile(mSaveFile, DownloadTask.getInstance().getSdCardResUpdateRoot());
					DownloadTask.getInstance().deleteFile(mSaveFile);
					CallCpp.downloadPlayingZipCount();
					Log.d(TAG, "----------------DT_DOWNLOAD_PLAYING_ZIP complete---------------------");

				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Returns the bytes counted by appendSize, not the kilobytes that DownloadTask reports.
		return mDownloadedSize;
	}
	
}
