/*
 * Links one MIDlet to the Android activity: it creates the MIDlet from a class name, forwards
 * pause, resume and exit to it and to the shared SoundControl, and maps the current Displayable's
 * commands to the options menu. Names and classes from the manifest are kept in two parallel
 * vectors. The MIDlet is static, so it outlives any one MidletApp, and pause, restart, resetScreen
 * and the menu methods do nothing until init has created it.
 */
package com.sylelin.dorbezo.util;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MidletApp {

	public String[] getMidletNames() {
		String[] ss = new String[names.size()];
		names.copyInto(ss);
		return ss;
	}

	public String[] getMidletClasses() {
		String[] ss = new String[classes.size()];
		classes.copyInto(ss);
		return ss;
	}
	
	private static MIDlet midlet;

	/** Holds the names of the applications */
	private Vector<String> names = new Vector<String>();

	/** Holds the class names of the applications */
	private Vector<String> classes = new Vector<String>();

	/**
	 * 初始化midlet
	 * @param midlet_Class
	 */
	public void init(String midlet_Class) {
		// Only the first successful call creates a MIDlet; later calls keep the existing one
		// whatever class they name, and a failed lookup or cast leaves it null.
		try {
			if (midlet == null) {
				midlet = (MIDlet) Class.forName(midlet_Class).newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 暂停midlet
	 */
	public void pause() {
		if (midlet != null) {
			try {
				midlet.pauseApp_System();
				//声音止停止播放
				Device.soundControl.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 重新启动midlet
	 */
	public void restart() {
		// Only sound is resumed here; startApp_System is called from resetScreen instead.
		if (midlet != null) {
			try {
				//声音重新启动播放
				Device.soundControl.restart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 恢复midlet到当前界面
	 * @param isRotate 是否为旋转
	 */
    public void resetScreen(boolean isRotate) {
        if (midlet != null) {
            try {
                // On a rotation startApp_System is skipped and only the current Displayable is set
                // again through setRotateCurrent.
                if(!isRotate){
                	midlet.startApp_System();
                }
                Display.getDisplay(midlet).setRotateCurrent(Display.getDisplay(midlet).getCurrent());
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * 准备创建选项菜单
     * 
     * @param menu
     */
    public void onPrepareOptionsMenu(final Menu menu) {
        //清空菜单
    	menu.clear();

        // The menu is cleared even when there is no MIDlet or screen, so no stale commands stay
        // shown.
        if (midlet != null) {
        	//获取当前界面
            Displayable dis = Display.getDisplay(midlet).getCurrent();
            
            if (dis != null) {
            	Vector<Command> cs = dis.getCommands();
                
            	if (cs != null) {
                	final int size=cs.size();
                    //显示菜单
                    for (int i=0;i<size;++i) {
                    	Command command=cs.elementAt(i);
                    	// Each item's id is its index in the command vector; onOptionsItemSelected
                    	// uses that id to look the command up again, so getCommands must keep the
                    	// same order between the two calls.
                    	MenuItem item=menu.add(0,i,0,command.getLabel());
                    	//设置菜单图标
                        if(command.getImage()!=null){
                        	item.setIcon(new BitmapDrawable(command.getImage().getImpl().getBitmap()));
                        }
                    }
                }
            }
        }

    }

    /**
     * 选择选项菜单
     * 
     * @param item
     *            The selected menu item.
     */
    public void onOptionsItemSelected(MenuItem item) {
        if (midlet != null) {
        	//获取当前界面
        	Displayable dis = Display.getDisplay(midlet).getCurrent();
        	
            if (dis != null) {
            	//命令监听
            	CommandListener cl=dis.getCommandListener();
            	
            	if (cl!=null) {
                    // For example, the third menu entry has id 2 and runs cs.elementAt(2) with the
                    // current Displayable.
                    int which = item.getItemId();
                    Vector<Command> cs = dis.getCommands();
                    //执行当前命令
                    cl.commandAction(cs.elementAt(which), dis);
                }
            }
        }
    }

    public void exit() {
        // Clean up
        Display.free();

        try {
            // Runs after Display.free; if init never created a MIDlet the call throws and the
            // exception is only printed.
            midlet.destroyApp_System(false);
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }

    /**
	 * 增加一个midlet
	 */
	public void addMidlet(String key, String value) {
		// The two vectors stay aligned by index, so getMidletNames()[i] pairs with
		// getMidletClasses()[i].
		names.addElement(key);
		classes.addElement(value);
	}
}
