package com.quavaren.wallaby;

import com.facebook.Session;

import java.lang.reflect.Field;

/** The Facebook SDK keeps its session and the first test's context in statics; each test starts clean. */
public final class FacebookTestSupport {
    private FacebookTestSupport() {
    }

    public static void reset() throws ReflectiveOperationException {
        Session.setActiveSession(null);
        Field context = Session.class.getDeclaredField("staticContext");
        context.setAccessible(true);
        context.set(null, null);
    }
}
