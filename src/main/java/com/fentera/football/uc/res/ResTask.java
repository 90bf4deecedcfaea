/*
 * Runs one of four background jobs on a new thread, picked by a task type that each public trigger
 * sets just before starting: emptying the resource root on external storage, counting entries in
 * the bundled "resources.bin" zip asset, extracting that asset into the update folder, or deleting
 * game libraries through Utils and then the resource root. A single shared instance holds the
 * paths and the progress counters that callers read while a job runs. setContext must come before
 * the count or extract jobs, since both open the asset through it, and counting first supplies the
 * total behind the extraction percentage.
 */
package com.fentera.football.uc.res;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.fentera.football.uc.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResTask implements Runnable{
	
	private final static String TAG = "ResTask";
	
	/**
	 * Created lazily by getInstance; destroy clears it, so the next getInstance builds a fresh
	 * object with zeroed counters and no context.
	 */
	private static ResTask mInstance;
	private Context mContext;
	
	private String mSDCardResRoot;
	private String mSDCardResUpdateRoot;
	
	private boolean isCountPackOk;
	
	/**
	 * 解压总包大小
	 */
	private int mTotalPackBytes;
	/**
	 * 已解压包大小
	 */
	private int mCurUnzipPackBytes;
	/**
	 * 总包文件数
	 * */
	private int mTotalPackCount;
	/**
	 * 当前已解压包数
	 * */
	private int mCurPackCount;
	/**
	 * 删除文件个数
	 * */
	private int mCurDeleteFileCount;
	/**
	 * 资源文件总数
	 * */
	private int mTotalResFileCount;
	
	/**
	 * 任务类型
	 * */
	private int mTaskType;
	
	/**
	 * 删除旧包 任务
	 * */
	private final static int TASK_TYPE_DELETE_OLD_RES = 0;
	/**
	 * 统计 安装包大小
	 * */
	private final static int TASK_TYPE_COUNT_RES_PACK = 1;
	/**
	 * 释放资源 任务
	 * */
	private final static int TASK_TYPE_DECOMPRESS_RES = 2;
	/**
	 * 删除 不必要资源
	 * */
	private final static int TASK_TYPE_DELETE_RES_FILES = 3;
	
	private ResTask(){
		// The update folder sits inside the root, so deleting the root also removes everything
		// extracted.
		mSDCardResRoot = Utils.getSdcardDirectory() + "football_mg_uc/";
		mSDCardResUpdateRoot = Utils.getSdcardDirectory() + "football_mg_uc/update/";
	}
	
	static public ResTask getInstance(){
		if(mInstance == null){
			mInstance = new ResTask();
		}
		return mInstance;
	}
	
	static public void destroy(){
		mInstance = null;
	}
	
	/**
	 * Each call starts a new thread; run reads mTaskType when it executes, so the job follows the
	 * last trigger called.
	 */
	private void start(){
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public void deleteOldRes(){
		mTaskType = TASK_TYPE_DELETE_OLD_RES;
		start();
	}
	
	public void countResSize(){
		mTaskType = TASK_TYPE_COUNT_RES_PACK;
		// Cleared here so isCountPackSizeOk reports false until the new count finishes.
		isCountPackOk = false;
		start();
	}
	
	public void decompressResToSdcard(){
		mTaskType = TASK_TYPE_DECOMPRESS_RES;
		start();
	}
	
	public void startDeleteResFiles(){
		mTaskType = TASK_TYPE_DELETE_RES_FILES;
		start();
	}
	
	public int getDecompressResProgress(){
		// Entries extracted over entries counted, as a percentage; 30 of 120 gives 0.25 × 100 =
		// 25, and the float cast keeps the ratio from truncating to 0.
		return (int) ((float) mCurPackCount / mTotalPackCount * 100);
	}
	
	/**
	 * 检查SD卡的状态
	 * 
	 * @return true=is ready
	 */
	public boolean checkSdCard(){
		if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			return false;
		}
		
		// Makes the root and update folders once storage is mounted.
		createResRoot();
		
		return true;
	}
	
	private void createResRoot(){
		File file = new File(mSDCardResUpdateRoot);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	/**
	 * 剩余空间 >= 150
	 * */
	public boolean checkSdCardFreeSize(){
		// The 150 threshold is inclusive.
		if(Utils.getSDFreeSize() >= 150){
			return true;
		}
		return false;
	}
	
	public boolean isCountPackSizeOk(){
		return isCountPackOk;
	}
	
	@Override
	public void run() {
		if(mTaskType == TASK_TYPE_DELETE_OLD_RES){
			deleteFile(new File(mSDCardResRoot));
		}else if(mTaskType == TASK_TYPE_COUNT_RES_PACK){
			countResPackFromAssets(mContext, "resources.bin");
		}else if(mTaskType == TASK_TYPE_DECOMPRESS_RES){
			unzipAssets(mContext,"resources.bin", mSDCardResUpdateRoot);
		}else if(mTaskType == TASK_TYPE_DELETE_RES_FILES){
			deleteResFiles();
		}
	}
	
	/**
	 * 压缩包 中文件个数
	 * */
	public void countResPackFromAssets(Context context, String fileName) {
		// Only entry headers are walked, not their data; the flag still turns true if opening or
		// reading fails, leaving the count reached so far.
		isCountPackOk = false;
		mTotalPackCount = 0;
		
		Log.d(TAG, "countResPackFromAssets 计算大小开始");
		try {
			InputStream is = context.getAssets().open(fileName);
			ZipInputStream zipIs = new ZipInputStream(is);
			ZipEntry zipEntry = zipIs.getNextEntry();
			while (zipEntry != null) {
				mTotalPackCount++;
				zipEntry = zipIs.getNextEntry();
			}
			
			is.close();
			zipIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		isCountPackOk = true;
		Log.d(TAG, "countResPackFromAssets 计算大小结束");
		Log.d(TAG, "countResPackFromAssets mTotalPackCount = " + mTotalPackCount);
    }
	
	/**
	 * 解压
	 */
	public void unzipAssets(Context context, String fileName, String destDir) {
		
		Log.d(TAG, "unzipAssets 开始解压");
		mCurPackCount = 0;
		
		File destFolder = new File(destDir);
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		} 
		
		try {
			InputStream is = context.getAssets().open(fileName);
			
			mTotalPackBytes = is.available();
			
			ZipInputStream zipIs = new ZipInputStream(is);
			ZipEntry zipEntry = zipIs.getNextEntry();

			int bufferSize = 1024 * 1024;// 1M
			byte[] buffer = new byte[bufferSize];
			int length = 0;

			while (zipEntry != null) {
				if (zipEntry.isDirectory()) {
					// Entry names are joined to destDir, so nested names rebuild the archive's
					// folder layout.
					File file = new File(destDir + File.separator + zipEntry.getName());
					file.mkdir();
				} else {
					String filepath = destDir + File.separator + zipEntry.getName();
					File file = new File(filepath);
					// Parents are created because a file entry can arrive without its directory
					// entry first.
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					// read returns only the current entry's bytes and stops at its end, so this
					// copies one entry in chunks of up to 1 MB.
					while ((length = zipIs.read(buffer)) > 0) {
						fos.write(buffer, 0, length);
						mCurUnzipPackBytes += length;
					}
					fos.close();
				}
				zipEntry = zipIs.getNextEntry();
				// Counted per entry, files and folders alike, which drives
				// getDecompressResProgress.
				mCurPackCount++;
			}
			zipIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "unzipAssets 解压结束");
	}

	/**
	 * Depth-first: each file is deleted and counted, folders are emptied recursively then removed
	 * by the last delete without being counted, and missing paths are skipped.
	 */
	public void deleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
				mCurDeleteFileCount++;
			}else if(file.isDirectory()){
				File[] childFiles = file.listFiles();
				for (int i = 0; i < childFiles.length; i++) {
					deleteFile(childFiles[i]);
				}
			}
			file.delete();
		}
	}
	
	public int getResFileCount(){
		// Zero means not yet counted, so the count is cached after the first nonzero result.
		if(mTotalResFileCount == 0){
			mTotalResFileCount = Utils.getFileCount(new File(mSDCardResRoot));
		}
		return mTotalResFileCount;
	}
	
	public int getCurDeleteFileCount(){
		return mCurDeleteFileCount;
	}
	
	/**
	 * 删除资源文件
	 * */
	public void deleteResFiles(){
		// 执行删除
		Utils.deleteGameSo();
		
		File file = new File(mSDCardResRoot);
		// Reset so getCurDeleteFileCount measured against getResFileCount reflects this run only.
		mCurDeleteFileCount = 0;
		deleteFile(file);
	}
	
}
