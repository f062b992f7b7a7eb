/*
 * Callback for incoming messages, handed the connection on which they arrived.
 */
package javax.wireless.messaging;

public interface MessageListener {

	void notifyIncomingMessage(MessageConnection conn);
}
