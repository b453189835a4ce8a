/*
 * Describes a kind of ad action by a name, the keyword and phrase a user can say, and an optional
 * homophone list. Ten shared built-in instances are kept in BUILTIN_ACTIONS and looked up by name;
 * PROMPT, FAIL and INTERCEPT have no keyword or phrase. Instances are mutable. AdAction copies the
 * type it receives through the copy constructor, so server phrase data applied to that copy leaves
 * the shared instance unchanged. Equality and hashing use name, keyword and phrase, never
 * homophones.
 */
package vallelin.sdk.model;

import android.text.TextUtils;

import com.wordnik.client.model.PhraseData;

import java.util.List;

public class ActionType {

    /*
     * List of the most basic action type strings
     */
    public static final String ACTION_TYPE_BUY_NAME = "BUY";
    public static final String ACTION_TYPE_BUY_KEYWORD = "buy";
    public static final String ACTION_TYPE_BUY_PHRASE = "buy it";
    
    public static final String ACTION_TYPE_CALL_NAME = "CALL";
    public static final String ACTION_TYPE_CALL_KEYWORD = "call";
    public static final String ACTION_TYPE_CALL_PHRASE = "call now";
    
    public static final String ACTION_TYPE_EMAIL_NAME = "EMAIL";
    public static final String ACTION_TYPE_EMAIL_KEYWORD = "email";
    public static final String ACTION_TYPE_EMAIL_PHRASE = "send email";
    
    public static final String ACTION_TYPE_GOTO_NAME = "GOTO";
    public static final String ACTION_TYPE_GOTO_KEYWORD = "go";
    public static final String ACTION_TYPE_GOTO_PHRASE = "go to";
    
    public static final String ACTION_TYPE_DOWNLOAD_NAME = "DOWNLOAD";
    public static final String ACTION_TYPE_DOWNLOAD_KEYWORD = "download";
    public static final String ACTION_TYPE_DOWNLOAD_PHRASE = "download app";
    
    public static final String ACTION_TYPE_EXPANSION_NAME = "MORE";
    public static final String ACTION_TYPE_EXPANSION_KEYWORD = "more";
    public static final String ACTION_TYPE_EXPANSION_PHRASE = "tell me more";
    
    public static final String ACTION_TYPE_PROMPT_NAME = "PROMPT";
    
    public static final String ACTION_TYPE_INTERCEPT_NAME = "INTERCEPT";
    
    public static final String ACTION_TYPE_FAIL_NAME = "FAIL";
    
    public static final String ACTION_TYPE_CUSTOM_NAME = "CUSTOM";
    /**
     * CUSTOM uses this value as its keyword and the next constant as its phrase.
     */
    public static final String ACTION_TYPE_CUSTOM_PHRASE_NAME = "keyword";
    public static final String ACTION_TYPE_CUSTOM_PHRASE = "custom phrase";
    
    
    /*
     *   List of builtin actions as static variables. 
     */
    public static ActionType BUY = new ActionType(ACTION_TYPE_BUY_NAME, ACTION_TYPE_BUY_KEYWORD, ACTION_TYPE_BUY_PHRASE);
    public static ActionType CALL = new ActionType(ACTION_TYPE_CALL_NAME, ACTION_TYPE_CALL_KEYWORD, ACTION_TYPE_CALL_PHRASE);
    public static ActionType EMAIL = new ActionType(ACTION_TYPE_EMAIL_NAME, ACTION_TYPE_EMAIL_KEYWORD, ACTION_TYPE_EMAIL_PHRASE);
    public static ActionType GOTO = new ActionType(ACTION_TYPE_GOTO_NAME, ACTION_TYPE_GOTO_KEYWORD, ACTION_TYPE_GOTO_PHRASE);
    public static ActionType DOWNLOAD = new ActionType(ACTION_TYPE_DOWNLOAD_NAME, ACTION_TYPE_DOWNLOAD_KEYWORD, ACTION_TYPE_DOWNLOAD_PHRASE);
    public static ActionType EXPANSION = new ActionType(ACTION_TYPE_EXPANSION_NAME, ACTION_TYPE_EXPANSION_KEYWORD, ACTION_TYPE_EXPANSION_PHRASE);
    public static ActionType PROMPT = new ActionType(ACTION_TYPE_PROMPT_NAME, null, null);
    public static ActionType CUSTOM = new ActionType(ACTION_TYPE_CUSTOM_NAME, ACTION_TYPE_CUSTOM_PHRASE_NAME, ACTION_TYPE_CUSTOM_PHRASE);
    public static ActionType FAIL = new ActionType(ACTION_TYPE_FAIL_NAME, null, null);
    public static ActionType INTERCEPT = new ActionType(ACTION_TYPE_INTERCEPT_NAME, null, null);

