package vallelin.sdk.model;

/**
 * CallType enum for determining how play is initiated.
 * 
 * <p>User initiated means the user hit play already.
 * Server initiated means the SDK tells the app its ready to play,
 * even though the user has not caused it.
 */
public enum CallType {
  /**
   * Declaration order fixes ordinal(); reordering changes stored ordinals.
   */
  USER_INITIATED,
  SERVER_INITIATED
}
