/*
 * Round-trips two packets between two SocketConnections. Both connect as clients to one loopback
 * server, and pipe forwards the frames the writer sent on to the socket the reader is attached to.
 * The first packet is a plain login answer built field by field. The second is a room answer
 * encrypted with a 24-byte key and sequence number 7, and the read copy must be given that key
 * again before decrypt.
 */
package com.taldelor.net.transport;

import static org.junit.Assert.assertEquals;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketType;
import com.taldelor.net.packet.EnterRoomResponse;
import com.taldelor.net.packet.LoginApiResponse;
import com.taldelor.utils.StringUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

	@Test
	public void packetsWrittenAreReadBackThroughPacketType() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketConnection writer = new SocketConnection();
		writer.connect("127.0.0.1", server.getLocalPort());
		// Accepting right after each connect pairs the first accepted socket with the writer and
		// the second with the reader.
		Socket accepted = server.accept();
		SocketConnection reader = new SocketConnection();
		reader.connect("127.0.0.1", server.getLocalPort());
		Socket readerSide = server.accept();
		byte[] key = StringUtil.getBytes("0123456789abcdefghijklmn");

		// plain: the login answer
		Packet plain = PacketType.L2C_RESP_LOGIN_API.newPacket();
		// Login answer layout as written: a zero byte, three length-prefixed strings, a short
		// port, then a length-prefixed url.
		plain.getBuffer().put((byte) 0);
		for (String s : new String[] { "token", "key", "127.0.0.1" }) {
			plain.getBuffer().put((byte) s.length()).put(StringUtil.getBytes(s));
		}
		plain.getBuffer().putShort((short) 4242).put((byte) 4).put(StringUtil.getBytes("url/"));
		// encrypted: a room answer carrying sequence 7
		Packet secret = PacketType.U2C_RESP_ENTER_ROOM_API.newPacket();
		secret.getBuffer().put((byte) 34).putLong(99L).putLong(123456789L);
		secret.setKey(key);
		secret.setSequenceNumber(7);
		writer.writePacket(plain);
		writer.writePacket(secret);
		pipe(accepted, readerSide, 2);

		LoginApiResponse login = (LoginApiResponse) reader.readPacket().decrypt();
		assertEquals("token", login.getToken());
		assertEquals("127.0.0.1", login.getHost());
		assertEquals(4242, login.getPort());
		assertEquals("url/", login.getUrl());
		Packet read = reader.readPacket();
		read.setKey(key);
		EnterRoomResponse room = (EnterRoomResponse) read.decrypt();
		assertEquals(0, room.getStatus());
		assertEquals(7, room.getSequenceNumber());
		assertEquals(34, room.getReason());
		assertEquals(99L, room.getRoomId());
		assertEquals(123456789L, room.getTimestamp());
		writer.close();
		reader.close();
		server.close();
	}

	// copies the frames the writer sent on to the reader's socket
	private static void pipe(Socket from, Socket to, int frames) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(from.getInputStream());
		for (int i = 0; i < frames; i++) {
			byte[] header = new byte[7];
			in.readFully(header);
			// Bytes 1 and 2 of the 7-byte header hold a little-endian length that counts 2 more
			// than the body: 0x20 and 0x01 give 288, so 286 body bytes follow.
			byte[] body = new byte[(header[1] & 0xff) + ((header[2] & 0xff) << 8) - 2];
			in.readFully(body);
			to.getOutputStream().write(header);
			to.getOutputStream().write(body);
		}
	}
}
