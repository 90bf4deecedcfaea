/*
 * build produces the outgoing bytes; decrypt parses a received packet and returns it.
 */
package com.taldelor.net;

/**
 * 消息编解码
 * 
 */
public interface PacketCodec extends Cloneable {

	byte[] build();

	PacketCodec decrypt();
}
