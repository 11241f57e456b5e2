/*
 * Plays 16-bit mono PCM pulled from the media engine through an AudioTrack on a dedicated thread,
 * one 20 ms frame at a time. run() calls playAudio(), which sizes the buffer and builds the track
 * on the voice-call stream, falling back to the music stream. It then starts the track and loops
 * until stop() clears the volatile running flag. The loop tops the queue up when fewer than five
 * frames are waiting, and it pauses an extra frame when more than seven are waiting. stop() clears
 * the flag, and it pauses, flushes, stops and releases the track on a helper thread. CLock
 * serializes track setup, teardown, calls into Media and the final SpeakerListener callback.
 */
package solredor.MobileVoip.e.audio;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.net.Log2;
import solredor.MobileVoip.services.ServiceLog;

/**
 * running is set true only in the constructor. Once stop() has cleared it, a later run() builds no
 * track.
 */
public class SpeakerThread implements Runnable {
	private int sampleRate;
	private SpeakerListener listener;
	/**
	 * Volatile so the playback loop sees stop()'s write without taking CLock.
	 */
	private volatile boolean running;
	private String logTag;
	/**
	 * Written by the playback thread and by stop()'s helper thread, which nulls it after release.
	 */
	private AudioTrack track;
	/**
	 * Set on each failure path of playAudio() and handed to the listener.
	 */
	private String errorMessage;

	public SpeakerThread(int sampleRate, Context context, SpeakerListener listener) {
		this.sampleRate = sampleRate;
		this.listener = listener;
		running = true;
		logTag = "media_player";
		track = null;
		errorMessage = "";
	}


