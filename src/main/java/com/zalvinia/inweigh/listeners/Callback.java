/*
 * Single no-argument callback that runs one action when invoked.
 */
package com.zalvinia.inweigh.listeners;

public interface Callback {
	void onAction();
}
