package com.elrilor.view.tp.chain;

/**
 * The SDK an adapter of the chain runs.
 */
public enum SDK {
    OpenX
}
