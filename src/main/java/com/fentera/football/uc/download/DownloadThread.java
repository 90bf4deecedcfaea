/*
 * Downloads one byte range of a file over HTTP into its slot in a shared output file and reports
 * each chunk to its FileDownloader. The range runs from the block start plus the bytes already
 * held to the block end. Data is written at the matching offset, so several threads can fill one
 * file. The owner polls isFinished and getDownloadLength, and starts a replacement thread when the
 * length reads -1.
 */
package com.fentera.football.uc.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {  

	private static final String TAG = "DownloadThread";	
	private FileDownloader mDownloader;	
	private boolean mFinished = false;			
	private long mDownloadedLength;	
	private URL mDownUrl;	
	private File mSaveFile;	
	private long mBlockSize;
	/**
	 * Thread ids start at 1, and block n covers bytes blockSize*(n-1) through blockSize*n-1.
	 */
	private int mThreadId = -1;
	private int mDownloadType;
	
	
	public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, 
							long blockSize, long downloadedLength, int threadId,
							int downloadType) {		
		mDownloader = downloader;		
		mDownUrl = downUrl;		
		mSaveFile = saveFile;		
		mBlockSize = blockSize;		
		mDownloadedLength = downloadedLength;	
		mThreadId = threadId;
		mDownloadType = downloadType;
	}	
	
	public boolean isFinished(){	
		return mFinished;	
	}	
	
	public long getDownloadLength(){	
		return mDownloadedLength;		
	}
	
	@Override	
	public void run() {		
		HttpURLConnection conn = null;		
		RandomAccessFile threadFile = null;	
		if(mDownloadedLength >= mBlockSize){mFinished = true; return;}	//完成之后就不理了吧
		try {			
			conn = (HttpURLConnection) mDownUrl.openConnection();					
			// With a 1000-byte block, id 1 and 300 bytes already done, the header is bytes=300-999
			// and writing starts at offset 300.
			long startPos = mBlockSize * (mThreadId - 1) + mDownloadedLength;			
			long endPos = mBlockSize * mThreadId -1;
			conn.setRequestProperty("Range","bytes=" + startPos + "-" + endPos);			
			conn.setRequestProperty("Connection", "Keep-Alive");			
			
			InputStream inStream = conn.getInputStream();			
			byte[] buffer = new byte[1024 * 100];		
			//只需读取所属区域里的数据即可
			threadFile = new RandomAccessFile(mSaveFile, "rwd");
			threadFile.seek(startPos);
			int readLen = 0;
			long preTime = 0;
			long curTime = 0;
			preTime = System.currentTimeMillis();
			// Stops early when the downloader's exit flag is set. The thread is still marked
			// finished afterwards, and FileDownloader then reports the download as cancelled.
			while (mDownloader.getExited() == false && (readLen = inStream.read(buffer, 0, buffer.length)) != -1) {	
				threadFile.write(buffer, 0, readLen);	
					
				mDownloadedLength += readLen;	
					
				curTime = System.currentTimeMillis();
					
				if(curTime - preTime >= 1000)
				{
					preTime = curTime;
				}

				// Records the per-thread total, from which a replacement thread resumes, and adds
				// the chunk to the overall count and the speed.
				mDownloader.update(mThreadId, mDownloadedLength);
				mDownloader.appendSize(readLen);
					
				// For the two in-game types, each read is followed by a 2-second pause, which caps
				// the rate at one 100 KB buffer per 2 seconds.
				if(mDownloadType == DownloadTask.DT_DOWNLOAD_PLAYING_UPDATE_FILE ||
				   mDownloadType == DownloadTask.DT_DOWNLOAD_PLAYING_ZIP)
				{
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			threadFile.close();	
			inStream.close();	
			
			mFinished = true;		
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			// Closes what was opened. A restart resumes from the length last passed to update, not
			// from this field.
			try {
				if(threadFile != null)threadFile.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(conn != null)conn.disconnect();
			mDownloadedLength = -1;	//download()见到-1会从已下载处重开一个线程
		}
			
		
	} 
}
