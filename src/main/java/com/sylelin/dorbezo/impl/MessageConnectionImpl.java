/*
 * Keeps the address given at construction and hands out TextMessageImpl objects, whatever message
 * type is asked for.
 */
package com.sylelin.dorbezo.impl;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageConnectionImpl implements MessageConnection {

	private String address;

	public MessageConnectionImpl(String name) {
		address = name;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public int numberOfSegments(Message msg) {
		return 0;
	}

	@Override
	public Message receive() throws IOException, InterruptedIOException {
		return null;
	}

	@Override
	public Message newMessage(String messageType) {
		// The message gets this connection's address.
		return new TextMessageImpl(address);
	}

	@Override
	public Message newMessage(String messageType, String address) {
		// The address parameter hides the field, so the message gets the address passed here.
		return new TextMessageImpl(address);
	}

	@Override
	public void send(Message msg) throws IOException, InterruptedIOException {
	}

	@Override
	public void setMessageListener(MessageListener listener) throws IOException {
	}

}
