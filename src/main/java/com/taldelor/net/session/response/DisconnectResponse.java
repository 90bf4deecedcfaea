package com.taldelor.net.session.response;

import com.taldelor.net.Packet;

/**
 * 连接结束通知，由 TransportConnection 在连接结束时交给处理器
 * 
 */
public class DisconnectResponse extends Packet {
}
