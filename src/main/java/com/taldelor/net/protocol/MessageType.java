/*
 * EMT_TEXT is 0 through EMT_RICH_TEXT at 3; the order fixes the wire values.
 */
package com.taldelor.net.protocol;

/**
 * 消息类型，序号即传输值
 * 
 */
public enum MessageType {
	EMT_TEXT, EMT_VOICEFILE_EX, EMT_PICEX, EMT_RICH_TEXT
}
