package vallelin.sdk.util;

import android.app.ActivityManager;

public class AndroidUtil {

    /**
     * True when none of this process's activities is in the foreground.
     */
    public static boolean isApplicationBackgrounded() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
