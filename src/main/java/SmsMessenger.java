/*
 * Sends and receives SMS text messages through a static MessageConnection and reports progress by
 * writing GameLoop.state and GameCanvas.redraw. The connection, the outgoing message and the
 * canvas are static, so every instance and worker thread shares them. Incoming messages are read
 * on a new thread, trimmed and decoded into GameLoop.sampleBlocks.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsMessenger implements MessageListener {

	public static MessageConnection connection;
	private static TextMessage message;
	private static GameCanvas canvas;

	public SmsMessenger(GameCanvas canvas) throws IOException {		
		String url = "sms://:6536";
		try {
			// A URL with no host opens a server connection that receives on port 6536; on failure
			// it is closed and the exception rethrown, leaving canvas unset.
			connection = (MessageConnection)Connector.open(url);
			connection.setMessageListener(this);
		} catch(IOException e) {
			close();
			throw e;
		}
		SmsMessenger.canvas = canvas;
	}

	public void notifyIncomingMessage(MessageConnection connection) {
		if (connection == null) {
			return;
		}
		new Thread() {
			
			public void run() {	
				try {
					TextMessage received = (TextMessage)SmsMessenger.connection.receive();
					if (received != null) {
						String payload = received.getPayloadText();
						// Cuts GameLoop.headerBytes.length chars from the front and
						// footerBytes.length from the end before decoding; any failure, including
						// a short payload, is silently dropped.
						GameLoop.sampleBlocks = GameLoop.decodeSchedule(payload.substring(GameLoop.headerBytes.length, payload.length()-GameLoop.footerBytes.length).toCharArray());
						GameLoop.state = 27;
					}
				} catch (Exception e) {}
			}
				
		}.start();
	}
	
	public int countSegments (String destination, byte[] payload) {
        char[] stringChars = new char[payload.length];
        for (int i = stringChars.length; --i >= 0;) {
        	// Each byte maps to the char of the same 0-255 value, so the payload text carries the
        	// bytes unchanged.
        	stringChars[i] = (char)(payload[i] & 0xff);
        }
		message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
		message.setAddress(destination+":"+6536);
        message.setPayloadText(new String(stringChars));
        return connection.numberOfSegments(message);
	}

	public void sendSms(final String destination, final byte[] payload){
        char[] stringChars = new char[payload.length];
        for (int i = stringChars.length; --i >= 0;) {
        	stringChars[i] = (char)(payload[i] & 0xff);
        }
		message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
		message.setAddress(destination+":"+6536);
        message.setPayloadText(new String(stringChars));
		new Thread() {
			public void run() {	
				try {
					// The state is set and a repaint forced before the blocking send. Afterwards
					// the state moves to 14, or to 13 on failure, only if it is still 12.
					GameLoop.state = 12;
					GameCanvas.redraw = true;
					SmsMessenger.getCanvas().repaint();
					SmsMessenger.getCanvas().serviceRepaints();
					connection.send(SmsMessenger.getMessage());
					if (GameLoop.state == 12) {
						GameLoop.state = 14;
					}
					GameCanvas.redraw = true;
				} catch (Exception e) {
					GameCanvas.redraw = true;
					if (GameLoop.state == 12) {
						GameLoop.state = 13;
					}
				}
			}
		}.start();
	}
	
	public void close(){
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {}
		}
	}
	
	public static TextMessage setMessage(TextMessage message) {
		SmsMessenger.message = message;
		return message;
	}

	public static TextMessage getMessage()  {
		return message;
	}

	public static GameCanvas getCanvas()  {
		return canvas;
	}
	
}
