/*
 * Picks a connection class by the name's prefix, checked in the order http, socket, file, sms. Any
 * other name raises ConnectionNotFoundException.
 */
package javax.microedition.io;

import com.sylelin.dorbezo.impl.FileConnectionImpl;
import com.sylelin.dorbezo.impl.HttpConnectionImpl;
import com.sylelin.dorbezo.impl.MessageConnectionImpl;
import com.sylelin.dorbezo.impl.SocketConnectionImpl;

import java.io.IOException;

/**
 * Hands a name to the bridge's connection for its scheme: http, socket, file or sms.
 */
public class Connector {

	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;

	/**
	 * The one-argument form opens for reading and writing, without timeouts.
	 */
	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE, false);
	}

	public static Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (name.startsWith("http://")) {
			return new HttpConnectionImpl().openConnection(name, mode, timeouts);
		}
		if (name.startsWith("socket://")) {
			return new SocketConnectionImpl(name);
		}
		if (name.startsWith("file://")) {
			return new FileConnectionImpl(name);
		}
		if (name.startsWith("sms://")) {
			return new MessageConnectionImpl(name);
		}
		throw new ConnectionNotFoundException(name);
	}
}
