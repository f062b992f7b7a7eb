/*
 * Shows the asset android_ui/splash.jpg stretched over a full-screen dialog that closes itself
 * after a delay. show decodes the image first and opens the dialog only when decoding succeeds, so
 * a missing or unreadable image means no splash at all. onCreate then builds the image view, makes
 * the window transparent with no dimming, and starts a background thread that closes the dialog
 * from the UI thread.
 */
package com.dorbezo.dorbezo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import android.app.Activity;

import java.io.InputStream;

public class Splash extends Dialog {
	/**
	 * Activity whose assets and UI thread the dialog uses.
	 */
	Activity context;
	/**
	 * Decoded in show() before the dialog is created; onCreate relies on it being set.
	 */
	Bitmap logo;
	AbsoluteLayout all_View;

	public Splash(Activity context) {
		super(context);
		this.context=context;
		all_View=new AbsoluteLayout(context);

	}
	@Override
	public void show() {
		try{
		   InputStream is=context.getAssets().open("android_ui/splash.jpg");
		   logo=BitmapFactory.decodeStream(is);
		   is.close();
		   if(logo!=null){
		       super.show();
		   }

		}catch(Exception e){

		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			ImageView iv=new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageBitmap(logo);
			iv.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT,0,0));
			all_View.addView(iv);
			final Window theWindow = getWindow();
			theWindow.setFlags(
			               WindowManager.LayoutParams.FLAG_DIM_BEHIND,
			               WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// Requested before setContentView below, as Android requires.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			theWindow.setBackgroundDrawableResource(android.R.color.transparent);
			theWindow.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

			final WindowManager.LayoutParams lp = theWindow.getAttributes();

			// A zero dim amount keeps the activity behind fully visible, even though
			// FLAG_DIM_BEHIND is set.
			lp.dimAmount = 0.0f;
			theWindow.setAttributes(lp);
			setContentView(all_View);
			// Close the splash after five seconds
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
                        e.printStackTrace();
                    }
					// close touches the window, so it is posted to the UI thread instead of
					// running on the sleeping thread.
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							close();
                        }
					})	;
				}
			}).start();
		}catch(Exception e){
			// Any failure while building the view closes the dialog at once.
			close();
		}
		

	}
	public void close(){
		// cancel dismisses the dialog, and hide follows.
		cancel();
		hide();
	}

}