	/**
	 * Returns at once. With no track yet, clearing the flag is enough, because playAudio() checks
	 * it under CLock before it builds one.
	 */
	public void stop() {
		Log2.info(logTag, "["+getClass().getName() + "]" + " > Stop() AudioTrack (SPEAKER) (" + this.track + ")");

		if(track == null) {
			running=false;
			Log2.info(logTag, "["+getClass().getName() + "]" + " > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + this.track);
			return;
		}

		// Stopping and releasing is done on a separate thread
		new Thread(new Runnable(){

			// Takes CLock before clearing running, so it waits out any setup in playAudio() that
			// holds the lock.
			public void run(){
				CLock.getInstance().myLock();
				running = false;
				try{
					if (track != null) {
						Log2.info(logTag, "["+getClass().getName() + "]" + " > Stop() - Flushing");
						if( track.getState() == AudioTrack.STATE_INITIALIZED) {
							// Pausing and then flushing discards the frames still queued, so
							// output ends at once instead of draining the buffer.
							track.pause();
							track.flush();
							track.stop();

							Log2.info(logTag, "["+getClass().getName() + "]" + " > Stop() - Waiting");

							// Polls every 5 ms until the track is no longer playing, and only then
							// releases it.
							while(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
								SystemClock.sleep(5);
							}
						}

						Log2.info(logTag, "["+getClass().getName() + "]" + " > Stop() - Releasing");
						track.release();
						track = null;
						Log2.info(logTag, "["+getClass().getName() + "]" + " > Stop() - Stopped");
					}
				}catch(Throwable e){
					Log2.fatal(logTag, "["+getClass().getName() + "]" + " > Exception while stopping player: " + e.toString());
					ServiceLog.log(getClass().getName()+".run() > Exception while stopping player: " + e.toString());
					// A failure part-way still releases and nulls the track, so the loop and the
					// final cleanup see it gone.
					if ( track != null ) {
						track.release();
						track = null;
					}
				}
				CLock.getInstance().myUnlock();
			}
		}).start();
	}

	public void run(){
		boolean retVal=true;	//	true when playback ended because of an error
		logTag = "media_player ["+ Thread.currentThread().getId()+"] ";
		errorMessage = "";
		Log2.info(logTag, "["+getClass().getName() + "]" + " > run() - Start the Speaker thread");

		try
		{
			retVal = playAudio();
		}
		catch(Throwable e){
			Log2.error(logTag, "["+getClass().getName() + "]" + " > run() " + "Exception occured in Speaker thread: " + e.toString());
			if (track != null){
				track.release();
				track=null;
			}
		}
		// The listener runs under CLock, once per run().
		CLock.getInstance().myLock();
		if(listener != null){
			Log2.info(logTag, "["+getClass().getName() + "]" + " > run(), SpeakerThread is STOPPED!!");
			listener.onSpeakerStopped(retVal, errorMessage);
		}
		else{
			Log2.error(logTag, "["+getClass().getName() + "]" + " > run(), No interface speaker stopped!!");
		}
		CLock.getInstance().myUnlock();
	}

	/**
	 * Returns true on an error, with errorMessage set, and false when playback ended through the
	 * loop. Negative codes and minimum sizes below 320 skip track creation and only set the
	 * message.
	 */
	private boolean playAudio(){
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Speaker
		int iSampleFreq = sampleRate;
		int iFrameSize = 20;//msec
		boolean retVal = true;
		int iBufferSize = AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Samples per 20 ms frame. At 16000 Hz this is 16000 / 50 = 320.
		int iBlockSize = iSampleFreq/(1000 / iFrameSize);//samples per frame

		if(iBufferSize >= 320)
		{
			//	Extra buffer
			iBufferSize = ((iBufferSize>>1) + iBlockSize) / iBlockSize * iBlockSize;
			// At 8000 Hz this is 8000 * 120 / 1000 = 960. That beats the 480 above, so the track
			// is given 960 << 1 = 1920.
			int iWantBufferSize= iSampleFreq * 120 / 1000;
			//	Use at least 120 ms worth of buffer
			if(iBufferSize < iWantBufferSize)
				iBufferSize = iWantBufferSize;

			Log2.info(logTag, "<<+++ Speakerbuffersize @" + iSampleFreq + " Hz = " + iBufferSize + " bytes "+iBufferSize*1000/iSampleFreq+" ms +++>>");

			//	Init speaker
			CLock.getInstance().myLock();
			// stop() may already have run while there was no track to release.
			if(!running) {
				CLock.getInstance().myUnlock();
				return false;
			}

			try{
				track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize<<1, AudioTrack.MODE_STREAM);
			}
			catch(IllegalArgumentException e){
				if(track != null) {
					track.release();
				}
				String str = "[Player] ERROR: Could not initialize the AudioTrack using: AudioManager.STREAM_VOICE_CALL, iSampleFreq = " + iSampleFreq + ", iBufferSize = " + (iBufferSize << 1) + "(min = " + AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) + "), Reason: " + e.toString();
				Log2.fatal(logTag, "["+getClass().getName() + ".Speaker()] "+ str );
			}
			// An uninitialized voice-call track is dropped, and audio focus is abandoned before
			// the music-stream attempt.
			if(track != null && track.getState() != AudioTrack.STATE_INITIALIZED){
				track.release();
				track = null;
				AudioController.getInstance().abandonAudioFocus();
			}

			// Fall back to the music stream
			if(track == null){
				// The music-stream track is built only after focus for STREAM_MUSIC is granted.
				// Otherwise playback ends on an error.
				if(AudioController.getInstance().requestAudioFocus2(AudioManager.STREAM_MUSIC) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
					errorMessage = "[Player] ERROR: Request AudioFocus [AudioManager.STREAM_MUSIC] NOT GRANTED!";
					Log2.fatal(logTag,"["+getClass().getName() + ".Speaker()] "+ errorMessage );
					CLock.getInstance().myUnlock();
					return true;
				}
				try
				{
					track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize<<1, AudioTrack.MODE_STREAM);
				}
				catch(IllegalArgumentException e)
				{
					errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: AudioManager.STREAM_MUSIC, iSampleFreq = "+ iSampleFreq +", iBufferSize = "+(iBufferSize<<1)+"(min = "+AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)+"), Reason: "+e.toString();
					Log2.fatal(logTag,"["+getClass().getName() + ".Speaker()] "+ errorMessage );
					CLock.getInstance().myUnlock();
					return true;
				}

				if(track!=null && track.getState()!=AudioTrack.STATE_INITIALIZED){
					errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: AudioManager.STREAM_MUSIC, iSampleFreq = "+iSampleFreq+", iBufferSize = "+(iBufferSize<<1)+"(min = "+AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)+"), Reason: AudioTrack.STATE_UNINITIALIZED ["+track.getState()+"]";
					Log2.fatal(logTag,"["+getClass().getName() + ".Speaker()] "+ errorMessage );
					track.release();
					CLock.getInstance().myUnlock();
					return true;
				}
			}
			if(track != null && track.getState() == AudioTrack.STATE_INITIALIZED){
				Log2.info(logTag,"["+getClass().getName() + "]"+" > Speaker() "+"Android API: "+Build.VERSION.SDK_INT);
				// setVolume exists from API 21. Older releases take setStereoVolume. Both paths
				// set full gain 1.0.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Log2.info(logTag,"["+getClass().getName() + "]"+" > Speaker() -> call setVolumeLvl21()");
					this.setVolumeForApi21();
				}
				else{
					Log2.info(logTag,"["+getClass().getName() + "]"+" > Speaker() -> call setVolumeLvl3()");
					this.setVolumeLegacy();
				}

