/*
 * Plays received voice packets through an AudioTrack on its own urgent-audio thread, created once
 * by getInstance, which also starts the thread. addPacket pushes packets into a sequence-ordered
 * PriorityPacketQueue. run blocks on dequeue, drops stale sequences, cuts each payload into codec
 * frames and hands each frame to decodeAndPlay. decodeAndPlay decodes through AudioInterface,
 * applies gain, writes 80 samples and feeds the echo canceller. Ringback takes a separate path:
 * startRingback loads an asset, then repeated playRingbackChunk calls decode and write it. Both
 * paths share audioTrack, tempSound and sampleOffsetIndex.
 */
package com.elvalio.itelmobiledialer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class MediaDataPlayer extends Thread {

	private static MediaDataPlayer instance = null; 
	private PriorityPacketQueue packetQueue;
	private volatile boolean running = false;
	private SIPProvider provider;

	private AudioManager audioManager;
	private AudioTrack audioTrack;
	private AudioInterface audioInterface;

	private WebRTCEchoCanceller echoCanceller;

	/**
	 * The whole ringback asset read by startRingback; null after a failed read, which makes
	 * playRingbackChunk return at once.
	 */
	byte [] rbtData;

	private int rbtOffset = 0;
	private int rbtLength = 0;
	/**
	 * Passed to AudioInterface.decode; each path puts it back to 0 after its decode.
	 */
	private int sampleOffsetIndex = 0;
	private int jitterBufferLength;

	public static int clipCount = 0;
	/**
	 * Copy of the latest frame given to decodeAndPlay, kept only when it fits in 800 bytes.
	 */
	byte [] lastPacketBuffer = new byte[800];
	boolean halfVolume;

	/**
	 * Sequence of the last packet whose frames were all played. -1, set by pausePlayback, means
	 * none, so run then sees no gap and drops nothing.
	 */
	public static volatile int lastSequence = -1;

	private int savedAudioMode;

	/**
	 * Counts consecutive out-of-order arrivals; an in-order packet puts it back to 0.
	 */
	private int missCount = 0;

	private float maxVolume;

	/**
	 * Frames of 10 or 2 bytes played from the current packet; reported to RtpHandler.addChunkCount
	 * when a gap is seen.
	 */
	private int bufferedChunks;

	/**
	 * Static, so each constructor run overwrites it: 20 when mediaEncodeExtension is non-empty,
	 * otherwise 30.
	 */
	private static int qSize = 100;

	/**
	 * Sized for a 60-byte ringback chunk, which decodes to 480 samples; packet playback uses only
	 * the first 80.
	 */
	private short [] tempSound = new short[480];

	private MediaDataPlayer(SIPProvider provider){
		super("MediaDataPlayer");
		this.provider = provider;

		audioManager = (AudioManager) provider.context.getSystemService(Context.AUDIO_SERVICE);
		echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
		
		audioInterface = AudioInterface.getInstance();
		maxVolume = AudioTrack.getMaxVolume();
		// 8 kHz mono 16-bit streaming track, with a buffer twice the platform minimum.
		audioTrack = new AudioTrack( AudioManager.STREAM_VOICE_CALL, 
				8000, AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, 
						AudioFormat.CHANNEL_OUT_MONO, 
						AudioFormat.ENCODING_PCM_16BIT)*2, 
						AudioTrack.MODE_STREAM);


		audioTrack.setStereoVolume(maxVolume, maxVolume);
		// Becomes the queue's jitter: how many packets must already be queued before an arrival
		// wakes a blocked dequeue.
		this.jitterBufferLength = SIPProvider.getStunInfo().jitterBufferLength;
		
		if(SIPProvider.getStunInfo().mediaEncodeExtension!=null && !SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty()){
			qSize = 20;
		} else {
			qSize = 30;
		}
		
		this.packetQueue = new PriorityPacketQueue(qSize, 800, this.jitterBufferLength);

		halfVolume = false;
		start();
	}

	public static synchronized MediaDataPlayer getInstance(SIPProvider provider) {
		if(instance==null) {
			instance = new MediaDataPlayer(provider);
		}
		
		return instance;
	}
	
	// scales the samples by gain, clipping to the 16-bit range
	public static void applyGain(short[] buffer, int offset, int length, double gain) {
		// Dividing the limits by gain lets the clip test run before the multiply. With gain 2, max
		// is 16383.5, so 20000 clips to 32767 while 10000 becomes 20000. With gain 0.5 the limits
		// lie outside the short range and nothing clips.
		double min = Short.MIN_VALUE / gain;
		double max = Short.MAX_VALUE / gain;

		double d;

		for (int i = 0; i < length; i++) {
			d = buffer[i + offset];
			if (d > max) {
				buffer[i + offset] = Short.MAX_VALUE;
				clipCount++;
			} else if (d < min) {
				buffer[i + offset] = Short.MIN_VALUE;
				clipCount++;
			} else {
				buffer[i + offset] = (short) (d * gain);
			}

		}

	}

	private void decodeAndPlay(byte[] buffer, int offset, int length) { // input buffer, offset and length
		Log.i("MediaDataPlayer","Codec Type: "+SIPProvider.codecType+" length: "+length);
		if (length <= lastPacketBuffer.length && (length + offset) <= buffer.length) {
			System.arraycopy(buffer, offset, lastPacketBuffer, 0, length);
		}

		// While ringing, the frame is still copied above but is neither counted nor played.
		if (Ringer.ringing)
			return;

		try 
		{
			// Counted before the codec branch, so frames whose codec branch throws are counted
			// too.
			RtpHandler.incrementPacketCount();
			// codecs without a decoder here throw and end in the catch below
			if (SIPProvider.codecType == 120)
			{
				throw new NullPointerException();
			}
			else if (SIPProvider.codecType == 18)
			{
				audioInterface.decode(buffer, offset, length, tempSound, sampleOffsetIndex);
			}
			else if (SIPProvider.codecType == 8) {
				throw new NullPointerException();
			}
			else if (SIPProvider.codecType == 0) {
				throw new NullPointerException();
			}else if(length==10) {
				audioInterface.decode(buffer, offset, length, tempSound, sampleOffsetIndex);
				
			} else if (SIPProvider.codecType == 9818) {
				throw new NullPointerException();
			} else if (SIPProvider.codecType == 9018) {
				throw new NullPointerException();
			}
			
			sampleOffsetIndex++;

			// Only the 80 samples of one frame are scaled. halfVolume wins over orgVoiceGain, and
			// a gain of 1 or less is not applied.
			if(halfVolume) {
				applyGain(tempSound, 0, 80, 0.5);
			} else if(SIPProvider.getStunInfo().orgVoiceGain > 1){
				applyGain(tempSound, 0, 80, SIPProvider.getStunInfo().orgVoiceGain);	
			}

			// A frame that arrives while the track is not playing is not written; the play() below
			// makes later frames audible.
			if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.write(tempSound, 0, 80);

				// 1 tells the canceller one 80-sample frame was played; playRingbackChunk passes
				// 6.
				echoCanceller.feedPlayerDataPJ(tempSound, 1);
			}
			
			if (provider.playbackPaused) {
				audioTrack.pause();
			}else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {

				audioTrack.play();
			}
		}
		catch(Exception e) { 
			e.printStackTrace();
		}
		// Runs also after a caught exception, so the next decode starts from index 0.
		sampleOffsetIndex = 0;
	}

	public void addPacket(PacketBuffer packetDataBuffer){
		packetQueue.enqueue(packetDataBuffer);
	}

	public void startRingback(){
		sampleOffsetIndex = 0;

		// Recreates the track when release() has nulled it or it failed to initialize.
		if(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
			audioTrack = new AudioTrack( AudioManager.STREAM_VOICE_CALL, 
					8000, AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, 
							AudioFormat.CHANNEL_OUT_MONO, 
							AudioFormat.ENCODING_PCM_16BIT)*2, 
							AudioTrack.MODE_STREAM);
		}

		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.play();
			InputStream ringbackTone = null;

			try {
				ringbackTone = provider.context.getAssets().open("rbt.g729");
				// available() is taken as the full asset size, and a single read fills rbtData.
				rbtLength = ringbackTone.available();
				rbtData = new byte[rbtLength];

				ringbackTone.read(rbtData);
			} catch (IOException e) {
				e.printStackTrace();
				rbtData = null;
			}

			// The mode is saved even when ringing leaves it unchanged, so pausePlayback and
			// release restore it.
			savedAudioMode = audioManager.getMode();
			if (!Ringer.ringing)
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	public boolean isUniqueSequence(int seq){
		if(packetQueue.isUniqueSequence(seq)){
			return true;
		}

		return false;
	}

	public void pausePlayback(){

		try{
			// Clearing lastSequence keeps the first packet after a pause from counting as a gap or
			// being dropped as stale.
			lastSequence = -1;
			if(audioTrack != null) 
			{
				if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				{
					audioTrack.pause();
					audioManager.setMode(savedAudioMode);
				}
			}

			// Empties the queue and its duplicate table.
			packetQueue.reset();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Relies on audioTrack set up by startRingback. Each call plays one 60-byte chunk.
	 */
	public void playRingbackChunk(){
		if(rbtData == null)
			return;

		// six 10-byte frames, 480 samples
		int frameLength = 60;

		audioInterface.decode(rbtData, rbtOffset, frameLength, tempSound, sampleOffsetIndex);
		audioTrack.write(tempSound, 0, 480);
		echoCanceller.feedPlayerDataPJ(tempSound, 6);

		// Wraps to 0 once no full chunk remains past the offset. For example, with 600 bytes the
		// offsets run 0 to 540 and then 0.
		rbtOffset = rbtOffset < rbtLength-frameLength ? rbtOffset+frameLength : 0; 
		sampleOffsetIndex = 0;

		if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			audioTrack.play();
	}

	public void release(){

		// The loop in run ends only after its current dequeue returns, which happens once a packet
		// arrives.
		this.running = false;

		if(audioTrack != null) 
		{
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			audioManager.setMode(savedAudioMode);
		}
	}

	public void clearQueue(){
		this.packetQueue.reset();
	}

	/**
	 * stop then flush discards audio already written; play resumes for new frames.
	 */
	public void flushPlayback(){
		if(audioTrack != null) {
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.play();
		}
		packetQueue.reset();
	}

	public void enableBluetoothSco(){
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}

	public void enableSpeaker(){
		audioManager.setSpeakerphoneOn(true);

		if(echoCanceller != null)
			echoCanceller.resetEchoCancellerPJ();
	}

	public void disableBluetoothSco(){
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	public void disableSpeaker(){
		audioManager.setSpeakerphoneOn(false);
		if(echoCanceller != null)
			echoCanceller.resetEchoCancellerPJ();
	}

	@Override
	public void run() {
		running = true;
		PacketBuffer packetDataBuffer;
		int headerLength, payloadLength;
		int offset;

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		while(running) {
			packetDataBuffer = null;

			try {
				packetDataBuffer = packetQueue.dequeue();// blocks until a packet is available
			}catch(Exception e1) {
				e1.printStackTrace();
				continue;
			}

			// dequeue gives null when its wait is interrupted and the queue is still empty.
			if (packetDataBuffer == null)
				continue;

			int seq = packetDataBuffer.getSequence();
			offset = packetDataBuffer.getOffset();
			headerLength = packetDataBuffer.getHeaderLength();
			payloadLength = packetDataBuffer.getPayloadLength();

			// Codec 120 sends the payload past the header as one frame, with no sequence checks.
			if(SIPProvider.codecType == 120) {
				int length  = payloadLength - headerLength;
				try{
					SIPProvider.receivedPayloadBytes += length;
					if(length > 0)
						decodeAndPlay(packetDataBuffer.getData(), offset+headerLength, length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// The gap check runs before the stale check, so a packet that is then dropped can
				// still count as a miss.
				if(lastSequence != -1 && seq != lastSequence+1) {
					RtpHandler.addChunkCount(bufferedChunks);
					missCount++;
				} else {
					missCount = 0;
				}

				// Accepts a newer sequence, or one at least 10 below the last, which covers a
				// restart. With last 100: 101 plays, 95 is dropped, 90 plays. Dropped packets add
				// nothing to receivedPayloadBytes.
				if(seq > lastSequence || seq <= lastSequence - 10) {
					bufferedChunks = 0;
				} else {
					continue;
				}

				SIPProvider.receivedPayloadBytes +=  payloadLength - headerLength;

				// headerLength is the read position, and payloadLength counts the header. At least
				// 80 bytes left gives an 80-byte frame (not for codec 18), otherwise 10, otherwise
				// 2. For example, 22 bytes with codec 18 play as 10, 10, 2.
				while(true){

					// codecType is read again on every pass; a change to 120 mid-packet leaves
					// lastSequence unchanged.
					if(SIPProvider.codecType == 120) {
						break;
					}
					
					if( headerLength+79 < payloadLength && SIPProvider.codecType != 18) {
						decodeAndPlay(packetDataBuffer.getData(), offset+headerLength, 80);
						headerLength += 80;
					}
					else if(headerLength+9 < payloadLength) {
						decodeAndPlay(packetDataBuffer.getData(), offset+headerLength, 10);
						headerLength += 10;
						bufferedChunks++;
						
					}
					else if(headerLength+1 < payloadLength) { 
						decodeAndPlay(packetDataBuffer.getData(), offset+headerLength, 2);
						headerLength += 2;
						bufferedChunks++;
					}
					else {
						// Set only after every frame of the packet has been played.
						lastSequence = packetDataBuffer.getSequence();
						break;
					}

				}
			}
		}
	}
}
