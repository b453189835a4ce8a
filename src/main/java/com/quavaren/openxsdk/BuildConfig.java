package com.quavaren.openxsdk;

public final class BuildConfig {}
