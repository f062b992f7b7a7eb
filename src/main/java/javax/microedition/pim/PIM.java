/*
 * Entry point for personal information lists. getInstance builds a new PIMImpl on each call. The
 * abstract methods open lists by type and mode, name the lists, and move items to and from serial
 * formats.
 */
package javax.microedition.pim;

import com.sylelin.dorbezo.impl.PIMImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class PIM {

	/**
	 * List types and access modes share the values 1 to 3, so swapping openPIMList's arguments
	 * still compiles and runs.
	 */
	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;
	public static final int TODO_LIST = 3;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	protected PIM() {
	}

	public static PIM getInstance() {
		return new PIMImpl();
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

	public abstract PIMList openPIMList(int pimListType, int mode, String name)
			throws PIMException;

	public abstract String[] listPIMLists(int pimListType);

	public abstract PIMItem[] fromSerialFormat(InputStream is, String enc)
			throws PIMException, UnsupportedEncodingException;

	public abstract void toSerialFormat(PIMItem item, OutputStream os, String enc,
			String dataFormat) throws PIMException, UnsupportedEncodingException;

	public abstract String[] supportedSerialFormats(int pimListType);
}
