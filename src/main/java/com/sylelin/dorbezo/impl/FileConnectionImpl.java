package com.sylelin.dorbezo.impl;

import com.sylelin.dorbezo.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.microedition.io.file.FileConnection;

public class FileConnectionImpl implements FileConnection {
	private File file;
	private boolean open = true;
	public FileConnectionImpl(String name){
		if(name.toLowerCase().startsWith("file:///sdcard/")){
            file=new File(name.substring(7));
		}
		
		
	}

	@Override
	public void close() throws IOException {
		open = false;
	}

	@Override
	public long availableSize() {
		// The free space of the card, the only root.
		return file!=null?new File("/sdcard/").getUsableSpace():0;
	}

	@Override
	public boolean canRead() {
		return file!=null?file.canRead():false;
	}

	@Override
	public boolean canWrite() {
		return file!=null?file.canWrite():false;
	}

	@Override
	public void create() throws IOException {
		if(file!=null){
			// createNewFile returns false when the file already exists, which becomes an
			// IOException; with a null file nothing happens.
			if(!file.createNewFile()){
				throw new IOException("exists: "+file);
			}
		}

	}

	@Override
	public void delete() throws IOException {
		if(file!=null){
			// File.delete removes only empty directories, so a non-empty one ends up here.
			if(!file.delete()){
				throw new IOException("not deleted: "+file);
			}
		}

	}

	@Override
	public long directorySize(boolean includeSubDirs) throws IOException {
		// Returns 0 whatever the directory holds.
		return 0;
	}

	@Override
	public boolean exists() {
		return file!=null?file.exists():false;
	}

	@Override
	public long fileSize() throws IOException {
		return file!=null?file.length():0;
	}

	@Override
	public String getName() {
		return file!=null?file.getName():null;
	}

	@Override
	public String getPath() {
		return file!=null?file.getPath():null;
	}

	@Override
	public String getURL() {
		return file!=null?"file://"+file.toURI().getPath():null;
	}

	@Override
	public boolean isDirectory() {
		return file!=null?file.isDirectory():false;
	}

	@Override
	public boolean isHidden() {
		return file!=null?file.isHidden():false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public long lastModified() {
		return file!=null?file.lastModified():0;
	}

	@Override
	public Enumeration list() throws IOException {
		if(file!=null){
			Vector<String> v=new Vector<String>();
			// File.list() returns null for a non-directory or on an I/O error.
			String[] ss=file.list();
			if(ss==null){
				throw new IOException("not a readable directory: "+file);
			}
			for(int i=0;i<ss.length;i++){
				v.addElement(ss[i]);
			}
			return v.elements();
		}
		
		return null;
	}

	@Override
	public Enumeration list(String filter, boolean includeHidden)
			throws IOException {
		if(file!=null){
			Vector<String> v=new Vector<String>();
			String[] ss=file.list();
			if(ss==null){
				throw new IOException("not a readable directory: "+file);
			}
			// '*' in the filter stands for any run of characters; the rest is matched as it is.
			String regex=Pattern.quote(filter).replace("*","\\E.*\\Q");
			// The filter "*.png" becomes \Q\E.*\Q.png\E, which matches "a.png" but not "a.pngx",
			// since matches needs the whole name; a filter with no '*' matches only that exact
			// name.
			for(int i=0;i<ss.length;i++){
				// Hidden entries are kept only when includeHidden is true, each checked through a
				// File inside this directory.
				if(ss[i].matches(regex)&&(includeHidden||!new File(file,ss[i]).isHidden())){
					v.addElement(ss[i]);
				}
			}
			return v.elements();
		}
		return null;
	}

	@Override
	public void mkdir() throws IOException {
		if(file!=null){
			file.mkdir();
		}

	}

	@Override
	public DataInputStream openDataInputStream() throws IOException {
		return file!=null?new DataInputStream(new FileInputStream(file)):null;
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException {
		// FileOutputStream replaces the contents of an existing file rather than appending.
		return file!=null?new DataOutputStream(new FileOutputStream(file)):null;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return file!=null?new FileInputStream(file):null;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return file!=null?new FileOutputStream(file):null;
	}

	@Override
	public OutputStream openOutputStream(long byteOffset) throws IOException {
		// Writing from an offset is not offered; callers get null.
		return null;
	}

	@Override
	public void rename(String newName) throws IOException {
		if(file!=null){
			// The new name stays in the same folder, and the connection now names it.
			File to=new File(file.getParentFile(),newName);
			// An existing target is refused before renameTo is tried, so nothing is overwritten.
			if(to.exists()||!file.renameTo(to)){
				throw new IOException("not renamed: "+file);
			}
			// Later calls act on the renamed file.
			file=to;
		}

	}

	@Override
	public void setFileConnection(String fileName) throws IOException {

	}

	@Override
	public void setHidden(boolean hidden) throws IOException {

	}

	@Override
	public void setReadable(boolean readable) throws IOException {
		if(file!=null){
			file.setReadable(readable);
		}

	}

	@Override
	public void setWritable(boolean writable) throws IOException {

	}

	@Override
	public long totalSize() {
		// Returns 0 whatever the card holds, as usedSize does.
		return 0;
	}

	@Override
	public void truncate(long byteOffset) throws IOException {

	}

	@Override
	public long usedSize() {
		return 0;
	}
	
	
	/**
	 * Returns one entry, "/sdcard/", when Util.checkSDCARD is true, and otherwise an empty
	 * enumeration.
	 */
	public static Enumeration listRoots(){
		Vector<String> v=new Vector<String>();
		if(Util.checkSDCARD()){
			v.addElement("/sdcard/");
		}
		
		return v.elements();
								
	}


}
