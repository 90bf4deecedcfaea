/*
 * Downloads a response body into a file, a progress listener, or both. The constructor creates the
 * target file when a save path is given. onResponse copies the stream in 1024-byte chunks, writing
 * each chunk to the file and passing it to the listener with the running total. reportCode then
 * sets the future's code and tells the listener the result. A network error goes through the same
 * reportCode path with STATUS_NETWORK_DISCONNECTED.
 */
package com.taldelor.net.request;

import com.taldelor.TaldelorProgressListener;
import com.taldelor.TaldelorStatusCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloadRequest extends TaldelorBaseRequest implements ResponseHandler {

	private int totalBytes;
	
	private String uid;
	
	private String ukey;

	private TaldelorProgressListener callback;
	
	private String savePath;
	
	private File file;
	
	private FileDownloadRequest(String url) throws IOException {
		super(url);
	}

	
	/**
	 * The url serves as the request name, so listeners receive it through getName(); uid and ukey
	 * are only forwarded to the listener. A missing parent directory makes createNewFile throw out
	 * of the constructor.
	 */
	public FileDownloadRequest(String uid,String ukey,String url,String savePath,TaldelorProgressListener callback) throws IOException {
		super(url);
		this.savePath = savePath;
		this.callback = callback;
		
		if(savePath != null){
			file = new File(savePath);

			if(!file.exists()){
				file.createNewFile();
			}
		}
		
		this.uid = uid;
		this.ukey = ukey;
	}


	@Override
	public final boolean onResponse(InputStream response,long contentLength) {

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		
		try {
			inputStream = response;
			byte[] buffer = new byte[1024];
			int count = 0;
			int cnt = 0;
			
			if(savePath != null){
				// Opening the stream this way replaces any earlier contents of the file.
				fileOutputStream = new FileOutputStream(file);
			}
			
			while ((cnt = inputStream.read(buffer)) != -1) {
				if(savePath != null){
					fileOutputStream.write(buffer, 0, cnt);
				}
				
				count += cnt;

				if (callback != null) {
					try{
						// The buffer is reused by the next read, so the listener sees valid data
						// only in bytes 0 to cnt and only during this call. Listener exceptions
						// are caught, so the download continues.
						callback.onProgressUpdate(uid,ukey,this.getName(), savePath, contentLength, count, buffer,0,cnt );
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			if(savePath != null){
				fileOutputStream.flush();
			}
			
			reportCode(TaldelorStatusCode.STATUS_OK);
			
		} catch (Exception e) {
			e.printStackTrace();
			reportCode(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
		}finally{
			if(fileOutputStream != null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	private void reportCode(int code){
		synchronized (this) {
			this.getFuture().setCode(code);
		}
		
		if(callback != null){
			try{
				callback.onDownloadRes(uid,ukey,this.getName(), savePath, code);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public final boolean shouldEncrypt() {
		return false;
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onError(int error) {
		reportCode(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
	}

}
