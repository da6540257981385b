package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

/**
 * Posted from onActivityCreated; starts loader id 0 with no arguments, passing the fragment itself.
 */
class LoaderStarter implements Runnable {
    final VoipCallsFragment fragment;
    LoaderStarter(VoipCallsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
