/*
 * Draws the ad director's current advertisement as an Android view: the ad image, the microphone
 * image and, when allowed, a close button, or a failure message if the image cannot load. It hides
 * itself for audio-only ads. Touches pass through a GestureDetector into onDown and onFling, which
 * post close, tap and swipe events to the notification center. Observers for ad-end and
 * close-drawing events are registered on the first draw after the notification center exists. The
 * close button position found while drawing is kept in fields and reused by the touch hit tests.
 */
package vallelin.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import vallelin.sdk.callbacks.INotificationCallback;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.playback.PlayStrategyManagerImpl;
import vallelin.sdk.util.Logger;
import vallelin.sdk.view.AdImageImpl;
import vallelin.sdk.view.CloseImageImpl;
import vallelin.sdk.view.MicImageImpl;

public class AdView extends View implements GestureDetector.OnGestureListener{
	
	XappViewManager viewManager;
	private static final String TAG = AdView.class.getName();

	private int failureTextSize;
	private Paint textPaint;
	
	/**
	 * xClose and yClose are set only by drawClose, so the close hit test uses the position from
	 * the latest draw; before any close button is drawn they are 0.
	 */
	private int x, y, xClose, yClose, closeSize, closeSpace;
	
	/**
	 * Last adjusted volume from the microphone callback, truncated to an int and read through
	 * getAdjVol.
	 */
	private int adjVol;
	
	private CloseImageImpl closeImageManager;
	private AdImageImpl adImageManager;
	private Handler handler;
	private GestureDetector gDetector;
	private boolean setBackground = false;
	
	private MicImageImpl micImageManager;

	private MediaController mediaController;

	private Advertisement advertisement;
	
	private boolean init = false;
	/**
	 * Set once the observers are added in onDraw, so each view registers them only once.
	 */
	private boolean observers = false;
	
	public AdView(Context context){
		super(context);
        initialize();
	}
	
	public AdView(Context context, AttributeSet set){
		super(context, set);
        initialize();
	}
	
