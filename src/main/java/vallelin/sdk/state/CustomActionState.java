/*
 * A state with no setup, teardown or event handling. It always reports that it is playing and not
 * paused, so the ad stays presented until something changes state.
 */
package vallelin.sdk.state;

import vallelin.sdk.model.Event;

public class CustomActionState extends AbstractState {
    private String TAG = CustomActionState.class.getName();

    public CustomActionState(AdDirectorContext context) {
        super(StateType.CustomAction, context);
    }

    @Override
    public void setupState() {}

    @Override
    public void tearDownState() {}

    @Override
    public void handleEvent(Event event) {}


    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isAdPlaying() {
        return true;
    }
}
