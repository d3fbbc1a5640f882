/*
 * Shows the live camera preview under an overlay frame, with shutter, help, close, focus and flash
 * buttons. onResume opens the camera, configures it from preferences and hands it to the Preview,
 * and onPause detaches and releases it, so handlers that use mCamera work only between those two
 * calls. Focus and flash choices are saved through MainActivity.editor under "camera_focus" and
 * "camera_flashmode". setDefaultSettings rewrites both keys on every resume so the stored values,
 * the camera parameters and the button backgrounds agree. The static instance and overlayView
 * fields point at the latest created activity.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class CameraPreview extends Activity {


	public View flashButton;
	
	public View focusButton;
	
	
	private Preview mPreview;
	Camera mCamera;
	FrameLayout cameraFrameLayout ;
	View mButton;
	/**
	 * Set by setDefaultSettings from the camera's supported focus modes; they are only ever set to
	 * true here and are shared across instances.
	 */
	public static boolean supportFocusAuto = false;
	public static boolean supportFocusRealTime = false;
	
	
	static CameraPreview instance;
	
	/**
	 * Values stored under "camera_focus"; a stored -1 means no choice has been saved yet.
	 */
	static final int FOCUS_DEFAULT = 0;
	static final int FOCUS_REAL_TIME = 1;
	static final int FOCUS_AUTO = 2;
	
	
	/**
	 * Values stored under "camera_flashmode", where -1 again means nothing has been saved yet.
	 */
	static final int FLASH_ON = 1;
	static final int FLASH_OFF = 2;
	
	
	
	static CameraOverlayView overlayView;

	
	/**
	 * Text views in the help layout, each given the app's font whenever help is shown.
	 */
	int[] helpTextViews = new int[]{R.id.help1,R.id.help2,R.id.help3,R.id.help4,R.id.help5,R.id.help6,R.id.help7,R.id.help8,R.id.help9};

	
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		
		instance = this;
		
		this.overridePendingTransition(R.anim.fade_in_anim,R.anim.fade_out_anim);

		setContentView(R.layout.camera_preview);

		mPreview = (Preview) findViewById(R.id.camerapreview);
		mButton = findViewById(R.id.takePicture);
		
		overlayView = (CameraOverlayView) findViewById(R.id.cameraOverlayView1);
		
		cameraFrameLayout = (FrameLayout) findViewById(R.id.cameraFrameLayout);
		
		View help = findViewById(R.id.helpButton);
		help.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each tap on help inflates and adds a new help view, which removes itself from
				// the frame when tapped.
				View view = getLayoutInflater().inflate(R.layout.help, cameraFrameLayout,false);
				for (int i = 0; i < helpTextViews.length; i++){
					TextView tv =  (TextView) view.findViewById(helpTextViews[i]);
					tv.setTypeface(MainActivity.bandaRegular);
				}
				
				cameraFrameLayout.addView(view);
				
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						cameraFrameLayout.removeView(v);
					}
					
				});
				
				
			}});

		
		View close = findViewById(R.id.closeButton);
		close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				
				// Returns the main activity to browsing before this activity finishes.
				MainActivity.instance.switchToBrowse();
				finish();
			}
			
		});

		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPreview.takePicture();
			}
		});
		
		
		
		 focusButton = findViewById(R.id.focusButton);
		 focusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleFocusMode();
				
			}
		});
		 
		 
		 flashButton = findViewById(R.id.flashButton);
		 flashButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleFlashMode();
					
				}
			});
		 

	}
	
	
	/**
	 * Does nothing when the stored mode is FOCUS_DEFAULT. Otherwise it alternates real-time and
	 * auto focus, real-time only where the camera supports it, saving and applying each change. mCamera must be open, which holds from onResume
	 * to onPause.
	 */
	public void toggleFocusMode(){
		Camera.Parameters params = mCamera.getParameters();
		int focusMode = MainActivity.pref.getInt("camera_focus", FOCUS_DEFAULT);
		
		if (focusMode != FOCUS_DEFAULT){
			
			if (focusMode == FOCUS_REAL_TIME){
				MainActivity.editor.putInt("camera_focus", CameraPreview.FOCUS_AUTO);
				MainActivity.editor.commit();
				focusButton.setBackgroundResource(R.drawable.camera_focus_selector);
				
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(params);
				Toast.makeText(this, "Real-time focus mode disabled", Toast.LENGTH_SHORT).show();
				
			} else if (supportFocusRealTime){
				MainActivity.editor.putInt("camera_focus", CameraPreview.FOCUS_REAL_TIME);
				MainActivity.editor.commit();
				focusButton.setBackgroundResource(R.drawable.camera_focus_circle_selector);

				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
				Toast.makeText(this, "Real-time focus mode enabled", Toast.LENGTH_SHORT).show();

			}
		}
	}
	
	/**
	 * Only a stored FLASH_OFF on a device with a flash turns the torch on. Every other case,
	 * including a stored -1 or a device without flash, stores and applies FLASH_OFF. Torch mode
	 * keeps the light on all the time rather than firing at capture.
	 */
	public void toggleFlashMode(){
		Camera.Parameters params = mCamera.getParameters();
		int flashMode = MainActivity.pref.getInt("camera_flashmode", -1);
		boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		

		if ((flashMode == FLASH_OFF) && hasFlash){
				flashButton.setBackgroundResource(R.drawable.camera_flash_selector);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				MainActivity.editor.putInt("camera_flashmode", FLASH_ON);
				MainActivity.editor.commit();

				mCamera.setParameters(params);

		} else{
				flashButton.setBackgroundResource(R.drawable.camera_flash_disabled_selector);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				MainActivity.editor.putInt("camera_flashmode", FLASH_OFF);
				MainActivity.editor.commit();

				mCamera.setParameters(params);

		}
		
	}

	protected void onResume() {
		super.onResume();
		// Removes the transition window added by CameraTransitionManager.show once this activity
		// resumes.
		CameraTransitionManager.hide();
		mCamera = Camera.open();
		// The parameters are applied before the preview receives the camera.
		setDefaultSettings(mCamera);
		mPreview.setCamera(mCamera);
	}
	
	/**
	 * Scans the supported focus modes first, because the focus choice below depends on the support
	 * flags. It then settles flash and focus, saves both and applies everything at once.
	 */
	private void setDefaultSettings(Camera c){
		
		
		
		
		Camera.Parameters params = c.getParameters();
		
		int focusMode = MainActivity.pref.getInt("camera_focus", -1);
		int flashMode = MainActivity.pref.getInt("camera_flashmode", -1);
		boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		 
		 
		 //FOCUS
		 
		    List<String> focusModes = params.getSupportedFocusModes();
		    for (int i = 0; i < focusModes.size(); i++){
		    	String mode = focusModes.get(i);
		    	Log.v("Mode supported", mode);
		    	if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
		    		supportFocusAuto = true;
		    	}
		    		
		    	if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
		    		supportFocusRealTime = true;
		    	}
		    }
		    
		
		    
		        
		    
		    //SET FLASH
		    if (flashMode == FLASH_ON && hasFlash){
		    	flashButton.setBackgroundResource(R.drawable.camera_flash_selector);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				MainActivity.editor.putInt("camera_flashmode", FLASH_ON);
				MainActivity.editor.commit();

		    } else{
		    	flashButton.setBackgroundResource(R.drawable.camera_flash_disabled_selector);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				MainActivity.editor.putInt("camera_flashmode", FLASH_OFF);
				MainActivity.editor.commit();
		    }

		    
		    //SET FOCUS (-1 means no stored preference yet)
		    if (focusMode == FOCUS_REAL_TIME || (focusMode==-1 && supportFocusRealTime)){
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				MainActivity.editor.putInt("camera_focus", CameraPreview.FOCUS_REAL_TIME);
				MainActivity.editor.commit();
				
				focusButton.setBackgroundResource(R.drawable.camera_focus_circle_selector);
			} else if (focusMode == FOCUS_AUTO || (focusMode==-1 && supportFocusAuto)){
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				MainActivity.editor.putInt("camera_focus", CameraPreview.FOCUS_AUTO);
				MainActivity.editor.commit();
				focusButton.setBackgroundResource(R.drawable.camera_focus_selector);
			} else{
				MainActivity.editor.putInt("camera_focus", CameraPreview.FOCUS_DEFAULT);
				MainActivity.editor.commit();
				focusButton.setBackgroundResource(R.drawable.camera_focus_selector);
			}
		    
		    
			// None of the parameter changes above reach the camera until this single call.
			c.setParameters(params);
		
		
	}
	

	protected void onPause() {
		super.onPause();
		this.overridePendingTransition(0,R.anim.fade_out_anim);
		// The preview lets go of the camera before it is released, and mCamera is cleared so later
		// toggles find no stale camera.
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
	}
}
