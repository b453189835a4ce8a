package com.elrilor.model;

/**
 * An action of an MRAID ad.
 */
public class MRAIDAction {
}
