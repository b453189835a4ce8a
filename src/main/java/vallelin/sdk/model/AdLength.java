/*
 * Fixed ad lengths in seconds, with lookup by value.
 */
package vallelin.sdk.model;

public enum AdLength {
	TEN_SECOND(10), 
	FIFTEEN_SECOND(15),
	TWENTY_SECOND(20),
	THIRTY_SECOND(30),
	SIXTY_SECOND(60),
	;
	
	public int length;
	
	private AdLength(int length) { this.length = length; }
	
	/**
	 * Scans all five constants; a value with no exact match, such as 25, returns null.
	 */
	public static AdLength matchLength(int length) {
		for (AdLength adLength : AdLength.values()) {
			if (length == adLength.length) {
				return adLength;
			}
		}
		
		return null;
	}
	
}
