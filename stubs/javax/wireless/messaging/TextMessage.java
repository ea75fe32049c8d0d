/*
 * Stand-in for the phone's WMA API (javax.wireless.messaging): a message with a text payload.
 * Phone side (stubs/), not in the MIDlet.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String text);

}
