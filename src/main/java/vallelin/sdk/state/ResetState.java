package vallelin.sdk.state;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;

/**
 * ResetState prepares XappAds to handle future advertisements:
 * it restores the saved audio manager mode, posts the end of the current ad
 * and clears out data from the previous ad.
 *
 */
public class ResetState extends AbstractState{

    private boolean paused = false;
    private String TAG     = ResetState.class.getName();
    
    public ResetState(AdDirectorContext adDirectorContext){
        super(StateType.Reset, adDirectorContext);
    }


    @Override
    public void setupState(){
    	
        // -99 means no audio mode was saved
        if(XappAds.getInstance().getXappStateManager().getAudioMode() != -99)
        {
        	// Restores the mode PromptState saved during its setup.
        	XappAds.getInstance().getAudioManager().setMode(XappAds.getInstance().getXappStateManager().getAudioMode());
        }
        // Skipped when there is no current ad, or when adFailed is set because the failure path
        // already posted AD_ENDED.
        if(adDirectorContext.getCurrentAd() != null && !adDirectorContext.adFailed){
            XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.AD_ENDED, adDirectorContext.getCurrentAdResult()));
        }
        // Reset runs after posting so the event still carries the last ad result.
        adDirectorContext.reset();
    }
    
    @Override
    public void tearDownState()
    {
		if(XappAds.getInstance().getAdDirector() == null){
			return;
		}
		if(adDirectorContext.getDiagnostics() == null){
			return;
		}
        
        XappAds.getInstance().getAdDirector().setResults(null);
        adDirectorContext.getDiagnostics().setMoreInfoUtterance("");
        adDirectorContext.getDiagnostics().setActionUtterance("");
    }

    @Override
    public void handleEvent(Event event)
    {
    }

    @Override
    public boolean isPaused()
    {
        // Reset always reports paused and never playing.
        return true;
    }
    
    @Override
    public boolean isAdPlaying()
    {
        return false;
    }

}
