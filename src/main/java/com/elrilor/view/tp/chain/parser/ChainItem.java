package com.elrilor.view.tp.chain.parser;

/**
 * One entry of the ad chain, handed to the adapter that loads it.
 */
public class ChainItem {
}
