/*
 * Manages a full-screen purchase overlay that is added straight to the WindowManager rather than
 * to a layout. It keeps its state in static fields. init builds and wires the overlay for an
 * activity. showOverlay attaches it, and closeOverlay or hideOverlay detach it. visible records
 * whether the view is attached, so the overlay is never added or removed twice. init must run
 * before showOverlay, since wm and overlay start null.
 */
package tormevan.android.sketchlens;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class OverlayManager {

	static WindowManager wm;
	static View overlay;

	static boolean visible=false;

	static TextView betaTextView;


	/**
	 * Replaced only when init rebuilds the overlay for a new activity.
	 */
	static BuyListener listener;

	public static abstract class BuyListener{
		public abstract void onBuy(int nb_papers, boolean beta);
	}

	/**
	 * Inflation and wiring run on the first call from each activity. Later calls from the same
	 * activity keep its listener and only hide the beta text again.
	 */
	static void init(Activity context, BuyListener listener){
		if(overlay==null || overlay.getContext()!=context){
			OverlayManager.listener=listener;
			// A recreated activity starts with no overlay in its window.
			visible=false;

			Typeface bandaRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/regular.ttf");

			// Inflated with no parent; its layout params come from showOverlay when it is added to
			// the window.
			overlay = context.getLayoutInflater().inflate(R.layout.buy_overlay, null);

			wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			
			
			
			TextView number1=(TextView) overlay.findViewById(R.id.number_1);
			TextView price1=(TextView) overlay.findViewById(R.id.price_1);
			
			TextView number2=(TextView) overlay.findViewById(R.id.number_2);
			TextView price2=(TextView) overlay.findViewById(R.id.price_2);
			
			TextView number3=(TextView) overlay.findViewById(R.id.number_3);
			TextView price3=(TextView) overlay.findViewById(R.id.price_3);
			
			TextView noThanks=(TextView) overlay.findViewById(R.id.nothanks);
			
			// Prices are read from preferences only when the overlay is built. A later change
			// appears only after a rebuild for another activity.
			price1.setText(MainActivity.pref.getString("paperstore.price1", "$1.00"));
			price2.setText(MainActivity.pref.getString("paperstore.price2", "$2.00"));
			price3.setText(MainActivity.pref.getString("paperstore.price3", "$10.00"));
			
			
			noThanks.setTypeface(bandaRegular);
			
			number1.setTypeface(bandaRegular);
			price1.setTypeface(bandaRegular);
			
			number2.setTypeface(bandaRegular);
			price2.setTypeface(bandaRegular);
			
			number3.setTypeface(bandaRegular);
			price3.setTypeface(bandaRegular);
			
			

			final View button = overlay.findViewById(R.id.button_cancel);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.instance.editManager.verticalSpace.snapToScreen(1);
					OverlayManager.hideOverlay();
				}
			});

			final View buyButton1 = overlay.findViewById(R.id.buy1);
			final View buyButton2 = overlay.findViewById(R.id.buy2);
			final View buyButton3 = overlay.findViewById(R.id.buy3);

			
			// The tags are the paper counts passed to onBuy, so the three buttons offer 7, 31 and
			// 365.
			buyButton1.setTag(7);
			buyButton2.setTag(31);
			buyButton3.setTag(365);

			View.OnClickListener buyListener=new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This refers to the init parameter captured by the anonymous class, not the
					// static field, so the buttons call the listener given when they were wired.
					listener.onBuy((Integer)v.getTag(), false);
				}
			};
			
			buyButton1.setOnClickListener(buyListener);
			buyButton2.setOnClickListener(buyListener);
			buyButton3.setOnClickListener(buyListener);
						
		}

		// Runs on every init call, including reuse, so the beta text starts hidden each time.
		betaTextView = (TextView) overlay.findViewById(R.id.beta_buy);
		betaTextView.setVisibility(View.INVISIBLE);
	}

	static void showOverlay(){
		Log.v("SHOW","OVERLAY");
		if(!visible){
			// MATCH_PARENT in both directions makes the overlay cover the screen. The TRANSLUCENT
			// format lets transparent parts of the layout show what lies beneath.
			WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
			wlp.gravity = Gravity.BOTTOM;
			wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
			wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
			wlp.format = PixelFormat.TRANSLUCENT ;
			wlp.windowAnimations=R.style.OverlayAnimation;
			wlp.alpha=1.0f;

			wm.addView(overlay, wlp);

			visible=true;
		}
	}

	/**
	 * Performs the same guarded removal as hideOverlay.
	 */
	public static void closeOverlay(){
		if(visible){
			wm.removeView(overlay);
			visible=false;
		}
	}
	
	public static void hideOverlay(){
		if(visible){
			wm.removeView(overlay);

			visible=false;
		}
	}
}
