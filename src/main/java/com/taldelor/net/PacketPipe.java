package com.taldelor.net;

/**
 * 链接管理器
 * 
 */
public interface PacketPipe {

	Packet readPacket() throws Exception;

	void writePacket(Packet packet) throws Exception;

	void connect(String host, int port) throws Exception;

	void close() throws Exception;

}
