/*
 * Connects the main screen's browse controls to the activity. The constructor finds the browse
 * view, overlay, share buttons and camera button in the activity's layout and attaches click
 * handlers. The notice button opens the address stored under "notice_destination" in preferences.
 * The Facebook, Twitter and mail buttons act on the card currently at the top of the browse stack,
 * and the camera button starts the camera. The remaining methods pass calls on to BrowseView.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.example.testoverlay.SharingManager;

import java.io.File;

import net.londatiga.android.QuickAction;

public class BrowseManager {

	BrowseView browse;
	RelativeLayout overlay;
	public boolean isAnimated = false;
	AnimLayout animLayout;
	MainActivity activity;
	
	Button notifButton ;
	
	View twitterButton;
	View faceBookButton;
	View mailButton;
	
	QuickAction quickAction;
	View shareButtons;
	
	View fakeBg;
	
	
	

	/**
	 * The activity's content view must already be set, because every view is looked up here by id
	 * and used later inside the listeners.
	 */
	@SuppressLint("NewApi")
	public BrowseManager(MainActivity activity) {
		this.activity = activity;
		animLayout = (AnimLayout) activity.findViewById(R.id.animLayout);
		browse = (BrowseView) activity.findViewById(R.id.browse_layout);
		overlay = (RelativeLayout) activity.findViewById(R.id.overlay);
		fakeBg = activity.findViewById(R.id.fakeBg);
		shareButtons = activity.findViewById(R.id.share_buttons);
		
		// notifButton is searched inside the overlay, not the whole layout.
		notifButton = (Button) overlay.findViewById(R.id.notifButton);
		notifButton.setTypeface(MainActivity.bandaRegular);
		
		twitterButton = shareButtons.findViewById(R.id.button_twitter);
		faceBookButton = shareButtons.findViewById(R.id.button_facebook);
		mailButton = shareButtons.findViewById(R.id.button_mail);
		
	
		
		notifButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = MainActivity.pref.getString("notice_destination","");
				Log.v("NOTICE","=>"+url);
				// Whatever string is stored is parsed as is and opened with ACTION_VIEW; no check
				// is made that an activity can handle it.
				Uri uri = Uri.parse(url); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
					
				activity.startActivity(intent);

			}

		});
		
		// One listener serves all three share buttons and tells them apart by comparing the
		// clicked view's identity.
		View.OnClickListener onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each share needs a card shown.
				if (browse.stack.child == null || browse.stack.child.currentCard == null)
					return;
				if (v == faceBookButton){
					// For Facebook and Twitter, a miniature of the card bitmap and the card path
					// go to SharingManager.showCard, with 0 or 1 as the first argument depending
					// on the button.
					Bitmap miniature = browse.generateMiniature(browse.stack.child.currentCard.bitmap);
					String uri = browse.stack.child.currentCard.path;
					SharingManager.showCard(0,uri,miniature);
					
				} else if (v == twitterButton){
					Bitmap miniature = browse.generateMiniature(browse.stack.child.currentCard.bitmap);	
					String uri = browse.stack.child.currentCard.path;
					SharingManager.showCard(1,uri,miniature);

				} else if (v == mailButton){
					// Mail sends the card file as an image/png ACTION_SEND stream through a
					// chooser, started from MainActivity.instance rather than the captured
					// activity.
					if (browse.stack.child.currentCard != null){
						String path = browse.stack.child.currentCard.path;
						Uri uri = Uri.fromFile(new File(path));
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						sendIntent.setType("image/png");
						MainActivity.instance.startActivity(Intent.createChooser(sendIntent, "Send email using"));
					}
				}

				
			}

		};

		twitterButton.setOnClickListener(onClick);
		faceBookButton.setOnClickListener(onClick);
		mailButton.setOnClickListener(onClick);
		
		View cameraButton = activity.findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.playSound(MainActivity.SOUND_CLICK);
				activity.startCamera();

			}
		});

	}

	public void endAnimRight() {
		
		Log.v("SHOW","ALL");
		// Called when an animation ends to make the browse view show all its cards again.
		browse.showAll();

	}

	public void addCard(String path, Bitmap bmp) {
		browse.addChild(path,bmp);

	}

	public void instantBackToTop() {
		browse.instantBackToTop();
	}
}
