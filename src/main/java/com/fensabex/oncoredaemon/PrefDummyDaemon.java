package com.fensabex.oncoredaemon;

/**
 * Empty on purpose: its package names the daemon's preferences node.
 */
public class PrefDummyDaemon {
}
