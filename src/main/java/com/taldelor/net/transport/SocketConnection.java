/*
 * Carries Packets over one TCP socket, each framed as a 7-byte header followed by the body.
 * connect must run before readPacket or writePacket, because it creates the streams they use.
 * readPacket blocks until a whole frame arrives and builds the packet type named by the id in the
 * header. writePacket is synchronized, so concurrent senders cannot interleave frames. close and
 * finalize shut down both directions and close the socket, ignoring every error.
 */
package com.taldelor.net.transport;

import com.taldelor.exception.TaldelorEncodException;
import com.taldelor.net.Packet;
import com.taldelor.net.PacketPipe;
import com.taldelor.net.PacketType;
import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.audio.PcmBuffer;
import com.taldelor.utils.AppLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public final class SocketConnection implements PacketPipe {

    private Socket socket;
    /**
     * A single buffer reused by every readPacket call and overwritten by each readFully.
     */
    private byte[] header;
    private DataInputStream dataInput;
    private OutputStream output;
    private InputStream input;

    public SocketConnection() {
        header = new byte[7];
        socket = new Socket();


        try {
            // Linger enabled with a zero timeout makes close reset the connection at once instead
            // of waiting to send queued data.
            socket.setSoLinger(true, 0);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        try {
            // Reads block for at most 450000 ms (7.5 minutes) before readFully throws a
            // SocketTimeoutException.
            socket.setSoTimeout(450000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void connect(String host, int port) throws Exception {
        // Connects with a 100 s timeout and opens the streams; read and write
        // fail before it runs.
        socket.connect(new InetSocketAddress(host.trim(), port), 100000);
        this.output = socket.getOutputStream();
        this.input = socket.getInputStream();
        dataInput = new DataInputStream(input);
    }

    @Override
    public final Packet readPacket() throws Exception {
        Packet pkt = null;
        // 包头长约定为7位，其中:
        // 第一位：加密模式
        // 第二位和第三位：内容长度，这里以2字节表示
        // 第4位和第5位：请求包ID，以2字节表示
        // 第6位和第7位：请求序号，以2字节表示

        dataInput.readFully(header);
        // 获取第4-5位，请求包ID
        int code = ((header[3] & 0xff) | ((header[4] & 0xff) << 8));
        // 数据加密模式 第一个字节表明加密
        byte dataEncrypt = header[0];
        // 第二、三字节，表明数据长度
        int dataLen = ((header[1] & 0xff) + ((header[2] & 0xff) << 8)) - 2;
        // 获取序号
        int seq = ((header[5] & 0xff) | ((header[6] & 0xff) << 8));

        // Fields are little-endian, and the length counts two bytes beyond the body: for example,
        // header[1]=0x0A and header[2]=0x00 give 10, so 8 body bytes follow.
        AppLog.log("", "receive seq --> " + seq);

        if (dataLen > 65535) {
            throw new IOException();
        }
        byte[] data = new byte[dataLen];
        try {
            dataInput.readFully(data, 0, dataLen);
        } catch (Exception e) {
            throw new Exception();
        }

        try {
            // An unknown packet id yields null; a setData failure, or an encryption byte outside
            // EncryptMode's range (including a negative byte), is logged and also yields null.
            // Callers must therefore handle null, while the stream stays positioned at the next
            // frame.
            pkt = PacketType.forId(code);
            if (pkt != null) {
                pkt.setData(EncryptMode.values()[dataEncrypt], dataLen, seq,
                        data);
            }
        } catch (Exception e) {
            AppLog.log("", "" + e.getMessage());
            pkt = null;
        }
        return pkt;
    }


    @Override
    public final synchronized void writePacket(Packet pkt) throws Exception {
        // 包头长约定为7位，其中:
        // 第一位：加密模式
        // 第二位和第三位：内容长度，这里以2字节表示
        // 第4位和第5位：请求包ID，以2字节表示
        byte[] content = null;
        try {
            content = pkt.build();
        } catch (Exception e) {
            throw new TaldelorEncodException("encrypt failed." + e.getMessage());
        }
        // The frame mirrors readPacket: the mode byte, then body length plus 2, the packet code
        // and the sequence number, each written as the first two bytes from PcmBuffer.intToBytes.
        this.output.write(pkt.getEncryptMode().ordinal());
        this.output.write(PcmBuffer.intToBytes(content.length + 2), 0, 2);
        this.output.write(PcmBuffer.intToBytes(pkt.getCode()), 0, 2);
        this.output.write(PcmBuffer.intToBytes(pkt.getSequenceNumber()), 0, 2);
        this.output.write(content, 0, content.length);

        this.output.flush();
    }

    @Override
    public final void close() throws Exception {
        // 关闭本地链接
        try {
            // Each step is tried on its own, so a failure in one still lets the socket be closed.
            socket.shutdownInput();
        } catch (Exception ignore) {
        }
        try {
            socket.shutdownOutput();
        } catch (Exception ignore) {
        }
        try {
            socket.close();
        } catch (Exception ignore) {
        }

    }

    @Override
    protected final void finalize() throws Throwable {
        // Repeats the shutdown done by close, in case the object is collected while the socket is
        // still open.
        super.finalize();
        try {
            socket.shutdownInput();
        } catch (Exception e) {
        }
        try {
            socket.shutdownOutput();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception ignore) {
        }
    }
}
