/*
 * Single constant ANDROID, which LoginApiRequest sends as byte 0.
 */
package com.taldelor.net.protocol;

/**
 * 客户端平台，序号即传输值
 * 
 */
public enum ClientPlatform {
	ANDROID
}