				// Hands AudioController the stream actually in use, voice call or music.
				AudioController.getInstance().setAudioStreamType2(track.getStreamType());
				AudioController.getInstance().initAudioManager2();

				try{
					track.play();
				}
				catch(IllegalStateException e)
				{
					errorMessage="[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: "+e.toString();
					CLock.getInstance().myUnlock();
					return true;
				}
				CLock.getInstance().myUnlock();
				Log2.info(logTag,"["+getClass().getName() + "]"+" > Speaker(), SPEAKER INITIALIZED -> start getting samples");
				int iSamples;
				System.gc();
				iSamples = iBlockSize;
				// One frame buffer is reused for every GetSamplesForPlayer call and every write.
				short[] sArrBuffer = new short[iSamples];

				//	Playback position and written sample bookkeeping
				int iSpeakerPlayPosPrev=0,iSpeakerPlayPos=0;
				// Total of what write() accepted. For a short[], write() returns a count of
				// shorts, that is, samples.
				long iNrOfWritenBytes=0;
				// Total of how far the playback head has moved. iDiff below is the gap between the
				// two totals.
				long iNrOfWritenBytesPlayed=0;
				// Zero makes the first pacing wait negative, so the first pass does not sleep.
				long mMilPrev=0;
				// fetch a few frames from the media engine and queue them before the loop starts
				for(int j=0;j<5;j++)
				{
					if(running){
						CLock.getInstance().myLock();
						Media.getInstance().GetSamplesForPlayer(iSamples, sArrBuffer);
						CLock.getInstance().myUnlock();
						// Negative results during the pre-fill are neither counted nor treated as
						// errors.
						int iQueued = track.write(sArrBuffer, 0, iSamples);
						if(iQueued > 0)
							iNrOfWritenBytes+=iQueued;
					}
				}
				// Each pass pulls one frame and writes it, sleeps to the 20 ms cadence, then
				// compares the written and played totals to top up or hold back.
				while(running){
					int iWrite=0;
					CLock.getInstance().myLock();
					Media.getInstance().GetSamplesForPlayer(iSamples, sArrBuffer);
					CLock.getInstance().myUnlock();
					if(running){
						// If the track has stopped, iWrite stays 0, which falls into the
						// short-write branch below and ends the loop.
						if(track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
							iWrite = track.write(sArrBuffer, 0, iSamples);
						}
						else {
							Log2.info(logTag, "["+getClass().getName() + "]"+"Not playing anymore -> stop");
						}

						// The three known error codes return true at once. Any other short or zero
						// write breaks the loop, which then ends as a normal stop and returns
						// false.
						if(iWrite != iSamples){
							if(iWrite == AudioTrack.ERROR_INVALID_OPERATION){
								errorMessage= "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
								retVal = true;
								return retVal;
							}
							else if(iWrite == AudioTrack.ERROR_BAD_VALUE){
								errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
								retVal = true;
								return retVal;
							}
							else if(iWrite == AudioTrack.ERROR_DEAD_OBJECT){
								errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
								retVal = true;
								return retVal;
							}
							else{
								errorMessage="[Player] ERROR: No bytes are written?";
								Log2.warning(logTag, "AudioTrack.write -> "+ errorMessage);
								break;
							}
						}
						else if(iWrite > 0){
							iNrOfWritenBytes+=iWrite;
						}
					}
					// Pace the writes to one frame every 20 ms
					long mMilNow=System.currentTimeMillis();
					long mMilWait = iFrameSize - (mMilNow - mMilPrev);
					if(mMilWait>0)
					{
						try {
							Thread.sleep(mMilWait);
						} catch(InterruptedException e)
						{}
						// This makes mMilNow equal mMilPrev + 20, the planned wake time, rather
						// than a fresh clock reading.
						mMilNow+=mMilWait-0;
					}
					mMilPrev = mMilNow;
					if(track != null && running){
						try{
							// Position counts frames. With mono output, a frame is one sample, so
							// it compares directly with the write totals.
							iSpeakerPlayPos = track.getPlaybackHeadPosition();
						}
						catch(IllegalStateException e)
						{
							errorMessage = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: "+e.toString();
							Log2.warning(logTag, errorMessage);
							retVal = true;
							return retVal;
						}
					}
					else{
						// Without a position, the previous one is reused, which takes the continue
						// below.
						iSpeakerPlayPos = iSpeakerPlayPosPrev;
					}
					// An unmoved head means nothing was played since the last check. Neither the
					// refill nor the extra wait happens on this pass.
					if( iSpeakerPlayPos == iSpeakerPlayPosPrev ){
						// skip all just continue
						continue;
					}
					// Adds the head's movement to the played total. A head moving from 800 to 960
					// adds 160.
					iNrOfWritenBytesPlayed+=iSpeakerPlayPos-iSpeakerPlayPosPrev;
					iSpeakerPlayPosPrev=iSpeakerPlayPos;
					long iDiff = iNrOfWritenBytes-iNrOfWritenBytesPlayed;
					// Fewer than five whole frames are queued. With iSamples 160 and iDiff 320, 2
					// frames are ahead, so 3 are fetched and written.
					if(iDiff/iSamples< 5)
					{
						//	Not enough
						int iMissingFrames = 5-(int)(iDiff/iSamples);
						// iDiff 0 means the head has caught up with everything written. Media is
						// told before the refill.
						if(running && iDiff==0) {
							Log2.warning(logTag, "<* Speaker played empty detected *>"+(float)iDiff/iSamples +" frames ahead PlayPos ="+iSpeakerPlayPos);
							CLock.getInstance().myLock();
							Media.getInstance().SpeakerBufferPlayedEmptyDetected();
							CLock.getInstance().myUnlock();
						}
						for(int j=0;j<iMissingFrames;j++)
						{
							if(running){
								CLock.getInstance().myLock();
								Media.getInstance().GetSamplesForPlayer(iSamples, sArrBuffer);
								CLock.getInstance().myUnlock();
							}
							// Reset per frame, so a skipped write counts as 0.
							iWrite = 0;
							if(running){
								if(track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
									iWrite = track.write(sArrBuffer, 0, iSamples);
								}
								else{
									Log2.info(logTag, "["+getClass().getName() + "]"+"Not playing anymore -> stop");
								}
								// A short write here breaks only the refill loop. The outer loop
								// goes on.
								if(iWrite != iSamples){
									if(iWrite == AudioTrack.ERROR_INVALID_OPERATION){
										errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
										retVal = true;
										return retVal;
									}
									else if(iWrite == AudioTrack.ERROR_BAD_VALUE){
										errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
										retVal = true;
										return retVal;
									}
									else if(iWrite == AudioTrack.ERROR_DEAD_OBJECT){
										errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
										retVal = true;
										return retVal;
									}
									else{
										errorMessage = "[Player] ERROR: No bytes are written?";
										Log2.warning(logTag, "AudioTrack.write -> "+ errorMessage);
										break;
									}
								}
								else if(iWrite > 0){
									iNrOfWritenBytes+=iWrite;
								}
							}
						}
					}
					// Too far ahead: wait an extra frame
					if(iDiff > iSamples*7 && running)
					{
						// With iSamples 160, this fires above 1120 queued samples. Another pause
						// of up to 20 ms lets the head drain about one frame before the next
						// write.
						mMilNow=System.currentTimeMillis();
						mMilWait = iFrameSize - (mMilNow - mMilPrev);
						if(mMilWait>0)
						{
							try {
								Thread.sleep(mMilWait);
							} catch(InterruptedException e)
							{}
							mMilNow+=mMilWait-0;
						}
						mMilPrev=mMilNow;
					}
				}
				Log2.info(logTag, "["+getClass().getName() + "]"+" > Speaker() -> not running anymore, stopped.");
				// Normal end after stop(), which releases the track itself, unless it came while
				// the track was being built and found none.
				CLock.getInstance().myLock();
				if(!running && track != null){
					track.release();
					track = null;
				}
				CLock.getInstance().myUnlock();
				// False means the loop ended because running was cleared or a short write broke
				// it.
				return false;
			}
			else{
				if(track != null)
					track.release();

				errorMessage = "[Player] ERROR: Could not create the AudioTrack using different stream_types, Reason: AudioTrack.STATE_UNINITIALIZED";
				Log2.fatal(logTag, "["+getClass().getName() + "]"+" > Speaker() "+"" + errorMessage);
			}
			CLock.getInstance().myUnlock();
		}
		else if(iBufferSize == AudioTrack.ERROR_BAD_VALUE){
			errorMessage= "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
			retVal = true;
		}
		else if(iBufferSize == AudioTrack.ERROR){
			errorMessage= "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
			retVal = true;
		}
		else{
			// Positive minimum sizes below 320 are refused as too small.
			errorMessage = "[Player] ERROR: Buffer size too small, size: " + iBufferSize;
			Log2.warning(logTag, errorMessage);
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Sets full gain through setVolume. A failure is only logged, and playback goes on.
	 */
	private void setVolumeForApi21(){
		Log2.info(logTag,"["+getClass().getName() + "]"+" > setVolumeLvl21() -> call setVolume() to: " + Float.toString(1.0F));
		if(track != null) {
			if (track.setVolume(1.0F) == AudioTrack.ERROR_INVALID_OPERATION) {
				Log2.error(logTag, "["+getClass().getName() + "]"+" > Speaker() " + "setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
			}
		}
	}

	/**
	 * Sets full gain on both channels through setStereoVolume. A failure is only logged.
	 */
	private void setVolumeLegacy(){
		Log2.info(logTag,"["+getClass().getName() + "]"+" > setVolumeLvl3() -> call setStereoVolume() to: " + Float.toString(1.0F));
		if(track != null) {
			if (track.setStereoVolume(1.0F, 1.0F) == AudioTrack.ERROR_INVALID_OPERATION) {
				Log2.error(logTag, "["+getClass().getName() + "]"+" > Speaker() " + "setVolumeLvl3 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
			}
		}
	}
}
