/*
 * Wraps the native echo canceller loaded when the class initializes. One shared instance is set up
 * once at 8 kHz with a playout delay and the voice-call maximum volume. MediaDataPlayer feeds it
 * each played frame and resets it when the speaker setting changes.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class WebRTCEchoCanceller{
    private static WebRTCEchoCanceller instance = null;

    static{
        System.loadLibrary("webrtc_aec");		
    }

    private WebRTCEchoCanceller(){
    }

    public static synchronized WebRTCEchoCanceller getInstance(AudioManager manager){


        Log.d("debug", "::WebRTCEchoCanceller getInstance");
        if(instance == null){
            // 220 by default, 110 when the SDK level is above 21. Only the first caller's
            // AudioManager is used.
            int playoutDelay = 220;
            if(Build.VERSION.SDK_INT>21)
                playoutDelay = 110;
            instance = new WebRTCEchoCanceller();
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            instance.initializeAECPJ(8000, playoutDelay,  maxVolume);
        }

        return instance;
    }

    private native int initializeAECPJ(
            int sr, 
            int playoutDelay,
            int androidLev);
    
    public native int cancelEchoDataPJ(short [] dest, int nsmp);

    /**
     * packetPerFrame counts 80-sample frames in playbackData: 1 for a packet frame, 6 for a
     * ringback chunk.
     */
    public native int feedPlayerDataPJ(short [] playbackData, int packetPerFrame);

    public native int resetEchoCancellerPJ();

    public native int cancelEchoPJ(short [] playbackData, short [] captureData, int packetPerFrame);
}
