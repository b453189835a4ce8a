package vallelin.sdk.listeners;

import vallelin.sdk.Advertisement;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.state.StateType;

/**
 * Called on every state transition, with the advertisement and its result alongside the old and
 * new state.
 */
public interface XappAdsStateChangeListener {
    /**
     * @param oldState the State being transitioned from
     * @param newState the new State being transitioned to
     * @param ad       the advertisement that is about to be played
     * @param adResult the result of the advertisement
     */
    public void onStateChange(StateType oldState, StateType newState, Advertisement ad, AdResult adResult);
}
