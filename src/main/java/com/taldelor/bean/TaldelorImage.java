/*
 * A Serializable pair of an image id and its raw bytes; the byte array is stored and returned by
 * reference, not copied.
 */
package com.taldelor.bean;

import java.io.Serializable;

public class TaldelorImage implements Serializable{
	private String imageId;
	private byte[] imageData;
	
	public byte[] getImageData() {
        return imageData;
    }
    
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }
	
	public String getImageID() {
		return imageId;
	}
	
	public void setImageID(String imageId) {
		this.imageId = imageId;
	}
}
