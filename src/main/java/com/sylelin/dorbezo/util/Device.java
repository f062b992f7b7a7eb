/*
 * Holds the single device-wide state: the activity, its UI configuration, the application
 * attributes read from the manifest resource and the MidletApp built from them. init must run
 * first, since it creates the instance that getInstance returns and then parses the manifest;
 * until then getInstance returns null. The static SoundControl exists before init, and destroy
 * closes it before finishing the activity.
 */
package com.sylelin.dorbezo.util;

import com.dorbezo.dorbezo.DorbeZo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 手机信息类
 */
public class Device {

	public static final int GAME_SCREEN_WIDTH=240;
	public static final int GAME_SCREEN_HEIGHT=320;
	
	public static SoundControl soundControl = new SoundControl();
	
	private static Device instance;
    //安卓键盘键值
    public static int soft_LeftKey=-6;
    public static int soft_RightKey=-7;
    //配置文件
    public UI uiconfig;
    //应用的当前主类
    public DorbeZo activity;
    //应用名
    public static String midlet_Name;
	private MidletApp midletApp;

	private Hashtable<String, String> attrHash = new Hashtable<String, String>();

	private Device() {
	}

	public static Device getInstance() {
		return instance;
	}

	public DorbeZo getActivity() {
		return activity;
	}

	public UI getUI(){
		return uiconfig;
	}
	
	public MidletApp getMidletApp(){
		return midletApp;
	}
	
	/** 获取当前设备宽 */
	public int getDeviceWidth() {
		return Util.getDeviceWidth(activity);
	}

	/** 获取当前设备高 */
	public int getDeviceHeight() {
		return Util.getDeviceHeight(activity);
	}

	/**
	 * 初始化手机信息
	 * 
	 * @param activity
	 * @return 是否成功
	 */
	public static boolean init(DorbeZo activity) {
		try {
			instance = new Device();
			instance.activity = activity;
			//解析描述文件
			instance.parseMF();
			//加载配置文件类
            instance.uiconfig=activity.ui;
			// parseMF catches its own exceptions, so a failed parse still reaches here and reports
			// success.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取应用属性
	 * 
	 * @param key
	 * @return
	 */
	public String getAppProperty(String key) {
		return attrHash.get(key);
	}

	/**
	 * 解析描述文件
	 */
	public void parseMF() {

		try {
			// 清空上次内容
			midletApp = new MidletApp();

			// The resource is read as an int count followed by that many key and value pairs, each
			// read with readUTF.
			InputStream is = activity.getResourceAsStream(Const.MANIFEST_MF);
			DataInputStream dis = new DataInputStream(is);
			// 属性数量
			int length = dis.readInt();
			for (int i = 0; i < length; i++) {
				String key = dis.readUTF();
				String value = dis.readUTF();
				attrHash.put(key, value);
				//开始分析midlet
				if (key.startsWith(Const.MIDlet_)) {
					// For MIDlet-1 the suffix is 1, so the entry is added; keys like MIDlet-Name
					// share the prefix and are kept only if Util.getInt gives a positive number
					// for their suffix.
					int number = Util.getInt(key.substring(Const.MIDlet_.length()));
					// 去除不占用数字的参数
					if (value != null && number > 0) {
						midletApp.addMidlet(key,value);
					}
				}

			}

			dis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出
	 */
	public void destroy() {
		//关闭声音
		soundControl.close();
		
		//退出
		activity.finish();
	}

	public void sendSMS(String address, String payloadText) {
	}
}
