package com.taldelor.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class TempFileMediaPlayer extends MediaPlayer {


	 /**
	  * Writes the bytes to one fixed file under external storage; the gotyeplayertmp directory
	  * must already exist. The file is deleted once MediaPlayer.create has opened it.
	  */
	 private static  MediaPlayer createFromBytes(Context context, byte[] byteArray,
	            int offset, int length) throws IOException {
	        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
	        		+ "/gotyeplayertmp/xxxx");
	        f.createNewFile();
	        FileOutputStream stream = new FileOutputStream(f);
	        try {
	            stream.write(byteArray, offset, length);
	            stream.flush();
	        } finally {
	            stream.close();
	        }

	        try {
	            stream.close();
	        } catch (Exception e) {
	            //ignore e
	        }
	        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(f));
	        try {
	            f.delete();
	        } catch (Exception e) {
	        	//ignore e
	        }
	        return player;
	    }

	public final void release() {
		super.release();
	}

}
