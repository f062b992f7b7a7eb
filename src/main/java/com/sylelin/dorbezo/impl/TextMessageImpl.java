/*
 * Holds a text message's address and payload text, both null until set; the one-argument
 * constructor stores the address through setAddress.
 */
package com.sylelin.dorbezo.impl;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl implements TextMessage {
	private String address;

	private String text;

	public TextMessageImpl(String address) {
		// Going through setAddress keeps the address in the same field that getAddress reads.
		setAddress(address);
	}

	public TextMessageImpl() {
	}

	@Override
	public String getPayloadText() {
		return text;
	}

	@Override
	public void setPayloadText(String data) {
		text = data;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public Date getTimestamp() {
		return null;
	}

	@Override
	public void setAddress(String addr) {
		address = addr;
	}
}
