/*
 * Stand-in for the phone's WMA API (javax.wireless.messaging): a message and its address.
 * Phone side (stubs/), not in the MIDlet.
 */
package javax.wireless.messaging;

public interface Message {

	/**
	 * WMA's Message also has getTimestamp.
	 */
	String getAddress();

	void setAddress(String address);

}
