package com.taldelor;

/**
 * buf holds only the current chunk, len bytes from offset; readSize counts bytes so far out of
 * totalSize.
 */
public interface TaldelorProgressListener {
	/**
	 * 文件下载进度
	 * 
	 * @param appKey
	 * @param username
	 *            当前用户
	 * @param resId
	 * @param resPath
	 * @param readSize
	 *            已读部分
	 * @param totalSize
	 *            资源大小
	 * @param buf
	 *            当前部分数据
	 * @param offset
	 * @param len
	 */
	public void onProgressUpdate(String appKey, String username, String resId, String resPath, long readSize,
			long totalSize, byte[] buf, int offset, int len);

	/**
	 * 下载回调
	 * 
	 * @param appKey
	 * @param username
	 *            当前用户
	 * @param resId
	 * @param resPath
	 * @param status
	 */
	public void onDownloadRes(String appKey, String username, String resId, String resPath, int status);
}
