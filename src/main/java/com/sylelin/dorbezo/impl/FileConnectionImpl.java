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

import javax.microedition.io.file.FileConnection;

public class FileConnectionImpl implements FileConnection {
	private File file;
	public FileConnectionImpl(String name){
		// The prefix check ignores case, but the path itself keeps its case.
		if(name.toLowerCase().startsWith("file:///sdcard/")){
            file=new File(name.substring(7));
		}
		
		
	}

	@Override
	public void close() throws IOException {
	
	}

	@Override
	public long availableSize() {
		// Reports the file length, not free space.
		return file!=null?file.length():0;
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
			// Return values of the java.io.File calls are dropped, so failures here are not
			// reported.
			file.createNewFile();
		}

	}

	@Override
	public void delete() throws IOException {
		if(file!=null){
			file.delete();
		}

	}

	@Override
	public long directorySize(boolean includeSubDirs) throws IOException {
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
		// Gives only the URI path, without the "file:" scheme.
		return file!=null?file.toURI().getPath():null;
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
		// Always reports closed, whatever the connection state.
		return false;
	}

	@Override
	public long lastModified() {
		return file!=null?file.lastModified():0;
	}

	@Override
	public Enumeration list() throws IOException {
		if(file!=null){
			Vector<String> v=new Vector<String>();
			// File.list() returns null for a non-directory or on an I/O error, and the loop below
			// would then throw.
			String[] ss=file.list();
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
			// The filter and hidden flags are ignored; the result is the same as list().
			String[] ss=file.list();
			for(int i=0;i<ss.length;i++){
				v.addElement(ss[i]);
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
		// Opening for output truncates an existing file.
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
		return null;
	}

	@Override
	public void rename(String newName) throws IOException {
		if(file!=null){
			// The new name stays in the same folder, and the connection now names it.
			File to=new File(file.getParentFile(),newName);
			file.renameTo(to);
			file=to;
		}

	}

	@Override
	public void setFileConnection(String s) throws IOException {

	}

	@Override
	public void setHidden(boolean hidden) throws IOException {

	}

	@Override
	public void setReadable(boolean readable) throws IOException {
		if(file!=null){
			// Any call makes the file read-only, whatever the flag.
			file.setReadOnly();
		}

	}

	@Override
	public void setWritable(boolean writable) throws IOException {

	}

	@Override
	public long totalSize() {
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
	 * Lists "/sdcard/" only when the card check passes; otherwise the enumeration is empty.
	 */
	public static Enumeration listRoots(){
		Vector<String> v=new Vector<String>();
		if(Util.checkSDCARD()){
			v.addElement("/sdcard/");
		}
		
		return v.elements();
								
	}


}
