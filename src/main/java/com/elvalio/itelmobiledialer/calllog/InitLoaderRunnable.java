/*
 * Starts the fragment's call-log loader with id 0 when run. It is posted from onActivityCreated so
 * the first load is deferred.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

class InitLoaderRunnable implements Runnable {
	final AllCallsFragment fragment;
	InitLoaderRunnable(AllCallsFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void run() {
		LoaderManager.getInstance(this.fragment).initLoader(0, null, fragment);
	}
}
