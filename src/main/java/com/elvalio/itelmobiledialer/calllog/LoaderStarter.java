package com.elvalio.itelmobiledialer.calllog;

/**
 * Posted from H; starts loader id 0 with no arguments, passing the fragment itself.
 */
class LoaderStarter implements Runnable {
    final CallLogFragment3 fragment;
    LoaderStarter(CallLogFragment3 fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        c.j.a.a.b(fragment).c(0, null, fragment);
    }
}
