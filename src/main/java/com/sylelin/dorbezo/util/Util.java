/*
 * Static Android helpers that share no state. They read the display size from the context's
 * metrics, parse integers leniently, drain a stream into a byte array, test for blank strings,
 * delete a folder's files, print debug text and check whether external storage is mounted.
 */
package com.sylelin.dorbezo.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具类
 */
public class Util {

	/** 设备屏幕宽 */
	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 设备屏幕高 */
	public static int getDeviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Non-numeric text gives -1 instead of an exception.
	 */
	public static int getInt(String s) {
		try {
			// A null string throws on trim and is caught like bad digits, so it also yields -1,
			// which cannot be told apart from a parsed "-1".
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static byte[] inputStreamToBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads 4096-byte chunks until read returns -1. The stream is not closed here; Manager's
		// try-with-resources closes its copy.
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static boolean isNull(String s) {
		// Whitespace-only text counts as null here.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Removes the files the folder holds, then the folder if it is empty; sub-folders stay.
	 */
	public static void delFolder(String path) {
		File folder = new File(path);
		// listFiles gives null when the path is not a readable folder, so that case skips straight
		// to the folder delete.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	public static void debug(String s) {
		System.out.println(s);
	}

	public static boolean checkSDCARD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
