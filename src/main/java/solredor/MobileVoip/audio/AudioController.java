/*
 * Wraps the platform AudioManager in a lazily created singleton that must be given a Context
 * through init before any call that touches AudioManager has an effect, because each such method
 * first checks audioManager for null. Most public methods take CLock and then ScopeLock, and
 * release them in reverse order in a finally block. State comes in pairs. saveAudioState snapshots
 * mode, volumes, mute, speakerphone and Bluetooth SCO, and restoreAudioState writes that snapshot
 * back. setCallAudioMode records the mode that restoreAudioMode reinstates. Gain and volume
 * percentages go both to the stored preferences and to Media, and sample-rate support is found by
 * building and releasing a throwaway recorder or track.
 */
package solredor.MobileVoip.audio;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.DeviceInfo.CDeviceInfo;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import solredor.MobileVoip.net.Log2;
import solredor.MobileVoip.net.ScopeLock;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

/**
 * Controls the device audio routing, volumes and audio focus.
 *
 */
public class AudioController {
    
	/**
	 * Set on the first getInstance call and not reset anywhere in this class, so every caller
	 * shares one controller.
	 */
	private static AudioController instance = null;
    private Context context;
    private AudioManager audioManager = null;

    /**
     * Both volume fields stay -1 until saveAudioState copies the stream volumes into them.
     */
    private int previousMusicVolume = -1;
    private int previousVoiceCallVolume = -1;
    /**
     * Filled only by saveAudioState, together with the other previous* fields; savedState tells
     * whether that snapshot exists yet.
     */
    private int previousMode;
    /**
     * Mode seen when setCallAudioMode last ran; it stays -1 until then, and restoreAudioMode
     * writes whatever it holds.
     */
    private int savedAudioMode = -1;
    private boolean previousMicMute;
    private boolean previousSpeakerphone;
    private boolean previousBluetoothSco;

