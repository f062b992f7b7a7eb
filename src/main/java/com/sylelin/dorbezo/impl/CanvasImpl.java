/*
 * Stands in for a MIDP Canvas as an Android view: it turns Android key and touch events into calls
 * on the attached Canvas and draws the Canvas's output to the screen. setScale creates an
 * off-screen RGB_565 bitmap of the MIDP size and stores the scale factors. onDraw has the Canvas
 * paint into that bitmap, then draws the bitmap, stretched by the factors when scaling is on.
 * Touch coordinates are divided by the factors and repaint rectangles multiplied by them, so the
 * Canvas works in its own size. setScale must run before the first draw, since the bitmap is null
 * until then.
 */
package com.sylelin.dorbezo.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sylelin.dorbezo.util.Device;

import javax.microedition.lcdui.Canvas;

public final class CanvasImpl extends View  {
    /**
     * State codes for onKeyEvent; REPEATED is accepted but ignored.
     */
    public static final int STATES_PRESS = 0;
	public static final int STATES_RELEASE = 1;
	public static final int STATES_REPEATED= 2;
	// Maps an Android key code to the MIDP key code
	public static int getDeviceCode(int keyCode){
		// 0 means unmapped; callers then pass the key to Android or drop it.
		int code=0;
		switch(keyCode){
			case KeyEvent.KEYCODE_0: code=Canvas.KEY_NUM0;       break;
			case KeyEvent.KEYCODE_1: code=Canvas.KEY_NUM1;       break;
			case KeyEvent.KEYCODE_2: code=Canvas.KEY_NUM2;       break;
			case KeyEvent.KEYCODE_3: code=Canvas.KEY_NUM3;       break;
			case KeyEvent.KEYCODE_4: code=Canvas.KEY_NUM4;       break;
			case KeyEvent.KEYCODE_5: code=Canvas.KEY_NUM5;       break;
			case KeyEvent.KEYCODE_6: code=Canvas.KEY_NUM6;       break;
			case KeyEvent.KEYCODE_7: code=Canvas.KEY_NUM7;       break;
			case KeyEvent.KEYCODE_8: code=Canvas.KEY_NUM8;       break;
			case KeyEvent.KEYCODE_9: code=Canvas.KEY_NUM9;       break;
			// DEVICE_KEY_STAR and DEVICE_KEY_POUND hold the same values as KeyEvent.KEYCODE_STAR
			// and KEYCODE_POUND.
			case DEVICE_KEY_STAR:    code=Canvas.KEY_STAR;   break;
			case DEVICE_KEY_POUND:   code=Canvas.KEY_POUND;   break;

			// The Menu and Back keys act as the left and right soft keys that Device defines.
			case KeyEvent.KEYCODE_MENU:     code=Device.soft_LeftKey;  break;
			case KeyEvent.KEYCODE_BACK: code=Device.soft_RightKey; break;
			
            case KeyEvent.KEYCODE_DPAD_DOWN:     	code=KEY_DOWN ;  break;
			case KeyEvent.KEYCODE_DPAD_UP:     		code=KEY_UP;  break;
			case KeyEvent.KEYCODE_DPAD_LEFT:     	code=KEY_LEFT;  break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:     	code=KEY_RIGHT;  break;
			case KeyEvent.KEYCODE_DPAD_CENTER:      code=KEY_FIRE;  break;
		}
		 
		
		return code;
		
	}
	
	
	   
	
	/**
	 * Android key codes equal to the matching KeyEvent constants; only the star and pound ones are
	 * used here.
	 */
	public final static int DEVICE_UP = 19;
    public final static int DEVICE_DOWN =20;
    public final static int DEVICE_LEFT = 21;
    public final static int DEVICE_RIGHT = 22;
    public final static int DEVICE_FIRE = 23;
    public final static int DEVICE_KEY_SCROLL_UP = 24;
    public final static int DEVICE_KEY_SCROLL_DOWN = 25;
    public final static int DEVICE_KEY_CAMERA = 27;
    public final static int DEVICE_KEY_CANCEL = 4;

    public final static int DEVICE_KEY_NUM0 = 7;
    public final static int DEVICE_KEY_NUM1 = 8;
    public final static int DEVICE_KEY_NUM2 = 9;
    public final static int DEVICE_KEY_NUM3 = 10;
    public final static int DEVICE_KEY_NUM4 = 11;
    public final static int DEVICE_KEY_NUM5 = 12;
    public final static int DEVICE_KEY_NUM6 = 13;
    public final static int DEVICE_KEY_NUM7 = 14;
    public final static int DEVICE_KEY_NUM8 = 15;
    public final static int DEVICE_KEY_NUM9 = 16;
    public final static int DEVICE_KEY_STAR = 17;
    public final static int DEVICE_KEY_POUND = 18;
    public final static int DEVICE_KEY_MENU = 82;
    
    /**
     * Negative codes that getDeviceCode returns for the D-pad directions and its centre.
     */
    public final static int KEY_UP =-1;
    public final static int KEY_DOWN=-2;
    public final static int KEY_LEFT=-3;
    public final static int KEY_RIGHT =-4;
    public final static int KEY_FIRE=-5;
    
