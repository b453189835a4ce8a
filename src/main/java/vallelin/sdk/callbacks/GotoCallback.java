package vallelin.sdk.callbacks;

/**
 * REQUIRED CALLBACK CLASS FOR THE goTo COMMAND
 */
public interface GotoCallback {
	/**
	 * Receives the URL scheme of a recognized goTo action.
	 */
	void onGotoActionRecognized(String urlScheme);
}
