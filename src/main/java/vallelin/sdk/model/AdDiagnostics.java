/*
 * Mutable holder for two result strings and four timing values. The timings are boxed Long, so a
 * timing that was never set stays null rather than 0.
 */
package vallelin.sdk.model;

public class AdDiagnostics {
	
	private String result;
	private String result2;
	/**
	 * The timings come in two pairs, initialization and recognition, one pair for the more-info
	 * step and one for the prompt step; this class never fills any of them itself.
	 */
	private Long moreInfoInitializationTime;
	private Long moreInfoRecognitionTime;
	private Long promptInitializationTime;
	private Long promptRecognitionTime;
	
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getResult2() {
		return result2;
	}
	public void setResult2(String result2) {
		this.result2 = result2;
	}
	public Long getMoreInfoInitializationTime() {
		return moreInfoInitializationTime;
	}
	public void setMoreInfoInitializationTime(Long moreInfoInitializationTime) {
		this.moreInfoInitializationTime = moreInfoInitializationTime;
	}
	public Long getMoreInfoRecognitionTime() {
		return moreInfoRecognitionTime;
	}
	public void setMoreInfoRecognitionTime(Long moreInfoRecognitionTime) {
		this.moreInfoRecognitionTime = moreInfoRecognitionTime;
	}
	public Long getPromptInitializationTime() {
		return promptInitializationTime;
	}
	public void setPromptInitializationTime(Long promptInitializationTime) {
		this.promptInitializationTime = promptInitializationTime;
	}
	public Long getPromptRecognitionTime() {
		return promptRecognitionTime;
	}
	public void setPromptRecognitionTime(Long promptRecognitionTime) {
		this.promptRecognitionTime = promptRecognitionTime;
	}
	
}
