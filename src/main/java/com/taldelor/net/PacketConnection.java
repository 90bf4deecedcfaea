package com.taldelor.net;

/**
 * 消息连接
 * 
 */
public abstract class PacketConnection {

	public abstract void connect();
	
	public abstract void disconnect();

	public abstract void send(Packet packet);

	public abstract void receive(Packet packet);

	public abstract boolean isConnected();

	public abstract void setTimeout(long timeout);

	public abstract long getTimeout();

	public abstract void reset();

	public abstract boolean offer(Packet packet);

}
