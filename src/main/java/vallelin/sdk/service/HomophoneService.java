/*
 * Matches speech-to-text results against spoken action keywords. A table built in the constructor
 * maps each action type name to accepted phrases and common mishearings; callers fetch a copy with
 * getHomophonesForActionType and pass it to the static testResults, which accepts a result when a
 * phrase appears in it and that result's confidence meets the configured threshold. Results and
 * confidences are parallel arrays read at the same index, and threshold checks read the voice
 * recognition config from the XappAds singleton.
 */
package vallelin.sdk.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.util.Logger;

public class HomophoneService {
    private static String TAG = HomophoneService.class.getName();

    /**
     * Keyed by ActionType.getName(), so lookups must use the same name; filled once in the
     * constructor.
     */
    private Map<String, String[]> homophones = new HashMap<>();

    public HomophoneService() {
        homophones.put(ActionType.BUY.getName(), new String[] { "buy it", "biet", "bi it", "bi", "buy", "buy now", "byatt", "bye it", "by it", "diet" });
        homophones.put(ActionType.CALL.getName(), new String[] { "call now", "call", "call bell", "call mail", "colo", "caldwell", "ohno", "keonna", "kona",
                "onna", "ono", "anna" });
        homophones.put(ActionType.EMAIL.getName(), new String[] { "send email", "email", "email me", "e-mail", "e-mail me" });
        homophones.put(ActionType.GOTO.getName(), new String[] { "go to", "coach", "coach inc.", "coaching", "coaches", "go", "gucci", "kojin", "otoo" });
        homophones.put(ActionType.DOWNLOAD.getName(), new String[] { "download app", "download", "app", "sap", "cap", "nap" });
        homophones.put(ActionType.EXPANSION.getName(), new String[] { "tell me more", "tell me", "tell me anymore", "kelly moore", "tell", "more", "info",
                "more info", "tell more" });
    }

    /**
     * Returns a new modifiable list each call, so callers can edit it without touching the table;
     * an action with no entry gives an empty list.
     */
    public ArrayList<String> getHomophonesForActionType(ActionType action) {
        ArrayList<String> homophoneList = new ArrayList<>();

        if (homophones.containsKey(action.getName())) {
            homophoneList = new ArrayList<>(Arrays.asList(homophones.get(action.getName())));
        }

        return homophoneList;
    }

    /**
     * False when either side is null or only whitespace; otherwise a case-insensitive comparison
     * of the untrimmed strings, so "Buy" matches "buy" but " buy" does not.
     */
    public boolean stringsMatch(String keywordMatch, String resultMatch) {

        Logger.d(TAG, "string(" + keywordMatch + ", " + resultMatch + ")");

        if ((keywordMatch != null) && (resultMatch != null) && (!keywordMatch.trim().equals("") && !resultMatch.trim().equals(""))) {
            return keywordMatch.equalsIgnoreCase(resultMatch);
        } else {
            return false;
        }
    }

    /**
     * Inclusive: with a threshold of 50, a confidence of 50 passes and 49 fails.
     */
    public static boolean isPastConfidenceThreshold(int sttConfidence) {
        if (sttConfidence >= XappAds.getInstance().getVoiceRecognitionManager().getXvrSpeechConfig().getConfidenceThreshold().intValue()) {
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive equality only; iConfidence must be at least as long as iSttResults, as each
     * result's confidence is read at its index.
     */
    public static boolean testResults(String[] iSttResults, String iExpected, int[] iConfidence) {
        // Very Simple STT matching
        for (int lCount = 0; lCount < iSttResults.length; lCount++) {
            if (iSttResults[lCount].equalsIgnoreCase(iExpected) && isPastConfidenceThreshold(iConfidence[lCount])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return true if any of the good words match any of the stt results
     * with enough confidence
     */
    public static boolean testResults(String[] iSttResults, List<String> iGoodWords, int[] iConfidence) {
        // A null word list never matches; the results array itself must not be null.
        if (iGoodWords == null) {
            return false;
        }
        for (int lCount = 0; lCount < iSttResults.length; lCount++) {
            for (String goodword : iGoodWords) {
                if (isHomophoneMatch(iSttResults[lCount], goodword)) {
                    if (isPastConfidenceThreshold(iConfidence[lCount])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isHomophoneMatch(String result, String goodword) {
        return (goodword.equalsIgnoreCase(result)) || result.toLowerCase(Locale.US).indexOf(goodword.toLowerCase(Locale.US)) != -1;
    }

    /**
     * Accepts a result when any of its space-separated words equals the key case-insensitively
     * with enough confidence, so "please buy" matches key "buy" but "buying" does not.
     */
    public boolean testResultsKey(String[] iSttResults, String iExpectedKey, int[] iConfidence) {
        for (int lCount = 0; lCount < iSttResults.length; lCount++) {
            ArrayList<String> lKeyWords;

            lKeyWords = breakDownPhrase(iSttResults[lCount]);

            if (lKeyWords.size() == 0) {
                // No words found, compare the whole result
                if (iSttResults[lCount].equalsIgnoreCase(iExpectedKey)) {
                    // This is a match, now we need to see if we exceeded our
                    // confidence threshold
                    if (isPastConfidenceThreshold(iConfidence[lCount])) {
                        // Good enough
                        return true;
                    }
                }
            } else {
                // Now that we have broken the phrase apart try to test results
                // for each word
                for (String word : lKeyWords) {
                    if (word.equalsIgnoreCase(iExpectedKey)) {
                        if (isPastConfidenceThreshold(iConfidence[lCount])) {
                            // Good enough
                            return true;
                        }
                    }
                }
            }
        }

        // nothing found
        return false;
    }

    // Splits a phrase on spaces into words and adds them to an ArrayList
    private ArrayList<String> breakDownPhrase(String iPhrase) {
        // Splits only on the space character and skips runs of spaces by trimming each remainder:
        // "  buy  it now " gives [buy, it, now]; a blank phrase gives one empty string, and a
        // single word gives a one-element list.
        String lRemainingPhrase = iPhrase;
        ArrayList<String> lStringArray = new ArrayList<>();
        boolean lDone = false;
        int lSpaceLoc;
        String lEntirePhrase;

        lEntirePhrase = iPhrase.trim();
        lRemainingPhrase = lEntirePhrase;

        while (!lDone) {
            // First trim the whitespace
            lRemainingPhrase = lRemainingPhrase.trim();

            lSpaceLoc = lRemainingPhrase.indexOf(' ');

            if (lSpaceLoc != -1) {

                lStringArray.add(lRemainingPhrase.substring(0, lSpaceLoc));

                // Get the remaining phrase
                lRemainingPhrase = lRemainingPhrase.substring(lSpaceLoc, lRemainingPhrase.length());
            } else {
                // Add the remaining substring
                lStringArray.add(lRemainingPhrase);
                lDone = true;
            }
        }

        return lStringArray;
    }

}
