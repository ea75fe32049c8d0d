/*
 * Stand-in for the phone's WMA API (javax.wireless.messaging): told when a message arrives.
 * Phone side (stubs/), not in the MIDlet.
 */
package javax.wireless.messaging;

public interface MessageListener {

	void notifyIncomingMessage(MessageConnection connection);

}