    /**
     * Stream that the volume keys are bound to and that initAudioManager2 uses to choose between
     * music and call volume; it starts as the voice-call stream.
     */
    private int audioStreamType = AudioManager.STREAM_VOICE_CALL;
    /**
     * Set by saveAudioState and never cleared, so every restoreAudioState after the first snapshot
     * reapplies the latest snapshot.
     */
    private boolean savedState = false;

    
	private AudioController()
	{
        // Field initializers run before the constructor body, so mAfChangeListener is already
        // built when it is logged here.
        Log2.debug("media", "AudioController -> mAfChangeListener: " + mAfChangeListener + " created.");    
	}
	/**
	 * Creates the controller on first use; later calls return the same object.
	 */
	public static AudioController getInstance()
	{
		if (instance==null)
		{
			instance = new AudioController();
		}
		return instance;
	}
	/**
	 * Stores the context and fetches AudioManager; the routing, focus and volume methods do
	 * nothing until this has run.
	 */
	public void init(Context context)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
        try
        {
            this.context = context;
        
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            
            // -99 marks a gain that was never stored. setMicrophoneGain below stores one, so these
            // defaults are seeded only on the first init. Example: a fresh install reads -99 and
            // writes all four settings, while a later init reads, say, 80 and skips them.
            if (MobileApplication.instance.preferences.getStoredInt("MicrophoneGainPercentage", -99) == -99)
            {
                final int speakerVolumePercent = AudioPreferences.getInstance().getSpeakerVolumePercentage(true);

                setMicrophoneGain(AudioPreferences.getInstance().getMicrophoneGainPercentage(true));	
                setSpeakerVolume(speakerVolumePercent);
                setBoostSpeakerVolume(AudioPreferences.getInstance().isBoostSpeakerVolumeEnabled(true));	
                setBoostMicrophoneVolume(AudioPreferences.getInstance().isBoostMicrophoneVolumeEnabled(true));	
            }
        }
        catch (Throwable e)
        {
            // Any failure is logged and swallowed, so init still releases both locks and the
            // caller carries on.
            Log2.error("media", "Init Failed, unable to set stream volume");
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
	}
    /* Decides whether the VCCB echo canceller is used instead of the device's one.
     */ 
    public boolean useVccbEchoCanceller()
    {
        boolean res = false;
		CLock.getInstance().myLock();
		ScopeLock.enter();

        try
        {
            // VCCB is chosen when the mode is 0, or, below Honeycomb, when the mode is anything
            // but -1; either way the CPU must also report VFP support. Example: mode 2 on API 10
            // with VFP gives true, mode 2 on API 14 gives false, and mode 0 without VFP gives
            // false.
            if (((AudioPreferences.getInstance().getEchoCancellerMode() == 0)
                    || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (AudioPreferences.getInstance().getEchoCancellerMode() != -1)))
                    && CDeviceInfo.getInstance().HasVfpSupport())
            {
                ScopeLock.log(this, "Using VCCB Echo canceller");
                Log2.debug("media", "Using VCCB Echo Canceller");
                res = true;
            }
            else
            {
                ScopeLock.log(this, "NOT using VCCB Echo canceller");
                Log2.debug("media", "NOT using VCCB Echo Canceller");
            }
        }
       finally
        {
            ScopeLock.exit();
    		CLock.getInstance().myUnlock();
        }
        return res;
    }
    /**
     * Persists the percentage under the key that init also reads as its first-run marker, then
     * hands it to the media engine.
     */
    public void setMicrophoneGain(int MicrophoneGainPercentage)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		
		try
        {
	        MobileApplication.instance.preferences.setInt("MicrophoneGainPercentage", MicrophoneGainPercentage);
	        Media.getInstance().SetMicrophoneGainPercentage(MicrophoneGainPercentage);
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
	}
    
	/**
	 * Same pattern for speaker volume; getSpeakerVolume reads this key back.
	 */
	public void setSpeakerVolume(int speakerVolumePercent)
	{
		CLock.getInstance().myLock();
        ScopeLock.enter();

        try
        {
        	MobileApplication.instance.preferences.setInt("SpeakerVolumePercentage", speakerVolumePercent);
            Media.getInstance().SetSpeakerVolumePercentage(speakerVolumePercent);
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
	}
	/**
	 * Reads only the stored preference, without the lock and without asking Media; returns 100
	 * before any setSpeakerVolume.
	 */
	public int getSpeakerVolume()
	{
		return MobileApplication.instance.preferences.getInt("SpeakerVolumePercentage", 100);
	}
    /**
     * The snapshot is taken only after init; before that savedState stays false and
     * restoreAudioState does nothing.
     */
    public void saveAudioState()
    {
        CLock.getInstance().myLock();
        ScopeLock.enter();

        try
        {
            if (audioManager != null)
            {
            	savedState = true;
                previousMode = audioManager.getMode();
                previousMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                previousVoiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                previousMicMute = audioManager.isMicrophoneMute();
                previousSpeakerphone = audioManager.isSpeakerphoneOn();
                previousBluetoothSco = audioManager.isBluetoothScoOn();
            }
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // This method restores the audio routing and global audio settings to what they were before
    public void restoreAudioState()
    {
        CLock.getInstance().myLock();
        ScopeLock.enter();
        
        try
        {
        	if(savedState == true)
        	{
	            if (audioManager != null)
	            {
	                // The volumes in effect right now are handed to AudioSettings before the
	                // snapshot values overwrite them.
	                AudioSettings.getInstance().setVolumes(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));					
	                // The mode goes back first. The speakerphone flag is set last, and
	                // resetSpeakerphone may then toggle it again after a delay.
	                audioManager.setMode(previousMode);	
	                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume,0);
	                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVoiceCallVolume,0);
	                audioManager.setBluetoothScoOn(previousBluetoothSco);
	                audioManager.setMicrophoneMute(previousMicMute);
	                audioManager.setSpeakerphoneOn(previousSpeakerphone);
	                resetSpeakerphone();
	            }
        	}
        }
        catch (Throwable e)
        {
            // Failures are only logged, so if one call throws, the steps after it in the restore
            // are not applied.
            Log2.error("media", "Failed, unable to restore old audioManager settings");
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
    }
    // toggles the speakerphone twice after a short delay, leaving it in its previous state
    public void resetSpeakerphone()
    {
        CLock.getInstance().myLock();
        ScopeLock.enter();
        
        try
        {
        	// Acts only when the 16 kHz microphone preference is on and init has run; otherwise
        	// the method does nothing.
        	if (AudioPreferences.getInstance().is16kHzMicrophoneEnabled() && audioManager != null)
        	{
        		// The thread runs after this method has returned and released both locks, so its
        		// two toggles happen without them. Example: with the speaker on, the first toggle
        		// turns it off and the second turns it on again, about 1.6 s after the call.
        		new Thread()
        		{
        			@Override
        			public void run() 
        			{
        				try
        				{
        					Thread.sleep(1600);
        					audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        					audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());		
        				}
        				catch(Exception ex)
        				{
        					ex.printStackTrace();
        				}
        			}
        		}.start();
        	}
        }
        finally
		{
        	ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
    }	
    /**
     * Remembers the current mode, then switches to the ringing mode from AudioPreferences. Calling
     * this twice before restoreAudioMode overwrites the saved mode with the ringing mode.
     */
    public void setCallAudioMode(Context context)
    {
		CLock.getInstance().myLock();
		ScopeLock.enter();
        
        try
        {
	        if (audioManager != null)
	        {
	            savedAudioMode = audioManager.getMode();
	            audioManager.setMode(AudioPreferences.getInstance().getRingingAudioMode());
	        }
        }
        catch (Throwable e)
        {
            Log2.error("media", "Failed, unable to set audio mode");
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
    }
    /**
     * Writes back savedAudioMode, which is -1 if setCallAudioMode never ran.
     */
    public void restoreAudioMode(Context context)
    {
		CLock.getInstance().myLock();
		ScopeLock.enter();
		        
        try
        {
        	if (audioManager != null)
        	{
        		audioManager.setMode(savedAudioMode);
        	}
        }
        catch (Throwable e)
        {
            Log2.error("media", "Failed, unable to reset audio mode");
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
        

	}
    
    /**
     * One listener object is passed to both requestAudioFocus and abandonAudioFocus, and the
     * system matches the two calls by this object.
     */
    private AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            Log2.debug("media", "onAudioFocusChange -> AUDIOFOCUS CHANGED"); 
           
            // A full or transient loss makes the controller give up focus itself; a duckable loss
            // or a regain is only logged.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            	Log2.debug("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS");                
                // abandonAudioFocus takes CLock, so this callback waits while another thread holds
                // it.
                abandonAudioFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {      
                Log2.debug("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT"); 
                abandonAudioFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Log2.debug("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            	Log2.debug("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_GAIN");
                
            }
            Log2.debug("media", "onAudioFocusChange -> focusChange: " + focusChange);
        }
    };

    /**
     * Returns GRANTED without asking the system when the focus preference is not 1 or init has not
     * run.
     */
    public int requestAudioFocus2(int streamType)
    {
        // GRANTED unless the request is made and refused.
        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		CLock.getInstance().myLock();
		ScopeLock.enter();
		
        try
        {
            ScopeLock.log(context, "streamType: " + streamType);

            int apiLevelOver8 = AudioSettings.getInstance().isApiLevelAbove8();
            // check whether the PreferenceSetting, for request audio focus, is set or not
            if (AudioPreferences.getInstance().getAudioFocusRequest(apiLevelOver8) == 1) 
            {
                // Any stream other than voice call is labelled STREAM_MUSIC in the logs, whatever
                // its real type.
                String SType = null; // For printing the volume type on Log
                
                if (streamType == AudioManager.STREAM_VOICE_CALL) {
                	SType = "STREAM_VOICE_CALL";
                }else{
                	SType = "STREAM_MUSIC";
                }

                // AUDIOFOCUS_GAIN_TRANSIENT asks for focus for a limited time, so the previous
                // holder can expect it back after abandonAudioFocus.
                if (audioManager != null)
                    result = 
                    audioManager.requestAudioFocus(mAfChangeListener, streamType,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                else
                	result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;


                // A refusal is also written to ServiceLog, and the refused code is still returned
                // to the caller.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    ScopeLock.log(null, "requestAudioFocus" + " => GRANTED!!" + " (result = " + SType + ")");
                    Log2.debug("media", "AudioFocus granted for" + SType + ", mAfChangeListener: " + mAfChangeListener );
                } else {
                    ScopeLock.log(null, "requestAudioFocus" + " => NOT GRANTED!! (result = " + SType + ")");
                    Log2.error("media", "AudioFocus NOT granted for" + SType);
                    ServiceLog.log(getClass().getName() + ".requestAudioFocus() > AudioFocus NOT granted for" + SType);
                }

            }
        }
        finally
        {
      		ScopeLock.exit();
    		CLock.getInstance().myUnlock();
        }
		

        return result;
    }
    /**
     * Also called from the focus listener on loss; an error from the system call is logged and
     * swallowed.
     */
    public void abandonAudioFocus()
    {
		CLock.getInstance().myLock();
		ScopeLock.enter();
		
        try
        {
        	if ( audioManager != null && mAfChangeListener != null)
        	{
	        	int result = audioManager.abandonAudioFocus(mAfChangeListener); 
	        	Log2.debug("media", "AbandonAudioFocus > result: " + result + ", mAfChangeListener: " + mAfChangeListener );
        	}
        }
        catch (Throwable e)
        {
            Log2.error("media", "Failed, unable to abandon audio focus", e);
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the flag under the same key twice, first as a boolean and then as 1 or 0. It takes no
     * lock and does not pass the flag to Media.
     */
    public void setBoostSpeakerVolume(boolean enabled)
    {
    	MobileApplication.instance.preferences.setBoolean("BoostSpeakerVolume", enabled);
    	MobileApplication.instance.preferences.setInt("BoostSpeakerVolume", enabled ? 1 : 0);
    }
    /**
     * Same two writes for the microphone boost flag.
     */
    public void setBoostMicrophoneVolume(boolean enabled)
    {
    	MobileApplication.instance.preferences.setBoolean("BoostMicrophoneVolume", enabled);
    	MobileApplication.instance.preferences.setInt("BoostMicrophoneVolume", enabled ? 1 : 0);
    }
        
    /**
     * Maps a 0 to 100 percentage onto the stream's own index scale, truncating toward zero, and
     * runs without the locks. Example: 50% on a stream whose maximum is 15 gives 7.5, which is set
     * as 7; 100% gives 15.
     */
    public void setStreamVolumePercent(int streamType, int volume)
    {
        double newVolume;
        
        if (audioManager != null)
        {                           
            try
            {
                {
                    newVolume = volume / 100.0;
                    newVolume *= audioManager.getStreamMaxVolume(streamType);
                    audioManager.setStreamVolume(streamType, (int) newVolume,0); 
                }   
            }
            catch (SecurityException e)
            {
                // A SecurityException leaves the volume unchanged and is logged rather than passed
                // to the caller.
                ServiceLog.log(getClass().getName() + ".setStreamVolume() > Exception:" + e.toString());
            }
        }
    }

    /**
     * Records the stream and binds the volume keys of the current activity to it, or of the
     * previous activity when none is current; with neither, only the field changes.
     */
    public void setAudioStreamType2(int type)
    {
    	Log2.debug("media", "setAudioStreamType() -> type: " + type);  
    	this.audioStreamType = type;

    	
        BaseActivity activity = (BaseActivity.currentActivity != null) ?  BaseActivity.currentActivity : BaseActivity.previousActivity;
        if (activity != null)
        {
    		Log2.debug("media", "setAudioStreamType() -> setVolumeControlStream: " + type + ", activity: " + activity);
        	activity.setVolumeControlStream(type);                	
        }                	
    }
    /**
     * Applies the call audio settings, then the stored music volume if audioStreamType is music,
     * or the call volume for any other type. It reads audioStreamType, so setAudioStreamType2
     * should run before it.
     */
    public void initAudioManager2()
    {
    		
        Log2.debug("media", ">>>>>>>>>>>>>>>>>>> initAudioManager() " + "<<<<<<< using m_iAudioStreamType: " + audioStreamType + " <<<<<<<<<<< ");

        AudioPreferences.getInstance().applyCallAudioSettings();

        if (audioStreamType == AudioManager.STREAM_MUSIC)
        {
            AudioPreferences.getInstance().applyMusicVolume(true);
        } 
        else
            AudioPreferences.getInstance().applyCallVolume(true);           
    }  
    public int getAudioStreamType()
    {
		return audioStreamType;
    }
    /**
     * Unlike setCallAudioMode, this neither saves the old mode nor takes the lock.
     */
    public void setAudioMode(int mode)
    {
		try
		{
			if (audioManager != null)
				audioManager.setMode(mode);
		}
		catch (Throwable e)
		{
		   Log2.error("media", "Failed, unable to set audio mode", e);
		}
    }
    /**
     * Nothing here records the previous value; only a snapshot from saveAudioState puts it back.
     */
    public void setSpeakerphoneOn(boolean on)
    {
		CLock.getInstance().myLock();
		ScopeLock.enter();
		
        try
        {

        	ScopeLock.log(context, "Switch to Speaker: " + on);	          	   
        	if (audioManager != null)
        		audioManager.setSpeakerphoneOn(on);
        }
        catch (Throwable e)
        {
		   Log2.error("media", "Failed, unable to set speakerphone on",e);
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
    }
    public void switchAudioManagerModeInCall2()
    {
		CLock.getInstance().myLock();
		ScopeLock.enter();
		 
		try
		{
			ScopeLock.log(context, "switchAudioManagerModeInCall() Samsung mode");

			if (audioManager != null)
			{
				// Writes the active stream's current volume back to itself before entering
				// MODE_IN_CALL.
				audioManager.setStreamVolume(getAudioStreamType(), audioManager.getStreamVolume(getAudioStreamType()), 0);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			try
			{
				// Both locks are held during the 200 ms wait, so other locked callers of this
				// class block for at least that long.
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		catch (SecurityException e)
		{
			ServiceLog.log(getClass().getName() + ".switchAudioManagerModeInCall() > Exception:" + e.toString());
		}
       finally
       {
    	   ScopeLock.exit();
    	   CLock.getInstance().myUnlock();
       }
    }
    /**
     * Probes one rate by building a mono 16-bit recorder on the voice-communication source, or a
     * track on the given stream, and checking that it reached the initialized state. The object is
     * released at once. Example: 16000 Hz on MICROPHONE returns true only if getMinBufferSize does
     * not report ERROR_BAD_VALUE and the recorder initializes.
     */
    public boolean isSampleRateSupported2(int sampleRateInHz, AudioDevice device, int streamType)
    {	
        AudioRecord audioRecord = null;
        AudioTrack audioTrack = null;
        boolean isSupported = false;
        String sErr ="";
        
		CLock.getInstance().myLock();
		ScopeLock.enter();

        try
        {
            ScopeLock.log(context, "Indexing " + sampleRateInHz + "Hz Sample Rate, device: " + device + ", streamType: " + streamType);                 

            // check whether the device's microphone or speaker supports the given sampling rate
            switch (device)
            {
                case MICROPHONE: 
                    {                       
                        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

                        int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                                                                      AudioFormat.CHANNEL_IN_MONO,
                                                                      audioEncoding);

                        // Test if an AudioRecord instance can be initialized with the given parameters
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
                        {                       
                            audioRecord =
                                new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                        		sampleRateInHz, 
                                        		AudioFormat.CHANNEL_IN_MONO, 
                                        		audioEncoding, 
                                        		bufferSize);

                            if (audioRecord != null)
                            {
                                // Check that the recorder initialized with the given sampling rate
                                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                                {
                                   String s = 
                                   "isSampleRateSupported() has found settings supported by the device:" +
                                        "\nSource     = MICROPHONE" + 
                                        "\nsRate      = " + sampleRateInHz + "Hz" + 
                                        "\nBufferSize = " + bufferSize + 
                                        "\nChannel    = MONO" +
                                        "\nEncoding   = 16BIT";                                         
                                   ScopeLock.log(context, s);
                                   isSupported = true;
                                }                               
                                else
                                    isSupported = false;

                                // Released whether or not it initialized, so the probe keeps no
                                // microphone open.
                                audioRecord.release(); 
                                audioRecord = null;
                            }
                            else
                            {
                    			isSupported = false;
                    			sErr = "AudioRecord (microphone) could not be initialized.";
                    			ScopeLock.log(context, sErr);
                            }
                        }
                        else
                        {
                			isSupported = false;
                			sErr = "Incorrect buffer size detected.";
                			ScopeLock.log(context, sErr);
                        }
                    }
                    break;

                case SPEAKER: 
                    {                     
                        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

                        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                                			        				 AudioFormat.CHANNEL_OUT_MONO,
                                			        				 audioEncoding);

                        // Test if an AudioTrack instance can be initialized with the given parameters
                        if (bufferSize != AudioTrack.ERROR_BAD_VALUE)
                        {                       
                           audioTrack =
                                new AudioTrack(
                                		       streamType, 
                                		       sampleRateInHz, 
                                		       AudioFormat.CHANNEL_OUT_MONO, 
                                		       audioEncoding,
                                		       bufferSize, 
                                		       AudioTrack.MODE_STREAM);

                            if (audioTrack != null)
                            {                               
                                // Check that the track initialized with the given sampling rate
                                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                                {
                                    String s = 
                                        "isSampleRateSupported() has found settings supported by the device:" +
                                        "\nSource     = SPEAKER" + 
                                        "\nStreamType = " + streamType + 
                                        "\nsRate      = " + sampleRateInHz + "Hz" + 
                                        "\nBufferSize = " + bufferSize + 
                                        "\nChannel    = MONO" +
                                        "\nEncoding   = 16BIT";                                   
                                    ScopeLock.log(context, s);
                                    isSupported = true;
                                }
                                else
                                    isSupported = false;                              

                                // Released in both outcomes, as with the recorder.
                                audioTrack.release(); 
                                audioTrack = null;
                            }
                            else
                            {
                    			isSupported = false;
                    			sErr = "AudioTrack (speaker) could not be initialized";
                    			ScopeLock.log(context, sErr);

                            }
                        }
                        else
                        {
                			isSupported = false;
                			sErr = "Incorrect buffer size detected.";
                			ScopeLock.log(context, sErr);

                        }
                    }
                    break;
                    
                default: 
	                {
		                isSupported = false;
		                sErr = "Not supported Device used.";
	        			ScopeLock.log(context, sErr);
	                }
            } // switch
        }
        catch (IllegalArgumentException e)
        {
			// An IllegalArgumentException from a constructor lands here and leaves isSupported
			// false.
			sErr = "Exception caught, error: " + e.toString();
			ScopeLock.log(context, sErr);
        }
        finally
        {
            ScopeLock.exit();
            CLock.getInstance().myUnlock();
        }
        
        // The not-supported message is logged after both locks are released.
        if (!isSupported)
        {
        	ScopeLock.log(context, "The " + sampleRateInHz + "Hz Sampling Rate is not supported on this device");
        }
        
        return isSupported;
    }
    public boolean isWiredHeadsetOn()
    {
    	// Returns false before init.
    	return audioManager != null ? audioManager.isWiredHeadsetOn() : false;
    }
	/**
     * Enumeration class for audio devices.
     */
    public enum AudioDevice
    {
        /**
         * Selects which branch isSampleRateSupported2 probes.
         */
        MICROPHONE,
        SPEAKER;
    }

}
