package com.taldelor.net;

/**
 * 消息连接
 * 
 */
public abstract class PacketConnection {

	public abstract void connect();
	
	public abstract void disconnect();

	public abstract void handle(Packet packet);

	public abstract void submit(Packet packet);

	public abstract boolean isConnected();

	public abstract void setUserId(long userId);

	public abstract long getUserId();

	public abstract void reset();

	public abstract boolean offer(Packet packet);

}