	/**
	 * Set only by setScale: the factors from MIDP to screen pixels, and whether drawing is
	 * stretched by them.
	 */
	private boolean isScale;
	private float scaleX;
	private float scaleY;
	/**
	 * Draws into bitmap; it is handed to the Canvas in onDraw and returned by getCanvas.
	 */
	private android.graphics.Canvas bufferCanvas;
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix(); 
	private Bitmap bitmap;
	public CanvasImpl(Context context) {
		super(context);
		setFocusable(true);
        setFocusableInTouchMode(true);
	}
	/**
	 * MIDP Canvas that receives events and paints; while it is null, keys fall through to Android
	 * and nothing is painted into the buffer.
	 */
	private Canvas canvas;
	public void setCanvas(Canvas c){
		this.canvas=c;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if(canvas==null){
			return super.onKeyDown(keyCode, msg);
		}
		try{
			int code=getDeviceCode(keyCode);
			if(code==0){
				return super.onKeyDown(keyCode, msg);
			}
		    // Returning true stops Android's own handling of the key, including the activity's
		    // onKeyDown.
		    canvas.keyPressed_System(code);
		    return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached only when the Canvas threw.
		return super.onKeyDown(keyCode, msg);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if(canvas==null){
			return super.onKeyUp(keyCode, msg);
		}
		try{
			int code=getDeviceCode(keyCode);
			if(code==0){
				return super.onKeyUp(keyCode, msg);
			}
			
			canvas.keyReleased_System(code);
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return super.onKeyUp(keyCode, msg);
	}
	@Override
	 public boolean onTouchEvent(MotionEvent event) {
		if(Device.getInstance()==null){
			return super.onTouchEvent(event);
		}
		try{
			float x=event.getX();
			float y=event.getY();
			// Converts screen to MIDP coordinates; for example, x 300 with scaleX 2 becomes 150,
			// and the int casts below drop any fraction.
			x=x/scaleX;
			y=y/scaleY;

			switch (event.getAction()) {
			   case MotionEvent.ACTION_DOWN:
				   if(canvas!=null){
					   canvas.pointerPressed_System((int)x, (int)y);
				   }
			       break;
			   case MotionEvent.ACTION_UP:
				   if(canvas!=null){
					   canvas.pointerReleased_System((int)x, (int)y);
				   }
			       break;
			   case MotionEvent.ACTION_MOVE:
				   if(canvas!=null){
					   canvas.pointerDragged_System((int)x, (int)y);
				   }
				   break;
			   default:
			       break;
		   }
		}catch(Exception e){
			e.printStackTrace();
		}
	    // Consuming every event keeps a gesture's MOVE and UP events coming to this view, even
	    // when no Canvas is set.
	    return true;
	}
	

	/**
	 * Size changes don't rebuild the buffer; only setScale does.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	
	     
	}
	
	@Override
	public void onDraw(android.graphics.Canvas g) {
	   if(Device.getInstance()!=null){
		   if(canvas!=null){
			   try{
			        // Exceptions from the Canvas's paint are swallowed, so the buffer is still
			        // drawn to the screen.
			        canvas.paint_System(bufferCanvas);
			   }catch(Exception e){
				   
			   }
			   if(canvas.graphics!=null){
			      // Called after each paint, whether or not the paint threw.
			      canvas.graphics.clear();
			   }
		   }
		   if(isScale){
			   matrix.reset();
			   // Stretches the MIDP-sized bitmap over the screen; a 240-wide bitmap with scaleX 2
			   // fills 480 pixels.
			   matrix.setScale(scaleX, scaleY);
			   g.drawBitmap(bitmap, matrix, paint);
		   }else{
			   g.drawBitmap(bitmap, 0, 0, paint);
		   }
		  

	   }
	
	}
	public void setScale(boolean isScale,float sx,float sy,int w,int h){
		this.isScale=isScale;
        this.scaleX=sx;
        this.scaleY=sy;
        paint = new Paint();
        // Each call creates a new buffer; RGB_565 has no alpha channel.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bufferCanvas=new android.graphics.Canvas(bitmap);
	}
	public android.graphics.Canvas getCanvas(){
		return bufferCanvas;
	}
	/**
	 * Key entry that takes the press or release as a state number instead of an Android callback;
	 * an unmapped code or a missing Canvas makes it do nothing.
	 */
	public void onKeyEvent(int keyCode,int state){
		try{
			int code=getDeviceCode(keyCode);
			if(code==0 || canvas==null){
				return;
			}
			switch (state) {
			case STATES_PRESS:
				canvas.keyPressed_System(code);
				break;
            case STATES_RELEASE:
				canvas.keyReleased_System(code);
			   	break;
		     default:
			   	break;
		   }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void repaint(){
		// postInvalidate works from any thread, so the midlet can repaint from its own threads.
		postInvalidate();
	}
	public void repaint(int x, int y, int w, int h){
        // The dirty rectangle is converted to screen pixels; for example, x 10 and w 20 at scale
        // 1.5 invalidate 15 to 45.
        if(isScale)
          postInvalidate((int)(x*scaleX), (int)(y*scaleY), (int)((x+w)*scaleX), (int)((y+h)*scaleY));
        else
      	  postInvalidate(x, y, x+w, y+h);
	}

}
