/*
 * Hosts the card stack as a full-screen frame and turns touch gestures into card moves: drags move
 * the top card, flings throw it off screen, taps show or hide an overlay of buttons, and a double
 * tap returns to the top of the stack. Set-up waits for the first global layout, when the view
 * size is known; only then are the background drawn and the CardStack built, so stack is null
 * until that point. The overlay fades in and out through closeOverlay and showOverlay, which set
 * the shared isAnimated flag while a fade runs; a plain card's overlay closes itself after a delay
 * unless cancelled. The static CardAdapter.initMode flag switches many branches to the intro
 * behaviour.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.example.testoverlay.SharingManager;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BrowseView extends FrameLayout {

	/**
	 * Overlay kinds: TYPE_NOTIFICATION shortens the fades to 50 ms and shows the notification
	 * button instead of the share buttons.
	 */
	static final int TYPE_CARD = 0;
	static final int TYPE_NOTIFICATION = 1;

	/**
	 * Cast from the constructor's context, so this view can only be inflated inside MainActivity.
	 */
	MainActivity activity;

	/**
	 * True from the first layout until endBackToTopAnim's first delayed run, which uses it to fade
	 * out the placeholder background once.
	 */
	boolean init;
	/**
	 * Stays null until the first global layout, so every gesture handler and overlay method relies
	 * on layout having happened.
	 */
	CardStack stack;
	QuickAction quickAction;

	/**
	 * True while an overlay fade is running; taps are ignored and drags don't close the overlay
	 * during that time.
	 */
	public boolean isAnimated = false;

	/**
	 * Auto-close task posted by programClose. Keeping one instance lets cancelProgram remove it
	 * with removeCallbacks.
	 */
	Runnable programmation = new Runnable() {
		public void run() {
			closeOverlay(TYPE_CARD);
		}
	};

	boolean scroll = false;
	/**
	 * Receives events only from onTouchEvent, and only while this view is enabled.
	 */
	GestureDetector detector = new GestureDetector(getContext(),
			new GestureListener());
	Handler handler = new Handler();

	/**
	 * A card whose path contains this substring is treated as a notification card.
	 */
	static final String NOTIF_NAME = "notification";

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Drags are ignored while the next card is still animating, and on the first card in intro
		 * mode. Otherwise any running animLayout animation is stopped, the top card follows the
		 * finger, and a visible overlay is faded out.
		 */
		@SuppressLint("NewApi")
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.v("SCROLL INDEX", "=>" + stack.childIndex);

			Log.v("Init Mode", "=>" + CardAdapter.initMode);

			if (stack.nextChild != null && stack.nextChild.isAnimated) {
				Log.v("NEXTCHILD", "ANIMATED");
			} else if (stack.childIndex == 0 && CardAdapter.initMode) {
				Log.v("INITMODE", "LAST");
			} else {
				if (stack.child != null) {
					activity.browseManager.animLayout.stopAnimation();
					// GestureDetector reports distance as previous position minus current, so
					// negating it follows the finger: a move 10 px to the right gives distanceX
					// -10 and a translation of +10.
					stack.translateCurrent(-distanceX, -distanceY);
					if (!isAnimated && stack.menu.getVisibility() == View.VISIBLE) {
						// The type is taken from the path so that a notification overlay closes
						// with the 50 ms fade.
						int type = TYPE_CARD;
						if(stack.child.currentCard.path != null
								&& stack.child.currentCard.path.contains(NOTIF_NAME))
							type = TYPE_NOTIFICATION;
						closeOverlay(type);
					}
				}
			}
			return true;
		}

		/**
		 * Toggles the overlay. In intro mode this only happens on the card at index 0. Cards whose
		 * path contains "***" get no overlay from a tap.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (stack.childIndex == 0 || !CardAdapter.initMode) {
				if (!isAnimated) {
					if (stack.menu.getVisibility() == View.VISIBLE) {
						if (stack.child != null && stack.child.currentCard.path != null
								&& !stack.child.currentCard.path.contains("***"))
							closeOverlay(TYPE_CARD);
					} else if (stack.child != null && stack.child.currentCard.path != null
							&& !stack.child.currentCard.path.contains("***")){
						boolean notif = stack.child.currentCard.path.contains(NOTIF_NAME);
						if (notif)
							showOverlay(false, TYPE_NOTIFICATION);
						else
							showOverlay(false, TYPE_CARD);
					}
				} else 
					Log.v("Animated","Animated");
			}
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			// Outside intro mode the stack then returns to its first card.
			stack.printPrevious();
			if (!CardAdapter.initMode)
				backToTop();
			return true;
		}

		@Override
		@SuppressLint("NewApi")
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX,
				float vY) {
			// The reverse of the tap rule: in intro mode, flings work on every card except index
			// 0.
			if (stack.childIndex != 0 || !CardAdapter.initMode) {
				scroll = false;
				if (stack.child != null) {

					MainActivity.playSound(MainActivity.SOUND_PAPER);

					activity.browseManager.animLayout.scheduleStart(0);
					Log.v("ONFLING", "FLING " + stack.childIndex);
					Log.v("ONFLING", "SIZE " + stack.children.size());

					// Slow flings are boosted while keeping their direction. Each axis below 3500
					// gets the factor 3500/|v|, and the smaller factor scales both axes. For
					// vX=1000 and vY=500 the factors are 3.5 and 7, so 3.5 is used, giving 3500
					// and 1750. Any axis at or above 3500 forces a factor of 1.
					float SCALE = 3500f;

					float factorX = 1f;
					if (Math.abs(vX) < SCALE)
						factorX = SCALE / Math.abs(vX);

					float factorY = 1f;
					if (Math.abs(vY) < SCALE)
						factorY = SCALE / Math.abs(vY);

					float factor = Math.min(factorX, factorY);
					vX *= factor;
					vY *= factor;

					// The bounds extend two view widths and heights each way, so the card can fly
					// fully off screen.
					stack.startFlingCurrent((int) vX, (int) vY,
							-2 * getWidth(), 2 * getWidth(), -2 * getHeight(),
							2 * getHeight());
					Log.v("velovity", " => " + (int) vX + " " + (int) vY);
					Log.v("ADD IN", "PREVIOUS");

				}
			}
			return true;
		}
	}

	public BrowseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout editor preview skips the activity cast, file access and adapter set-up.
		if (!isInEditMode()) {

			this.activity = (MainActivity) context;

			// Moves the notification image from the hidden subfolder up to the SketchLens folder.
			// The boolean result of renameTo is ignored, so a missing source file does nothing.
			File oldPath = new File(
					Environment.getExternalStorageDirectory(),
					"SketchLens/.notifications/notification.png");
			File newPath = new File(
					Environment.getExternalStorageDirectory(),
					"SketchLens/notification.png");
			oldPath.renameTo(newPath);

			// first_use selects the intro deck. updateOrder sets it to false once the intro
			// reaches index 1.
			if (MainActivity.pref.getBoolean("first_use", true)) {
				CardAdapter.initFirst(activity);
			} else {
				CardAdapter.init(activity);
			}



			/* Bouton */
			quickAction = new QuickAction(activity);

			ActionItem nextItem = new ActionItem();
			nextItem.setTitle("New Sketch");
			nextItem.setIcon(activity.getApplicationContext().getResources()
					.getDrawable(R.drawable.icon_new));

			ActionItem facebook = new ActionItem();
			facebook.setTitle("Facebook");
			facebook.setIcon(activity.getApplicationContext().getResources()
					.getDrawable(R.drawable.icon_facebook));

			ActionItem twitter = new ActionItem();
			twitter.setTitle("Twitter");
			twitter.setIcon(activity.getApplicationContext().getResources()
					.getDrawable(R.drawable.icon_twitter));

			ActionItem email = new ActionItem();
			email.setTitle("Share");
			email.setIcon(activity.getApplicationContext().getResources()
					.getDrawable(R.drawable.icon_email));

			ActionItem delete = new ActionItem();
			delete.setTitle("Delete");
			delete.setIcon(activity.getApplicationContext().getResources()
					.getDrawable(R.drawable.icon_delete));

			Typeface tf = Typeface.createFromAsset(activity
					.getApplicationContext().getAssets(), "regular.ttf");
			quickAction.addActionItem(tf, nextItem, 0);
			quickAction.addActionItem(tf, facebook, 1);
			quickAction.addActionItem(tf, twitter, 1);
			quickAction.addActionItem(tf, email, 1);
			quickAction.addActionItem(tf, delete, 2);

			// Fin Bouton

			quickAction
			.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(QuickAction source, int pos,
						int actionId) {

					if (pos == 0) {
						activity.startCamera();
					} else if (pos == 1) {
						// Facebook and Twitter differ only in the first argument to showCard; both
						// pass a square thumbnail cut from the card's bitmap.
						Bitmap bitmap = generateMiniature(stack.child.currentCard.bitmap);
						String path = stack.child.currentCard.path;
						SharingManager.showCard(0,
								path,
								bitmap);
					} else if (pos == 2) {
						Bitmap bitmap = generateMiniature(stack.child.currentCard.bitmap);
						String path = stack.child.currentCard.path;
						SharingManager.showCard(1, path,
								bitmap);
					}
					else if (pos == 3){
						// Gestion Email

						if (stack.child.currentCard != null){

							String path = stack.child.currentCard.path;

							// Hands the card's file to any app that accepts an image/png stream,
							// through a chooser.
							Uri uri = Uri.fromFile(new File(path));

							Intent emailIntent = new Intent(
									Intent.ACTION_SEND);
							emailIntent.putExtra(Intent.EXTRA_STREAM,
									uri);
							emailIntent.setType("image/png");

							MainActivity.instance.startActivity(Intent.createChooser(emailIntent,
									"Send email using"));

						}

					} else if (pos == 4) {
						String path = stack.child.currentCard.path;
						deleteCard(path);
					}

				}
			});

			ViewTreeObserver vto = getViewTreeObserver();
			// Runs on the first layout pass, when getWidth and getHeight are no longer zero. It
			// removes itself at the end, so the set-up happens once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					int width = getWidth();
					int height = getHeight();

					Dimension.getOptimalDimension(width, height);

					Bitmap bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);

					Bitmap bg = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.metal);
					Bitmap paperBg = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.bg);

					Paint p = new Paint();

					// The metal background is stretched on each axis to fill the view. The paper
					// is scaled evenly by the smaller factor and centred vertically. For a
					// 1080x1920 view and 540x800 images, scaleX is 2, scaleY is 2.4 and finalScale
					// is 2. The paper then fills 1600 px, diff is 320, and margin is 80 in
					// scaled-canvas units.
					float scaleX = width * 1f / (bg.getWidth() * 1f);
					float scaleY = height * 1f / (bg.getHeight() * 1f);

					canvas.save();
					canvas.scale(scaleX, scaleY);
					canvas.drawBitmap(bg, 0, 0, p);
					canvas.restore();

					float finalScale = Math.min(scaleX, scaleY);

					float diff = (height * 1f - paperBg.getHeight() * finalScale);

					int margin = (int)(0.5*diff/finalScale);

					canvas.save();
					canvas.scale(finalScale, finalScale);
					canvas.drawBitmap(paperBg, 0, margin, p);
					canvas.restore();

					// Only the composed bitmap is kept, so the two decoded sources are released
					// straight away.
					bg.recycle();
					paperBg.recycle();

					setBackgroundDrawable(new BitmapDrawable(bitmap));

					addMargin(margin);

					// The stack is created after the background and size are set; its menu
					// supplies the buttons wired below.
					stack = new CardStack(activity, BrowseView.this);

					View tmp = stack.menu
							.findViewById(R.id.dropMenu);
					tmp.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Cancels the pending auto-close so the overlay stays up while the
							// popup is open.
							cancelProgram();
							showQuickAction(v);

						}

					});

					tmp = stack.menu
							.findViewById(R.id.menuButton);
					tmp.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Inside this listener isEnabled and setEnabled refer to BrowseView.
							// Disabling makes onTouchEvent treat the next finger-up as a return
							// from the menu. Pressing again while disabled only re-enables.
							if (isEnabled()) {
								MainActivity.playSound(MainActivity.SOUND_CLICK);
								hideBehind();
								closeOverlay(TYPE_CARD);
								activity.backToMenu();
								setEnabled(false);
							} else {
								setEnabled(true);
							}

						}
					});

					init = true;
					// Runs with init true, so endBackToTopAnim also performs the one-time
					// background fade.
					backToTop();

					getViewTreeObserver()
					.removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Moves the top buttons down and the bottom buttons up by the paper margin. The values are
	 * added to the existing margins, so each call shifts the buttons again. All six views must use
	 * RelativeLayout params, or the cast throws.
	 */
	protected void addMargin(int margin) {
		View v = findViewById(R.id.menuButton);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)v.getLayoutParams();
		param.topMargin += margin;
		v.setLayoutParams(param);
		v = findViewById(R.id.dropMenu);
		param = (RelativeLayout.LayoutParams)v.getLayoutParams();
		param.topMargin += margin;
		v.setLayoutParams(param);
		
		v = findViewById(R.id.hint_menu);
		param = (RelativeLayout.LayoutParams)v.getLayoutParams();
		param.topMargin += margin;
		v.setLayoutParams(param);

		
		v = findViewById(R.id.cameraButton);
		param = (RelativeLayout.LayoutParams)v.getLayoutParams();
		param.bottomMargin += margin;
		v.setLayoutParams(param);
		
		v = findViewById(R.id.hint_start);
		param = (RelativeLayout.LayoutParams)v.getLayoutParams();
		param.bottomMargin += margin;
		v.setLayoutParams(param);
		
		v = findViewById(R.id.notifButton);
		param = (RelativeLayout.LayoutParams)v.getLayoutParams();
		param.bottomMargin += margin;
		v.setLayoutParams(param);
		
	}

	protected Bitmap generateMiniature(Bitmap bitmap) {
		int size = Math.min((int)(bitmap.getWidth() * 0.8), bitmap.getHeight());
		int x = (bitmap.getWidth() - size)/2;
		int y = (bitmap.getHeight() - size)/2;
		// This takes a square crop of 80% of the width, or of the whole height where that is less,
		// centred on both axes. For example, 500x700 gives size 400 at (50,150), and 500x300 gives
		// size 300 at (100,0).
		return Bitmap.createBitmap(bitmap, x, y, size, size);
	}

	public void cancelProgram() {
		// Removes only the pending auto-close; an overlay already fading is not affected.
		handler.removeCallbacks(programmation);
	}
	public void programClose() {
		// No auto-close in intro mode or for notification cards. Any earlier pending close is
		// removed first, so at most one is queued, firing 2.5 s after the latest call.
		if (!CardAdapter.initMode) {
			if (stack.child == null || stack.child.currentCard.path == null
					|| !stack.child.currentCard.path.contains(NOTIF_NAME))
			{
				cancelProgram();
				handler.postDelayed(programmation, 2500);
			}
		}
	}

	/**
	 * Fades the overlay out. When the fade ends, the overlay and the camera button are hidden. Any
	 * pending auto-close is dropped first so it cannot fire a second fade.
	 */
	public void closeOverlay(final int type) {
		cancelProgram();
		Animation animation = AnimationUtils.loadAnimation(activity,
				R.anim.fast_fade_out_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				View cameraButton = activity.findViewById(R.id.cameraButton);
				cameraButton.setVisibility(View.INVISIBLE);
				activity.browseManager.overlay.setVisibility(View.INVISIBLE);
				isAnimated = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				isAnimated = true;
			}

		});
		if (type == TYPE_NOTIFICATION)
			animation.setDuration(50);
		activity.browseManager.overlay.startAnimation(animation);
	}

	public void showOverlay(boolean shareButtons, final int type) {
		// Does nothing when there is no current card.
		if (stack.child != null) {
			final boolean isCover;
			if(stack.child != null && stack.child.currentCard.path != null
					&& stack.child.currentCard.path.contains("***"))
				isCover = true;
			else
				isCover = false;
			// The notification button shows only for notification overlays; share buttons show
			// only when asked for and the overlay is not a notification.
			View v = activity.findViewById(R.id.notifButton);
			if (type == TYPE_NOTIFICATION)
				v.setVisibility(View.VISIBLE);
			else if (shareButtons) {
				v.setVisibility(View.INVISIBLE);
				// Records that share buttons have been shown once.
				if (MainActivity.pref.getBoolean("first_share", true)) {
					MainActivity.editor.putBoolean("first_share", false);
					MainActivity.editor.commit();
				}
				activity.browseManager.shareButtons.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
				activity.browseManager.shareButtons.setVisibility(View.INVISIBLE);
			}

			// The intro shows the camera button and the hints and hides the drop menu. Outside the
			// intro, the camera button shows only on a cover card.
			if (CardAdapter.initMode) {
				activity.findViewById(R.id.cameraButton).setVisibility(
						View.VISIBLE);
				
				activity.findViewById(R.id.dropMenu).setVisibility(
						View.INVISIBLE);
				activity.findViewById(R.id.hint_menu).setVisibility(
						View.VISIBLE);

				activity.findViewById(R.id.hint_start).setVisibility(
						View.VISIBLE);
			} else {
				v = activity.findViewById(R.id.cameraButton);
				if (isCover)
					v.setVisibility(View.VISIBLE);
				else 
					v.setVisibility(View.INVISIBLE);

				activity.findViewById(R.id.hint_menu).setVisibility(
						View.INVISIBLE);

				activity.findViewById(R.id.hint_start).setVisibility(
						View.INVISIBLE);
				
				View v2 = activity.findViewById(R.id.menuButton);
				View v3 = activity.findViewById(R.id.dropMenu);
				if (type == TYPE_NOTIFICATION) { // Notification
					v2.setVisibility(View.INVISIBLE);
					v3.setVisibility(View.VISIBLE);
					v2.setVisibility(View.VISIBLE);
				} else { // Photo
					// Cover cards get no drop menu, so share and delete cannot reach them.
					if (isCover)
						v3.setVisibility(View.INVISIBLE);
					else
						v3.setVisibility(View.VISIBLE);
					v2.setVisibility(View.VISIBLE);
				}
			}

			Animation animation = AnimationUtils.loadAnimation(activity,
					R.anim.fast_fade_in_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Only a plain, non-cover card overlay without share buttons schedules the
					// auto-close.
					if (!shareButtons && type != TYPE_NOTIFICATION && !isCover)
						programClose();
					activity.browseManager.overlay.setVisibility(View.VISIBLE);
					isAnimated = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimated = true;

				}

			});
			// Raises the overlay above the card views that bringChildToBack reorders.
			activity.browseManager.overlay.bringToFront();
			if (type == TYPE_NOTIFICATION)
				animation.setDuration(50);
			activity.browseManager.overlay.startAnimation(animation);
		}
	}

	public void showQuickAction(View v) {
		quickAction.show(v);
	}

	public void hideQuickAction() {
		quickAction.dismiss();
	}

	private void hideBehind() {
		// Outside the intro, child views from index 2 up to the stack's size are set to GONE;
		// stack.showAll is expected to undo this.
		if (!CardAdapter.initMode)
			for (int i = 2; i < stack.children.size(); i++)
				getChildAt(i).setVisibility(GONE);
	}

	/**
	 * Undoes the menu state: the cards are shown again, touches re-enabled and the card overlay
	 * restored.
	 */
	public void showAll() {
		stack.showAll();
		setEnabled(true);
		showOverlay(false,TYPE_CARD);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.v("BrowsingView", "layout");
	}

	/**
	 * Never takes touches from the children; this view only sees events that they leave unhandled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled after the menu button, the first finger-up returns to the centre screen
		// and re-enables the view. That up event is reported unhandled. Every other event is
		// consumed so the gesture stream continues.
		if (isEnabled())
			detector.onTouchEvent(event);
		else {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				activity.showCenterScreen();
				setEnabled(true);
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves child to the bottom of the BrowseItem views and keeps the others in their order.
	 * bringToFront appends a view to the top of the drawing order. child goes first, and the
	 * others are then raised from the lowest up. With A,B,C (C on top) and child B, the order
	 * becomes A,C,B, then B,A,C. Only views of exactly BrowseItem class are moved, and each must
	 * carry an Integer tag. The menu is raised last so it stays on top.
	 */
	public synchronized void bringChildToBack(BrowseItem child) {
		child.bringToFront();
		Vector<BrowseItem> children = new Vector<BrowseItem>();

		for (int i = getChildCount() - 1; i >= 0; i--) {
			View v = getChildAt(i);
			if (v.getClass().equals(BrowseItem.class)) {
				BrowseItem item = (BrowseItem) v;
				children.addElement(item);
			}
		}

		for (int i = children.size() - 1; i >= 0; i--) {
			BrowseItem c = children.elementAt(i);
			if (c != child) {
				c.bringToFront();
				int tag = (Integer) (c.getTag());
				Log.v("BRINGTOFRONT", "=>" + tag);
			} else
				Log.v("BRINGTOFRONT", "SAME");

		}
		stack.menu.bringToFront();
	}

	public void backToTop() {
		// Stops any running animLayout animation before the stack moves.
		activity.browseManager.animLayout.stopAnimation();
		stack.backToTop(init);
	}

	@SuppressLint("NewApi")
	public void updateOrder(BrowseItem current) {

		int index = (Integer) current.getTag();
		// Reaching index 1 of the intro shows the overlay and marks first use as done.
		if (CardAdapter.initMode && index == 1) {
			showOverlay(false, TYPE_CARD);

			MainActivity.editor.putBoolean("first_use", false);
			MainActivity.editor.commit();
		}

		if(stack.child != null && stack.child.currentCard.path != null
				&& stack.child.currentCard.path.contains(NOTIF_NAME))
			showOverlay(false,TYPE_NOTIFICATION);

		Log.v("UPDATE", "order " + index);
		// Outside the intro the item is refilled in the background. CardAdapter.getCard runs off
		// the UI thread, and the result is applied on the UI thread. A null card marks the item
		// finished instead of resetting its position. The reorder and invalidate run at once,
		// before the new bitmap arrives.
		if (!CardAdapter.initMode) {
			final BrowseItem item = current;
			Thread t = new Thread(new Runnable() {

				public void run() {
					final CardAdapter.CardPicture c = CardAdapter
							.getCard(activity);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!stack.isLimited())
								item.modifyBitmap(c);
							if (c != null) {
								Log.v("RESET", "CARD POSITION");
								item.setTranslationX(0);
								item.setTranslationY(0);
								item.isAnimated = false;
							} else {
								item.finished = true;
								item.isAnimated = false;
							}
						}
					});

				}
			});

			t.start();

			if (!stack.isLimited())
				bringChildToBack(item);

			invalidate();
		}
	}

	public void endBackToTopAnim() {
		Log.v("RESET", "CHILD");
		// The stack is reset now; cards are restored 50 ms later on the UI thread.
		stack.reset();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				stack.restoreCards();

				if (!CardAdapter.initMode)
					showOverlay(false,TYPE_CARD);

				if (init) {
					// Happens only on the pass that follows the first layout.
					transitionBackground();

					if(!CardAdapter.initMode || CardAdapter.avoidIntro)
						showOverlay(false,TYPE_CARD);

					init = false;
				}

			}
		}, 50);
	}

	protected void transitionBackground() {
		// Fades the placeholder background over 300 ms. Setting it INVISIBLE at the end keeps it
		// hidden once the animation no longer applies.
		Animation animation = AnimationUtils.loadAnimation(activity,
				R.anim.fast_fade_out_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				activity.browseManager.fakeBg.setVisibility(View.INVISIBLE);
			}
		});
		animation.setDuration(300);
		activity.browseManager.fakeBg.startAnimation(animation);
	}

	public void disableCamera() {
		activity.findViewById(R.id.cameraButton).setVisibility(View.INVISIBLE);
	}

	public void addChild(String path, Bitmap bitmap) {
		stack.addCard(path,bitmap);
	}

	@SuppressLint("NewApi")
	protected void deleteCard(String path) {
		// The file is deleted before the count is read; CardAdapter drops the path later in both
		// branches.
		String currentPath = stack.child.currentCard.path;
		File f = new File(currentPath);
		if (f.exists()) {
			f.delete();
		}

		int cardCount = CardAdapter.getCount();

		// With four cards or fewer the item is removed and parked in unused instead of being
		// refilled. childIndex moves down one with wrap-around, and nextChild becomes the item
		// below it. With childIndex 0 and three items left, childIndex becomes 2 and the next
		// index 1. A cover card is never used as nextChild.
		if (cardCount <= 4) {
			stack.children.remove(stack.child);
			stack.child.setVisibility(View.INVISIBLE);
			stack.unused.add(stack.child);
			
			CardAdapter.deleteCard(currentPath);
			
			stack.child = stack.nextChild;
			stack.nextChild = null;
			
			int refIndex = stack.childIndex;
			stack.childIndex--;
			if (stack.childIndex < 0)
				stack.childIndex = stack.children.size() - 1;

			int nextIndex = stack.childIndex - 1;
			if (nextIndex < 0)
				nextIndex = stack.children.size() - 1;

			stack.nextChild = stack.children.elementAt(nextIndex);
			if (stack.nextChild != null
					&& stack.nextChild.currentCard != null
					&& stack.nextChild.currentCard.path != null
					&& stack.nextChild.currentCard.path
					.contains("***"))
				stack.nextChild = null;

			// Each item's old card is dropped and its tag ends equal to its position in
			// stack.children.
			Iterator<BrowseItem> iterator = stack.children.iterator();
			while (iterator.hasNext()) {
				BrowseItem item = iterator.next();
				item.oldCard = null;
				int position = (Integer) item.getTag();
				if (position > refIndex) {
					item.setTag(position - 1);
					Log.v("Test TAG", "" + (position - 1));
				} else
					Log.v("Test TAG", "" + position);

				int index = stack.children.indexOf(item);
				item.setTag(index);
				Log.v("Test INDEX", "" + index);
			}
		
		} else {
			// With more cards, the card is slid almost its full height down and becomes the only
			// previous card. updateOrder refills it from the adapter, and the next card is
			// selected.
			stack.child
			.setTranslationY(stack.child.getHeight() - 10);
			stack.previous.clear();

			stack.previous.add(stack.child);
			updateOrder(stack.child);
			
			stack.selectNext();

			CardAdapter.deleteCard(currentPath);
		}
		
		closeOverlay(TYPE_CARD);
	}

	public void instantBackToTop() {
		stack.instantBackToTop();
	}

}
