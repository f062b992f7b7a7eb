/*
 * Hosts a MIDP application inside an Android activity. onCreate sets up the window and temp paths,
 * builds the UI, lets Device set up the MidletApp and start its first midlet class, then shows the
 * splash dialog. Activity lifecycle calls are passed on to the MidletApp as pause, restart,
 * resetScreen and exit, guided by the static isChangeScreen and isHomePause flags; AudioPlayerImpl
 * also reads isHomePause before starting sound. The back key goes to the MIDP Display when one
 * exists, and the options menu is handed to the MidletApp. Static helpers answer MIDP-style
 * resource lookups from the app's assets and property lookups from a fixed table.
 */
package com.dorbezo.dorbezo;

import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import android.app.Activity;
import com.sylelin.dorbezo.util.Const;
import com.sylelin.dorbezo.util.Device;
import com.sylelin.dorbezo.util.MidletApp;
import com.sylelin.dorbezo.util.UI;
import com.sylelin.dorbezo.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class DorbeZo extends Activity  {
	private MidletApp midletApp;
	public  UI ui;
	/**
	 * Index into getMidletClasses(); init only ever sets it to 0, the first midlet.
	 */
	private int which_Midlet;
	/**
	 * Set only by finish(), so onDestroy exits the midlet and kills the process only after a
	 * finish() call.
	 */
	boolean isExit;
	/**
	 * True while the activity is paused outside a screen change; AudioPlayerImpl.start plays
	 * nothing while it is set.
	 */
	public static boolean isHomePause;
	/**
	 * When true, onPause and onResume skip pausing and restarting the midlet, and the value is
	 * passed on to resetScreen.
	 */
	public static boolean isChangeScreen;
	/**
	 * The system screen_off_timeout read in onResume and written back in onPause.
	 */
	private int time_out_time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 // The title feature must be requested before init() calls setContentView, or Android
		 // throws.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 // Sound and record-store temp files both go to the app's private data directory; both
		 // paths are set before init() runs.
		 Const.sound_Tmp_Path="/data/data/" +getPackageName()+"/";
		 Const.rms_Tmp_Path=Const.sound_Tmp_Path;
		 ui=new UI(this);
	     init();
	     DorbeZo.isChangeScreen=false;
	     Splash splash=new Splash(this);
	     splash.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back is handed to the MIDP Display and consumed only once a Display exists;
			// otherwise Android's default back handling runs.
			if(javax.microedition.lcdui.Display.getInstance()!=null){
				javax.microedition.lcdui.Display.getInstance().onKeyBack(keyCode, event);
				return true;
			}
		}
	    return  super.onKeyDown(keyCode, event);
	}
	private void init(){
		// When Device.init fails, no UI is initialised and no content view is set.
		if(Device.init(this)){
			ui.init();
			midletApp=Device.getInstance().getMidletApp();
			String[] midlets = midletApp.getMidletNames();
			// With no midlet names, midletApp is left uninitialised, but the view is still shown
			// and resetScreen still called.
			if (midlets != null) {
				which_Midlet=0;
				midletApp.init(midletApp.getMidletClasses()[which_Midlet]);
			}
			setContentView(ui.getView());
			if(midletApp!=null)
			     midletApp.resetScreen(isChangeScreen);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Restores the timeout saved by onResume; if that read failed, the field still holds
			// its earlier value, 0 before any read. Failures are printed and ignored.
			Settings.System.putInt(getContentResolver(), "screen_off_timeout",time_out_time);

		} catch (Exception  e) {
			e.printStackTrace();

		}
		// A pause caused by a screen change neither pauses the midlet nor sets isHomePause.
		if(!isChangeScreen && midletApp!=null ){
			isHomePause=true;
		    midletApp.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			time_out_time=Settings.System.getInt(getContentResolver(), "screen_off_timeout");
			// The current system timeout is saved first, then -1 is written while the activity is
			// in front.
			Settings.System.putInt(getContentResolver(), "screen_off_timeout",-1);

		} catch (Exception e) {
            e.printStackTrace();
		}
		if(midletApp!=null){
			midletApp.resetScreen(isChangeScreen);
			if(!isChangeScreen){
				isHomePause=false;
			    midletApp.restart();
			}
		}
	}
	
	

	@Override
	public void finish() {
		super.finish();
		// Marks a deliberate exit, so onDestroy stops the midlet and kills the process.
		isHomePause=false;
		isExit=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before exiting, so AudioPlayerImpl.start plays nothing more.
		isHomePause=true;
	    if(isExit){
	    	if(midletApp!=null)
    	       midletApp.exit();
	    	// Killing the process after the midlet exits means static state such as attrHash and
	    	// the flags starts fresh on the next launch.
	    	android.os.Process.killProcess(android.os.Process.myPid());
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if(midletApp!=null)
	       midletApp.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if(midletApp!=null)
	       midletApp.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Reads through Device's activity. A leading slash is dropped, so "/img/a.png" opens asset
	 * "img/a.png", and the asset is read fully into memory. An asset that can't be opened yields
	 * null with no message.
	 */
	public static InputStream getResourceAsStream(Class<?> cc, String name){
		System.out.println("getResource:"+name);
		InputStream is=null;
		try {
			if(name.startsWith("/")){
			   name=name.substring(1);
			}
				   
			is=Device.getInstance().getActivity().getAssets().open(name);
			if(is!=null){
               byte[] bs=Util.inputStreamToBytes(is);
               is.close();
               is=new ByteArrayInputStream(bs);
			}
		} catch (Exception e) {
		}
		return is;
	}
	private static Hashtable<String, String> attrHash;
	/**
	 * Fills a fixed table of four properties on the first call; any other name returns "" rather
	 * than null.
	 */
	public static String getProperty(String name){
		if(attrHash==null){
			attrHash=new Hashtable<String, String>();
			attrHash.put("microedition.platform", "ming-android");
			attrHash.put("microedition.locale", "en");
			attrHash.put("fileconn.dir.photos", "file://sdcard");
			attrHash.put("IMEI", "19840702");
		}

		String s=attrHash.get(name);
		if(s==null)
			s="";
		return s;
	}
	/**
	 * Same as the static lookup, but it uses this activity's own assets and prints failures.
	 */
	public InputStream getResourceAsStream(String name){
	
		InputStream is=null;
		try {
			if(name.startsWith("/")){
			   name=name.substring(1);
			}
				   
			is=getAssets().open(name);
			if(is!=null){
               byte[] bs=Util.inputStreamToBytes(is);
               is.close();
               is=new ByteArrayInputStream(bs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	
	
	

}
