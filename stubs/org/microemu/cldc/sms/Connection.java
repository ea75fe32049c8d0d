/*
 * Stand-in for the phone's SMS network behind the WMA API. MicroEmulator's Connector.open finds
 * this class for "sms:" addresses. Every message travels as one UDP datagram (one character a
 * byte) to the SMS port on this machine, 127.0.0.1, whatever the number: a song sent to any
 * number comes back to this phone, and one can be handed to it from a shell. Phone side
 * (stubs/): on the emulator's class path, not in the MIDlet.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private static final String PREFIX = "sms://";
	/** Characters that fit in one message sent to a port; longer texts go in parts of 146. */
	private static final int SINGLE_LENGTH = 152;
	private static final int PART_LENGTH = 146;

	private DatagramSocket socket;
	private MessageListener listener;
	private final Vector inbox = new Vector();

	/** Opened as sms://:PORT, the connection receives on that port of this machine. */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		String address = name.substring(PREFIX.length());
		if (address.startsWith(":")) {
			socket = new DatagramSocket(Integer.parseInt(address.substring(1)), localhost());
			Thread receiver = new Thread() {
				public void run() {
					receiveLoop();
				}
			};
			receiver.setDaemon(true);
			receiver.start();
		}
		return this;
	}

	private void receiveLoop() {
		byte[] buffer = new byte[65535];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				char[] chars = new char[packet.getLength()];
				for (int i = chars.length; --i >= 0;) {
					chars[i] = (char) (buffer[i] & 0xff);
				}
				Text message = new Text();
				message.setPayloadText(new String(chars));
				synchronized (inbox) {
					inbox.addElement(message);
					inbox.notifyAll();
				}
				MessageListener l = listener;
				if (l != null) {
					l.notifyIncomingMessage(this);
				}
			}
		} catch (IOException e) {
			// the socket was closed
		}
	}

	public Message newMessage(String type) {
		// The type is ignored and a text message is always returned, whereas WMA returns a
		// BinaryMessage for "binary".
		return new Text();
	}

	/** Sends to [sms://]NUMBER:PORT, where NUMBER is digits with an optional leading +. */
	public void send(Message message) throws IOException {
		String address = message.getAddress();
		if (address != null && address.startsWith(PREFIX)) {
			address = address.substring(PREFIX.length());
		}
		int colon = address == null ? -1 : address.lastIndexOf(':');
		if (colon < 0 || !isNumber(address.substring(0, colon))) {
			throw new IllegalArgumentException("Invalid address: " + message.getAddress());
		}
		int port = Integer.parseInt(address.substring(colon + 1));
		String text = ((TextMessage) message).getPayloadText();
		// Any length goes out as one datagram, and each char is cut to its low byte. WMA's send
		// rejects payloads above the maximum length.
		byte[] payload = new byte[text.length()];
		for (int i = payload.length; --i >= 0;) {
			payload[i] = (byte) text.charAt(i);
		}
		DatagramSocket out = new DatagramSocket();
		try {
			out.send(new DatagramPacket(payload, payload.length, localhost(), port));
		} finally {
			out.close();
		}
	}

	private static boolean isNumber(String number) {
		int start = number.startsWith("+") ? 1 : 0;
		if (number.length() == start) {
			return false;
		}
		for (int i = start; i < number.length(); i++) {
			if (!Character.isDigit(number.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns the next message, waiting for one. */
	public Message receive() throws IOException {
		synchronized (inbox) {
			while (inbox.isEmpty()) {
				if (socket == null || socket.isClosed()) {
					throw new IOException("Connection closed");
				}
				try {
					inbox.wait(500);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			Message message = (Message) inbox.firstElement();
			inbox.removeElementAt(0);
			return message;
		}
	}

	public int numberOfSegments(Message message) {
		// This counts characters only. WMA's count also depends on the encoding, which allows
		// fewer characters per message for UCS-2 text.
		int length = ((TextMessage) message).getPayloadText().length();
		if (length <= SINGLE_LENGTH) {
			return 1;
		}
		return (length + PART_LENGTH - 1) / PART_LENGTH;
	}

	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

	private static InetAddress localhost() throws IOException {
		return InetAddress.getByName("127.0.0.1");
	}

	private static class Text implements TextMessage {

		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}

}
