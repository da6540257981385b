/*
 * Starts loader 0 of the fragment with the fragment itself as callbacks; initLoader reuses a
 * loader that already exists with that id.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

class LoaderInitRunnable implements Runnable 
{
	final AccessNumberCallsFragment fragment;
	LoaderInitRunnable(AccessNumberCallsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
	}
}