    /**
     * Search order for matchStringToActionType; every name here differs, even ignoring case, so at
     * most one entry can match.
     */
    public static ActionType[] BUILTIN_ACTIONS = {BUY, CALL, EMAIL, GOTO, DOWNLOAD, EXPANSION, PROMPT, CUSTOM, FAIL, INTERCEPT};

    private String name;
    private String keyword;

    private List<String> homophones;

    //region Variable Declarations
    private String phrase;
    //endregion

    //region Constructors
    public ActionType(String name, String keyword, String phrase) {
        setName(name);
        setKeyword(keyword);
        setPhrase(phrase);
    }

    /**
     * The argument must not be null. The homophone list reference is shared rather than copied, so
     * both objects see changes made to that list.
     */
    public ActionType(ActionType actionType) {
        setName(actionType.getName());
        setKeyword(actionType.getKeyword());
        setPhrase(actionType.getPhrase());
        setHomophones(actionType.getHomophones());
    }
    //endregion

    //region Static Methods
    public static ActionType matchStringToActionType(String actionTypeString) {
        // Matching is by name only, ignoring case: "goto" returns GOTO. The shared built-in object
        // itself is returned, not a copy, and a null or unknown string returns null.
        for (ActionType type : BUILTIN_ACTIONS) {
            if (type.getName().equalsIgnoreCase(actionTypeString)) {
                return type;
            }
        }
        return null;
    }
    //endregion

    //region Public Methods
    public void updateWithPhraseData(PhraseData data) {

        // Only non-empty values from the phrase data replace the current ones
        if (!TextUtils.isEmpty(data.getKeyword())){
            // Example: on a copy of BUY, data with keyword "purchase" and an empty phrase gives
            // keyword "purchase" and keeps phrase "buy it". The name and homophones are never
            // changed here.
            this.keyword = data.getKeyword();
        }
        if (!TextUtils.isEmpty(data.getPhrase())){
            this.phrase = data.getPhrase();
        }
    }
    //endregion

    //region Getter/Setter
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getPhrase() {
        return phrase;
    }

    public List<String> getHomophones() {
        return homophones;
    }

    public void setHomophones(List<String> homophones) {
        this.homophones = homophones;
    }

    public String description(){
        // Multi-line text that toString also returns; homophones are not included.
        return "ActionType: \nname = "+ getName() +"\nkeyword = "+ getKeyword() +"\nphrase = "+ getPhrase();
    }

    @Override
    public String toString() {
        return this.description();
    }

    @Override
    public int hashCode() {
        // Starts at 17 and multiplies by 31 before adding each field, counting null as 0.
        // Homophones are left out, which keeps the hash consistent with equals.
        int hash = 17;
        hash = hash * 31 + (name == null ? 0 : this.name.hashCode());
        hash = hash * 31 + (phrase == null ? 0 : this.phrase.hashCode());
        hash = hash * 31 + (keyword == null ? 0 : this.keyword.hashCode());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        if (!(obj instanceof ActionType))
            return false;

        ActionType otherActionType = (ActionType) obj;

        // TextUtils.equals treats two nulls as equal, so new ActionType("PROMPT", null, null)
        // equals PROMPT. Unlike AdAction.isActionType, the name is compared case-sensitively, and
        // keyword and phrase must match too.
        return (TextUtils.equals(this.name, otherActionType.getName()) && TextUtils.equals(this.keyword, otherActionType.getKeyword()) && TextUtils.equals(this.phrase, otherActionType.getPhrase()));
    }

    //endregion
}
