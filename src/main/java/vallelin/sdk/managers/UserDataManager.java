package vallelin.sdk.managers;

import vallelin.sdk.model.UserData;

/**
 * Holds one UserData reference, which setUserData replaces.
 */
public interface UserDataManager {

    /**
     * Returns a reference to the current UserData
     * @return a reference to the current UserData
     */
    public UserData getUserData();

    /**
     * Sets the UserData reference
     */
    public void setUserData(UserData data);
}