	/**
	 * Runs only the first time; later calls do nothing. The view starts invisible until onDraw
	 * finds a non-audio ad. The close button is 30 dp, and its margin and the failure text are 15
	 * dp each, converted to pixels: at density 1.5 that gives 45, 22 and 22 px, since the casts
	 * truncate 22.5.
	 */
	public void initialize() {
		if(!init) {
			this.viewManager = XappAds.getInstance().getXappViewManager();
            Logger.i(TAG, "InitializingAdView");
			init = true;
			this.setVisibility(View.INVISIBLE);
			handler = new Handler();
			closeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());
			closeSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
			failureTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
			gDetector = new GestureDetector(XappAds.getInstance().getApplicationContext(), this);
            Logger.d(TAG, "AdView init done.");
			textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(failureTextSize);
			adImageManager = new AdImageImpl();
			micImageManager = new MicImageImpl();
		}
	}
	
	public boolean isInit() {
		return this.init;
	}
	
	private void addObservers() {
		// One callback serves all four event types; handleEvent acts only on AD_ENDED and
		// DrawClose, so the other two types have no effect there.
		INotificationCallback callback = new INotificationCallback() {
            @Override
            public void onNotification(String eventType, Object payload) {
                handleEvent((Event) payload);
            }
		};

		XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AD_ENDED, callback);
		XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AD_MORE_INFO_STARTED, callback);
		XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.SPEECH_ENDED, callback);
		XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.DrawClose, callback);
	}
	
	/**
	 * Registers a volume callback with the view manager unless the microphone is disabled, then
	 * binds both image helpers to the ad and this view.
	 */
	public void setupAd(Advertisement ad) {
		if(!viewManager.isDisableMicrophone()){
			XappAds.getInstance().getXappViewManager().setVolumeLevelCallback(new AdViewVolumeLevelCallback());
		}
		this.adImageManager.init(ad, this);
		this.micImageManager.init(ad, this);
		advertisement=ad;
		
	}
    @Override
	protected void onDraw(Canvas c) {
		// Until the notification center exists, nothing is registered or drawn.
		if (XappAds.getInstance().getNotificationCenter() != null) {
			if (!this.observers) {
				addObservers();
				observers = true;
			}
			
			// Reads the current ad on every draw, replacing whatever setupAd or clearAdView left
			// in this field.
			advertisement = XappAds.getInstance().getAdDirector().currentAd();
			
			if(advertisement==null)
                Logger.i(AdView.class.getName(), "Advertisement has not been set");
			else if (advertisement.getAdDisplayType() == AdDisplayType.AUDIO_ONLY) {
				this.setVisibility(View.GONE);
			}
			else {
				this.setVisibility(View.VISIBLE);
				
				// The image helpers are set up here lazily, only when the image is not ready yet
				// but its bitmap can be loaded.
				if (!adImageManager.readyToDraw()) {
					if (this.adImageManager.canLoadImageBitmap()) {
						Logger.d(TAG, "Ad image not set, yet: readyToDraw: "
								+ this.adImageManager.readyToDraw()
								+ "canLoadIMage: "
								+ this.adImageManager.canLoadImageBitmap());
						this.setupAd(advertisement);
					}
				}
				
				// When the bitmap cannot be loaded, only a white failure message is drawn at the
				// left edge, with its baseline one text size below the top.
				if (!adImageManager.canLoadImageBitmap()) {
					c.drawText("Failed to Load Image for Advertisement.", 0,
							this.failureTextSize, this.textPaint);
				} else {
					// The image helper's half width and half height are passed as the drawing
					// position to both image helpers.
					x = adImageManager.halfWidth;
					y = adImageManager.halfHeight;

					this.adImageManager.onDraw(c, this, x, y);
						
				
						this.micImageManager.onDraw(c, this, x, y);

						if (XappAds.getInstance().getXappViewManager().shouldDrawCloseNow()
								&& !XappAds.getInstance().getXappViewManager().isDisableClose()){
							drawClose(c);
						}
					// Each successful draw posts the mic runnable again after getRedrawDelay()
					// milliseconds. Redraws keep repeating for as long as the ad draws.
					handler.postDelayed(micImageManager.getMicImageRunnable(this),
							micImageManager.getRedrawDelay());
					}
				}
				}
	}
	
	/**
	 * Stores the position it draws at in xClose and yClose, which the touch checks rely on.
	 */
	private void drawClose(Canvas c) {
		xClose = getXClose();
		yClose = getYClose();
		c.drawBitmap(XappAds.getInstance().getDefaultResourceService().getCloseImg(), null,
				new Rect(xClose, yClose, xClose + closeSize, yClose
						+ closeSize), null);
		}
	
	/**
	 * Puts the button's right edge one margin in from the view's right edge; a 600 px view with a
	 * 45 px button and a 22 px margin gives 533.
	 */
	private int getXClose() {
		return getWidth() - closeSize - closeSpace;
	}
	
	/**
	 * For interstitials the button sits one margin below the top of a vertically centred image,
	 * but never above the margin. View height 800 and image height 400 give 400 - 200 + 22 = 222.
	 * After an out-of-memory scaling failure, or for other display types, it is just the margin.
	 */
	private int getYClose() {
		int ret = 0;
		if (adImageManager.scalingCausedOOM()) {
			ret = closeSpace;
		} else {
			if (advertisement.getAdDisplayType() == AdDisplayType.INTERSTITIAL) {
				ret = (getHeight() / 2) - (adImageManager.getAdImg().getHeight() / 2)
						+ closeSpace;
			} else {
				ret = closeSpace;
			}

			if (ret < closeSpace) {
				ret = closeSpace;
			}
		}

		return ret;
	}
	
	/**
	 * A touch counts only inside the hit area and while the close button is both enabled and due
	 * to be drawn.
	 */
	private boolean closeButtonWasTouched(float x, float y) {
		return (touchInXRangeOfClose(x, y) && touchInYRangeOfClose(x, y)) && !viewManager.isDisableClose()
				&& viewManager.shouldDrawCloseNow();
	}

	/**
	 * The horizontal hit area is widened by the margin on each side, while the vertical one below
	 * is exactly the button's height.
	 */
	private boolean touchInXRangeOfClose(float x, float y) {
		return (x >= xClose - closeSpace) && (x <= xClose + closeSize + closeSpace);
	}

	private boolean touchInYRangeOfClose(float x, float y) {
		return (y >= yClose) && (y <= yClose + closeSize);
	}
	
	/**
	 * Checks for a close tap first, then for a tap on the ad. Returning true lets GestureDetector
	 * go on to report flings for this gesture. On API levels above ICE_CREAM_SANDWICH every touch
	 * also fires the view's click listener.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		if(closeButtonWasTouched(x, y)){
			XappAds.getInstance().getNotificationCenter().postNotification(
                    new Event(EventType.AdViewCancelTapped, advertisement));
			invalidate();
		}else if (adViewTapIsAcceptable(x, y)) {
            if (advertisement == null)
                return false;

            // Taps are ignored while the view is GONE, as it is for audio-only ads or after
            // clearAdView.
            if (this.getVisibility() == View.GONE) {
                return false;
			}

			// Runs for every accepted tap, even when the ad has no GOTO action or target URL, and
			// before the tap is posted, so the ad's result already holds it when the ad ends.
			doBuggyHackReportingBecauseIosIsDumb();

			// only count the tap when the ad has somewhere to go
			if (advertisement.getActionForActionType(ActionType.GOTO) != null
					|| advertisement.getTargetURL() != null) {
				// Set the specific cancellation details for this cancellation
				XappAds.getInstance().getAdDirector()
						.getAdDirectorContext().getCurrentAdResult().setCancellationDetails("click location: (" + x + ", " + y + ")");

				XappAds.getInstance().getNotificationCenter().postNotification(
                        new Event(EventType.AdViewTapped, advertisement));
            }
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.callOnClick();
		return true;
	}

	/**
	 * Marks the action as uttered in the diagnostics and the current ad
	 * result as touch clicked, so that reporting matches iOS.
	 */
	void doBuggyHackReportingBecauseIosIsDumb(){
		XappAds.getInstance().getAdDirector()
			.getAdDirectorContext().getDiagnostics().setActionUttered(true);

		// Touch clicked actually means, "did something to the ad view"
		XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult()
				.setTouchClicked(true);
	}
	
	/**
	 * A tap counts only inside the image area, the view minus the empty space the image helper
	 * reports on each side; width 600 with 50 px of empty space accepts x from 50 to 550.
	 */
	private boolean adViewTapIsAcceptable(float x, float y) {
		return !closeButtonWasTouched(x, y) && adViewXTapAcceptable(x) && adViewYTapAcceptable(y);
	}

	private boolean adViewXTapAcceptable(float x) {
		return (x >= adImageManager.getAdImageWidthEmptySpace()) && (x <= getWidth() - adImageManager.getAdImageWidthEmptySpace());
	}
	
	private boolean adViewYTapAcceptable(float y) {
		return (y >= adImageManager.getAdImageHeightEmptySpace()) && (y <= getHeight() - adImageManager.getAdImageHeightEmptySpace());
	}

	/**
	 * Every touch goes to the gesture detector, which calls back onDown and onFling here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		Logger.d(TAG, "onTouchEvent: " + event);
		return gDetector.onTouchEvent(event);
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {return false;}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {return false;}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only a leftward fling, with negative x velocity, on a visible view posts AdViewSwiped;
		// the method always returns false.
		if (velocityX < 0) {
			if(this.getVisibility() == View.VISIBLE){
				XappAds.getInstance().getNotificationCenter().postNotification(
						new Event(EventType.AdViewSwiped, advertisement));
			}
		}
		return false;
	}

	public void handleEvent(final Event event) {
		// The work is posted to the thread manager's main handler, so the view changes run there
		// and not on the thread that posted the event.
		XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable(){
			@Override
			public void run() {
				if (event.getEventType() == EventType.AD_ENDED) {
					// The ad that ended comes from the AdResult payload, else this view's ad, else
					// the director's current ad. A view clears itself only for the ad it shows.
					Advertisement ad = advertisement;
					
					if(event.getPayload() instanceof AdResult){
						ad = ((AdResult)event.getPayload()).getAdvertisement();
					}else if(ad == null){
						ad = XappAds.getInstance().getAdDirector().currentAd();
					}
					if(ad != null && ad.getAdView() == AdView.this){
						clearAdView(ad);
					}
				} else if(event.getEventType() == EventType.DrawClose){
					invalidate();
				}
			}
		});
	}

	public boolean isClose(){
		return XappAds.getInstance().getXappViewManager().shouldDrawCloseNow();
	}

	public void setSetBackground(boolean setBackground) {
		this.setBackground = setBackground;
	}

	private MediaController getMediaController(){
		return this.mediaController;
	}
	
	/**
	 * Releases both image helpers and hides a showing media controller. When the view manager
	 * hides views, it restores the parent's children from the saved visibility array, child i
	 * taking entry i.
	 */
	public void clearAdView(Advertisement ad) {

		Logger.d(TAG, "clearAdView: " + ad + " adDisplayType: " + ad.getAdDisplayType());
		
		this.adImageManager.cleanUp();
		this.micImageManager.cleanUp();

		if (this.mediaController != null) {
			if(this.mediaController.isShowing()){
				this.mediaController.hide();
			}
		}
		
		if(this.viewManager.isHideViews()){
			int[] visibility = viewManager.getVisibility();
			ViewGroup vg = (ViewGroup)this.getParent();
			for(int i = 0; i < viewManager.getVisibility().length; i++){
				vg.getChildAt(i).setVisibility(visibility[i]);
			}
		}

		// Interstitials change the layout size, so it is set back to the view manager's stored
		// width and height.
		if(ad.getAdDisplayType() == AdDisplayType.INTERSTITIAL){
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.height = viewManager.getViewHeight();
			layoutParams.width = viewManager.getViewWidth();
			this.setLayoutParams(layoutParams);
		}

            // Only when setBackground is set. Root-view mode gives the root the saved colour;
            // parent-view mode gives the parent the saved colour and makes the root transparent;
            // any other mode makes the root transparent.
            if (setBackground) {
                if (viewManager.getBackgroundType() == PlayStrategyManagerImpl.rootViewColorDrawable) {
                    // Set the appropriate background color after the ad
                    this.getRootView().setBackgroundColor(viewManager.getBackground());
                } else if (viewManager.getBackgroundType() == PlayStrategyManagerImpl.parentViewColorDrawable) {
                    ((ViewGroup) this.getParent()).setBackgroundColor(viewManager.getBackground());
                    this.getRootView().setBackgroundColor(Color.TRANSPARENT);
                } else {
                    this.getRootView().setBackgroundColor(Color.TRANSPARENT);
                }
            }
		// Drops the ad and hides the view; the next onDraw reads the current ad again and can show
		// the view again.
		advertisement = null;
		this.setVisibility(View.GONE);
		this.invalidate();
	}
	
	/**
	 * Each microphone level change stores the adjusted volume and redraws; start and end only
	 * redraw.
	 */
	public class AdViewVolumeLevelCallback implements VolumeLevelCallback {

		@Override
		public void onRmsChanged(float rmsdB, float adjustedVol) {
			adjVol = (int)adjustedVol;
			invalidate();
		}
		
		@Override
		public void start(){
			invalidate();
		}
		
		@Override
		public void end(){
			invalidate();
		}
	}

	public int getAudioSessionId() {
		return 0;
	}

	public int getAdjVol() {
		return adjVol;
	}

	public float getCloseSpace() {
		return this.closeSpace;
	}
	
}
