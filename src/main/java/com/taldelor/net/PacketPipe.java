package com.taldelor.net;

/**
 * 链接管理器
 * 
 */
public interface PacketPipe {

	Packet readPacket() throws Exception;

	void writePacket(Packet packet) throws Exception;

	void onError(String error, int code) throws Exception;

	void close() throws Exception;

}
