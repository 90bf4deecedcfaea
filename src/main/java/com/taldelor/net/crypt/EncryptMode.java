/*
 * UNECRYPT has ordinal 0 and ENCRYPT ordinal 1, so reordering the constants changes the wire byte.
 */
package com.taldelor.net.crypt;

/**
 * 加密模式，序号即包头第一个字节
 * 
 */
public enum EncryptMode {
	UNECRYPT, ENCRYPT
}
