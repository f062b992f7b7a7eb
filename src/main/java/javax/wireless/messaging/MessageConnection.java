/*
 * A Connection that makes messages of a given type, with or without an address, counts their
 * segments, sends and receives them, and takes a MessageListener for incoming ones; ConnectorTest
 * opens one by sms URL and sends a "text" message through it.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	Message newMessage(String type);

	Message newMessage(String type, String address);

	int numberOfSegments(Message msg);

	void send(Message msg) throws IOException, InterruptedIOException;

	Message receive() throws IOException, InterruptedIOException;

	void setMessageListener(MessageListener l) throws IOException;
}
