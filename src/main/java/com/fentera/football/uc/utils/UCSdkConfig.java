/*
 * Static SDK settings shared process-wide, defaulting to zero IDs and debug off.
 */
package com.fentera.football.uc.utils;

public class UCSdkConfig {
	
	/**
	 * 游戏ID
	 */
	public static int gameId = 0;
	/**
	 * 合作商ID
	 */
	public static int cpId = 0;
	/**
	 * 区服ID
	 */
	public static int serverId = 0;
	/**
	 * 是否调试模式
	 */
	public static boolean debugMode = false;

}
