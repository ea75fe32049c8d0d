/*
 * Stand-in for the phone's WMA API (javax.wireless.messaging): an SMS connection, opened with
 * Connector.open("sms://..."). The SMS network behind it is org.microemu.cldc.sms.Connection.
 * Phone side (stubs/), not in the MIDlet.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	/**
	 * WMA's interface also has BINARY_MESSAGE and newMessage(type, address).
	 */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;

	Message receive() throws IOException;

	int numberOfSegments(Message message);

	void setMessageListener(MessageListener listener) throws IOException;

}
