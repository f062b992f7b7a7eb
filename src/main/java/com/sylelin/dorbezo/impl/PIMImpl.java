/*
 * Gives a PIM whose two openPIMList methods each construct a new ContactListImpl, whatever list
 * type, mode or name is asked for.
 */
package com.sylelin.dorbezo.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class PIMImpl extends PIM {
	@Override
	public PIMItem[] fromSerialFormat(InputStream inputStream, String encoding)
			throws PIMException, UnsupportedEncodingException {
		return null;
	}

	@Override
	public String[] listPIMLists(int pimListType) {
		return null;
	}

	@Override
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		// The list type and mode are not checked, so every kind of list request gets a contact
		// list.
		return new ContactListImpl();
	}

	@Override
	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		// The name is not used; the result matches the two-argument form.
		return new ContactListImpl();
	}

	@Override
	public String[] supportedSerialFormats(int pimListType) {
		return null;
	}

	@Override
	public void toSerialFormat(PIMItem item, OutputStream outputStream,
			String encoding, String dataFormat) throws PIMException,
			UnsupportedEncodingException {

	}
}
