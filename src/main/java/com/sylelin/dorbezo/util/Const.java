/*
 * Holds shared string constants: the manifest resource name and the attribute keys that Device
 * reads, temporary paths for sound and record-store files, and the UI configuration folder and
 * file name.
 */
package com.sylelin.dorbezo.util;

/**
 * 定义常量
 */
public class Const {

	public static final String STR_OK = "ok";

	static String STRING="";

	// MANIFEST.MF文件属性
	public static String MANIFEST_MF = STRING + "MANIFEST.MF";
	/**
	 * Prefix of numbered entries such as MIDlet-1; Device.parseMF parses the text after it as the
	 * entry number.
	 */
	public static String MIDlet_ = STRING + "MIDlet-";
	public static String MIDlet_Jar_Size = STRING + "MIDlet-Jar-Size";
	public static String MIDlet_Jar_URL = STRING + "MIDlet-Jar-URL";
	public static String MIDlet_Name = STRING + "MIDlet-Name";
	public static String MIDlet_Vendor = STRING + "MIDlet-Vendor";
	public static String MIDlet_Version = STRING + "MIDlet-Version";
	public static String MicroEdition_Configuration = STRING + "MicroEdition-Configuration";
	public static String MicroEdition_Profile = STRING + "MicroEdition-Profile";
	
	//当前播放的声音临时路径
	public static String sound_Tmp_Path = " ";
	
	//当前rms记录的临时路径
	public static String rms_Tmp_Path = " ";
	
	//界面配置文件夹
	public static String ui_Path = "android_ui/";
	
	//界面配置文件
	public static String ui_Conf = "screen.ini";
	
	
}
