/*
 * Adapts a java.net HttpURLConnection to the MIDP HttpConnection interface. The no-argument
 * constructor leaves the wrapped connection unset, so openConnection must be called first: it
 * builds the URL, opens the HttpURLConnection, enables input and output, turns off redirect
 * following and returns this same object. Every other method except close then forwards to that
 * connection or to its URL, so calling one of them earlier throws NullPointerException.
 */
package com.sylelin.dorbezo.impl;

import com.sylelin.dorbezo.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public class HttpConnectionImpl implements HttpConnection {

	/**
	 * Null until openConnection assigns it; all forwarding methods read it.
	 */
	HttpURLConnection http;

	public HttpConnectionImpl() throws IOException {
	}

	@Override
	public long getDate() throws IOException {
		return http.getDate();
	}

	@Override
	public long getExpiration() throws IOException {
		return http.getExpiration();
	}

	@Override
	public String getFile() {
		// URL.getFile keeps the query, so for a path "/a/b?x=1" this returns "/a/b?x=1" rather
		// than "/a/b".
		return http.getURL().getFile();
	}

	@Override
	public String getHeaderField(String name) throws IOException {
		return http.getHeaderField(name);
	}

	@Override
	public String getHeaderField(int n) throws IOException {
		return http.getHeaderField(n);
	}

	@Override
	public long getHeaderFieldDate(String name, long def) throws IOException {
		return http.getHeaderFieldDate(name, def);
	}

	@Override
	public int getHeaderFieldInt(String name, int def) throws IOException {
		return http.getHeaderFieldInt(name, def);
	}

	@Override
	public String getHeaderFieldKey(int n) throws IOException {
		return http.getHeaderFieldKey(n);
	}

	@Override
	public String getHost() {
		return http.getURL().getHost();
	}

	@Override
	public long getLastModified() throws IOException {
		return http.getLastModified();
	}

	@Override
	public int getPort() {
		// URL.getPort gives -1 when the URL names no explicit port, not the protocol's default.
		return http.getURL().getPort();
	}

	@Override
	public String getProtocol() {
		return http.getURL().getProtocol();
	}

	@Override
	public String getQuery() {
		return http.getURL().getQuery();
	}

	@Override
	public String getRef() {
		return http.getURL().getRef();
	}

	@Override
	public String getRequestMethod() {
		return http.getRequestMethod();
	}

	@Override
	public String getRequestProperty(String field) {
		return http.getRequestProperty(field);
	}

	@Override
	public int getResponseCode() throws IOException {
		return http.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return http.getResponseMessage();
	}

	@Override
	public String getURL() {
		return http.getURL().toString();
	}

	@Override
	public void setRequestMethod(String method) throws IOException {
		http.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String field, String newValue) throws IOException {
		// A Content-Length field, in any letter case, is dropped; every other field is passed on.
		// A null field name throws NullPointerException from toLowerCase.
		if(!field.toLowerCase().equals("content-length"))
			http.setRequestProperty(field, newValue);
	}

	@Override
	public String getEncoding() {
		return http.getContentEncoding();
	}

	@Override
	public long getLength() {
		// The int from getContentLength is widened to long, so an unknown length comes back as -1.
		return http.getContentLength();
	}

	@Override
	public String getType() {
		return http.getContentType();
	}

	@Override
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public InputStream openInputStream() throws IOException {
		Util.debug("openInputStream()");
		// getInputStream sends the request if it has not been sent yet, so request properties and
		// the method must be set before this call.
		return http.getInputStream();
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		Util.debug("openOutputStream()");
		return http.getOutputStream();
	}

	public Connection openConnection(String name, int access, boolean timeouts)
			throws IOException {
		Util.debug(name);
		// One fixed address is swapped for another before the URL is built; every other name is
		// used unchanged.
		if(name.equals("http://wap.monternet.com")){
			name="http://wap.hao123.com";
		}
		Util.debug(name);
		URL url = new URL(name);
		http = (HttpURLConnection) url.openConnection();
		http.setDoInput(true);
		// Output is enabled so openOutputStream can write a request body.
		http.setDoOutput(true);
		// Redirects are not followed, so a 3xx response reaches the caller as its own status code
		// and headers.
		http.setInstanceFollowRedirects(false);
		return this;
	}
}
