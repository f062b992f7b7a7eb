/*
 * Builds the game's view stack from an optional config asset and the device size. `init` reads the
 * logical screen size and D-pad flag, derives scale factors and a centred offset, then places a
 * `CanvasImpl` and a same-sized hidden `FrameLayout` in one `AbsoluteLayout`, plus an optional
 * full-screen `MultiControl`. `getView` returns null until `init` has run.
 */
package com.sylelin.dorbezo.util;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import android.app.Activity;
import com.sylelin.dorbezo.impl.CanvasImpl;

public class UI {
	private Activity activity;
	public AbsoluteLayout layout;
	public MultiControl multi;
	public FrameLayout layout_lcdui;
	public CanvasImpl canvasImpl;
	
	public int x=0;
	public int y=0;
	public float width=0;
	public float height=0;
	public float scale_x=1;
	public float scale_y=1;
	public boolean isScale=false;

	public int keybar_Height;
	public int pad_x=0,pad_y=0,pad_width=0,pad_height=0;
	public boolean isHasDpad = true;
	
	public UI(Activity activity){
		this.activity=activity;
	}
	public void init() {
		isScale=false;
		try{
			width=Device.GAME_SCREEN_WIDTH;
			height=Device.GAME_SCREEN_HEIGHT;
			boolean isUseConf=false;
			try{
				String conf=new String(Util.inputStreamToBytes(activity.getAssets().open(Const.ui_Path+Const.ui_Conf)));
				int cSize = conf.length();
				// Up to eight values are read; a ninth `#`, or a `#` with no later `;`, throws and
				// leaves the `Device` defaults in place.
				String str[] = new String[8];
				int j = 0;
				// each value is written between '#' and ';'
				for(int i = 0; i <= cSize;){
					i = conf.indexOf('#', i);
					if (i == -1)
						break;
					int k = conf.indexOf(';', i);
					str[j++] = conf.substring(i + 1, k);
					i = k;
				}
				if(!Util.isNull(str[0])){
					width = Util.getInt(str[0]);
					height = Util.getInt(str[1]);
					isHasDpad = Util.getInt(str[5])==1;
					isUseConf = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			layout = new AbsoluteLayout(activity);
			canvasImpl=new CanvasImpl(activity);
			multi = new MultiControl(activity,canvasImpl);
			layout_lcdui = new FrameLayout(activity);
			if(isUseConf){
				// With a config file, each axis is scaled on its own, so the game is stretched to
				// fill the whole device.
				scale_x = Util.getDeviceWidth(activity)/width;
				scale_y = Util.getDeviceHeight(activity)/height;
				if(scale_x!=1||scale_y!=1)
					isScale=true;
			}else{
				// Without a config, only portrait devices scale, and uniformly. For a 480x800
				// device and a 240x320 game, scale is 480/240=2, total 480x640, so x=0 and y=80.
				if(Util.getDeviceWidth(activity)<Util.getDeviceHeight(activity)){
					if(width>height){
						scale_x =scale_y=Util.getDeviceHeight(activity)/height;
					}else{
						scale_x =scale_y=Util.getDeviceWidth(activity)/width;
					}
					if(scale_x!=1||scale_y!=1)
						isScale=true;
				}
			}
			int total_width,total_height;
			total_width = (int)(scale_x*width);
			total_height = (int)(scale_y*height);
			x = (Util.getDeviceWidth(activity)-total_width)/2;
			y = (Util.getDeviceHeight(activity)-total_height)/2;
			// If uniform scaling overflows, it falls back to per-axis stretch. A 320x240 game on
			// 480x800 gives 800/240≈3.33 and width≈1066, so x<0 and scale_x becomes 1.5.
			if(x<0||y<0){
				scale_y = Util.getDeviceHeight(activity)/height;
				scale_x = Util.getDeviceWidth(activity)/width;
				total_width = (int)(scale_x*width);
				total_height = (int)(scale_y*height);
				x = (Util.getDeviceWidth(activity)-total_width)/2;
				y = (Util.getDeviceHeight(activity)-total_height)/2;
			}
			canvasImpl.setScale(isScale, scale_x, scale_y, (int)width, (int)height);
			canvasImpl.setLayoutParams(new AbsoluteLayout.LayoutParams(total_width,total_height,x,y));
			AbsoluteLayout.LayoutParams lcdui_Params = new AbsoluteLayout.LayoutParams(total_width, total_height,x, y);
			layout.addView(canvasImpl);
			layout_lcdui.setLayoutParams(lcdui_Params);
			layout.addView(layout_lcdui);
			// This layer sits exactly over the canvas but starts hidden.
			layout_lcdui.setVisibility(View.INVISIBLE);
		
			if(isHasDpad){
				AbsoluteLayout.LayoutParams pad_Params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0);
				multi.setLayoutParams(pad_Params);
				// The pad always covers the full screen; the device aspect picks its arrangement
				// around the game rectangle.
				if(Util.getDeviceWidth(activity)>Util.getDeviceHeight(activity)){
					multi.initLandscape(x,y,total_width,total_height);
				}else{
					multi.initPortrait(x,y,total_width,total_height);
				}
				layout.addView(multi);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public int getScreenWidth(){
		return (int)width;
	}
	public int getScreenHeight(){
		return (int)height;
	}
	
	public View getView(){
		return layout;
	}
	
}
