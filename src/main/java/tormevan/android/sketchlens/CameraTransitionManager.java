/*
 * Keeps one full-screen translucent view inflated from camera_preview_overlay and adds it straight
 * to the window manager in show. hide removes it, and the static visible flag makes hide do
 * nothing when the view is not shown. CameraPreview.onResume calls hide.
 */
package tormevan.android.sketchlens;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

public class CameraTransitionManager {

	static View overlay;
	static WindowManager wm;
	
	static boolean visible = false;
	
	/**
	 * Drops the view so the next show inflates it again; a view that is currently shown is not
	 * removed.
	 */
	public static void init(){
		overlay = null;
	}
	
	public static void hide(){
		if (visible){
			wm.removeView(overlay);
			visible = false;
		}
	}
	
	public static void show(final Activity context){
		
		// The view and the window manager come from the first activity passed to show after init.
		if (overlay == null){
			 overlay = context.getLayoutInflater().inflate(R.layout.camera_preview_overlay, null);
			 wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		}
		
			WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
			wlp.gravity = Gravity.BOTTOM;
			wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			wlp.width =  ViewGroup.LayoutParams.MATCH_PARENT;

			wlp.format = PixelFormat.TRANSLUCENT;
			wlp.windowAnimations = R.style.DialogAnimation;
			wlp.alpha = 1.0f;
			
			
			// On back, the listener only shows a toast; returning false leaves every key
			// unconsumed.
			overlay.setOnKeyListener(new View.OnKeyListener (){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Toast.makeText(context, "pressed", Toast.LENGTH_SHORT).show();
					}
					
					return false;
					
				}
				
			});
			
			wm.addView(overlay, wlp);
		visible = true;	
	}
	
}
