package vallelin.sdk.state;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Event;

/**
 * The purpose of this state is to teardown the xapp ad.
 *
 */
public class UnloadingState extends AbstractState {

	private static final String TAG = UnloadingState.class.getName();

	private boolean paused = false;

    /**
     * constructor to build an UnloadngState instance.
     * @param adDirectorContext context the director is operating in.
     */
    public UnloadingState(AdDirectorContext adDirectorContext) {
        super(StateType.Unloading, adDirectorContext);
    }

    /**
     * Unloading passes straight through to Reset in both branches. Test mode skips releasing audio
     * focus, stopping the busy cue and posting the ad response.
     */
    @Override
    public void setupState() {
        if (XappAds.getInstance().getXappStateManager().isUnitTest()) {
            XappAds.getInstance().getAdDirector().changeState(StateType.Reset);
        } else {
            XappAds.getInstance().getAudioManager().abandonAudioFocus(XappAds.getInstance().getAdDirector().getAudioFocusChangeListener());
            busyCueStop();
            // The ad response is posted only for ads that did not fail.
            if (!adDirectorContext.adFailed) {
                postAdResponse();
            }
            XappAds.getInstance().getAdDirector().changeState(StateType.Reset);
        }
    }

	@Override
	public void tearDownState() { }

	@Override
	public boolean isPaused() {
		return paused;
	}

	@Override
	public boolean isAdPlaying() {
		// Always reports playing while unloading.
		return true;
	}

	/**
	 * no-op in unloading state.
	 */
	@Override
	public void handleEvent(Event event) { }
}
