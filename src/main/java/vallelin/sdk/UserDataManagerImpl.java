package vallelin.sdk;

import vallelin.sdk.managers.UserDataManager;
import vallelin.sdk.model.UserData;

public class UserDataManagerImpl implements UserDataManager {

    private UserData userData;

    @Override
    public UserData getUserData() {
        return userData;
    }

    @Override
    public void setUserData(UserData data) {
        userData = data;
    }
}
