/*
 * Opens a TCP socket to the host and port parsed from a connection name and serves the MIDP
 * SocketConnection calls from it. The address and both ports come from the socket, the streams are
 * the socket's own, and close closes the socket.
 */
package com.sylelin.dorbezo.impl;

import com.sylelin.dorbezo.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.SocketConnection;

/**
 * Opens the socket while constructing; an unknown host or a failed connection is thrown as an
 * IOException.
 */
public class SocketConnectionImpl implements SocketConnection {
	Socket socket;

	public SocketConnectionImpl(String name) throws IOException {
		Util.debug(name);
		int start = name.indexOf("//");
		int colon = name.indexOf(":", start);
		String addr = name.substring(start + 2, colon);
		// Whitespace around the port text is removed before Util.getInt reads it.
		int port = Util.getInt(name.substring(colon + 1).trim());
		Util.debug(addr);
		Util.debug(String.valueOf(port));
		try {
			socket = new Socket(addr, port);
		} catch (UnknownHostException e) {
			throw new ConnectionNotFoundException(name);
		}
	}

	@Override
	public String getAddress() throws IOException {
		return null;
	}

	@Override
	public String getLocalAddress() throws IOException {
		// The local address is given in textual form, not as a host name.
		return socket.getLocalAddress().getHostAddress();
	}

	@Override
	public int getLocalPort() throws IOException {
		return socket.getLocalPort();
	}

	@Override
	public int getPort() throws IOException {
		// This is the remote port the socket is connected to.
		return socket.getPort();
	}

	@Override
	public int getSocketOption(byte opt) throws IllegalArgumentException,
			IOException {
		return 0;
	}

	@Override
	public void setSocketOption(byte opt, int value)
			throws IllegalArgumentException, IOException {

	}

	@Override
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * Closes the socket, and with it the streams it gave.
	 */
	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

}
