package vallelin.sdk.state;

/**
 * Enumeration of possible ad states, 
 * the current state will operate in the ad director via a simple state machine.
 */
public enum StateType
{
    /**
     * Each value names a state the ad director switches to through changeState.
     */
    Action,
    Call,
    Listening,
    Pause,
    Prompt,
    Recognizing,
    Reset,
    TellMeMore,
    CustomAction,
    Unloading;
}
