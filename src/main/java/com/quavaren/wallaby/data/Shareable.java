package com.quavaren.wallaby.data;

public interface Shareable {
    public String getLink();

    public String getShortMessage();

    public String getFullMessage();

    /**
     * May be null; sharers then build a subject of their own.
     */
    public String getSubject();
}
