/*
 * Static helpers for device and storage data: a device UUID kept in preferences, the external
 * storage path and its free space, a recursive file count, the last segment of a URL, and the
 * check and delete of the downloaded engine library. mGameSoDirectory must be set, as
 * Football.onCreate does, before isGameSoExists or deleteGameSo is called.
 */
package com.fentera.football.uc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.UUID;

public class Utils {
	
	/**
	 * 下载的游戏引擎库所在目录（以分隔符结尾），由Football启动时设置
	 */
	public static String mGameSoDirectory;
	
	/**
	 * Platform file name of the "game" library; on Android this is libgame.so.
	 */
	public static final String GAME_SO = System.mapLibraryName("game");
	
	/**
	 * 设备标识：首次生成后保存在配置中，之后不变
	 */
	public static String getDeviceUuid(Context context){
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if(uuid == null){
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the UUID is stored before it is returned.
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}
	
	public static String getSdcardDirectory(){
		return Environment.getExternalStorageDirectory().getPath() + File.separator;
	}
	
	/**
	 * SD卡剩余空间（MB）
	 */
	@SuppressWarnings("deprecation")
	public static long getSDFreeSize(){
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting to long before multiplying keeps the product from overflowing int: 1,000,000
		// blocks of 4096 bytes is 4,096,000,000 bytes, which gives 3906 MB.
		return (long) sf.getAvailableBlocks() * sf.getBlockSize() / 1024 / 1024;
	}
	
	/**
	 * 目录下（含子目录）的文件个数
	 */
	public static int getFileCount(File file){
		int count = 0;
		// listFiles gives null for a non-directory or a read error, which counts as 0; directories
		// themselves are never counted.
		File[] files = file.listFiles();
		if(files != null){
			for (int i = 0; i < files.length; i++) {
				count += files[i].isDirectory() ? getFileCount(files[i]) : 1;
			}
		}
		return count;
	}
	
	public static String getFileName(String url){
		return url.substring(url.lastIndexOf('/') + 1);
	}
	
	public static boolean isGameSoExists(){
		return new File(mGameSoDirectory, GAME_SO).exists();
	}
	
	public static void deleteGameSo(){
		new File(mGameSoDirectory, GAME_SO).delete();
	}
}
