/*
 * Lists file system roots by delegating to FileConnectionImpl; it holds no state.
 */
package javax.microedition.io.file;

import com.sylelin.dorbezo.impl.FileConnectionImpl;

import java.util.Enumeration;

public class FileSystemRegistry {

	public static Enumeration listRoots() {
		return FileConnectionImpl.listRoots();
	}
}
