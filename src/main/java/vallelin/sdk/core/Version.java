package vallelin.sdk.core;

/**
 * The Version class holds the core version information.
 */
public class Version {

	/**
	 * Core version string. It is static final and cannot change at runtime.
	 */
	public static final String version = "3.8.6";

}
