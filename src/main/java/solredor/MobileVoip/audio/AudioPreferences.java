/*
 * Resolves the app's per-device audio choices for calls. Each setting is an int in the application
 * preferences under a fixed key, with a fallback computed by AudioSettings from the device.
 * Boolean settings read true only when the stored value is 1. Getters that take a testing flag
 * then reread the same key from the testing store, using the normal result as its fallback. The
 * apply methods hand the resolved modes and volume percentages to AudioController, and
 * applyCallAudioSettings saves the current audio state that resetAudio later restores. Most
 * methods hold CLock and ScopeLock for the whole read or write.
 */
package solredor.MobileVoip.audio;

import JavaVoipCommonCodebaseItf.CLock;

import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.logic.FeatureFlags;
import solredor.MobileVoip.net.ScopeLock;
import solredor.MobileVoip.services.ServiceLog;
import solredor.StuntCalls.R;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.telemetry.Telemetry;

public class AudioPreferences
{
	private	static	AudioPreferences instance		=	null;
	
	private	AudioPreferences()
	{
	}
	
	/**
	 * Created on the first call and the same object is returned afterward; the private constructor
	 * keeps other classes from making more.
	 */
	public	static	AudioPreferences	getInstance()
	{
		if (instance == null)
			instance = new AudioPreferences();
		
		return instance;		
	}

	/**
	 * Reads with loadInt instead of getInt and takes only ScopeLock, not CLock; the default of 0
	 * leaves recording off until "EnableMicRecording" is stored as 1.
	 */
	public boolean isMicRecordingEnabled()
	{
		ScopeLock.enter();
		try
		{
			int defaultValue	=	MobileApplication.instance.preferences.loadInt("EnableMicRecording", 0);
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
			
			// Example: a stored 2 or -1 reads as false, not true.
			if (defaultValue == 1)
					return true;
			else	return false;
		} finally {
			ScopeLock.exit();
		}
	}
	
	public	boolean isSrtpEnabled()
	{
		// CLock is taken before ScopeLock.enter and released after ScopeLock.exit in the finally
		// block, so both are undone in reverse order even if a preference read throws; the methods
		// below follow the same pattern.
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
            // isSrtpAvailable always returns true, so SRTP stays on until "EnableSRTP" is stored as
            // something other than 1.
            int SECUREMODE_DEFAULT_VALUE	=	(AudioSettings.getInstance().isSrtpAvailable() ? 1 : 0);
            int defaultValue				=	MobileApplication.instance.preferences.getInt("EnableSRTP", SECUREMODE_DEFAULT_VALUE);
            ScopeLock.trace(this, "defaultValue: %d", defaultValue);
            
            if (defaultValue == 1)
                    return true;
            else	return false;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public boolean is16kHzMicrophoneEnabled()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// The default is 1 on API level 14 or above, so such a device with nothing stored
			// reads as enabled.
			int KHz16_DEFAULT_VALUE	=	(AudioSettings.getInstance().isApiLevel14OrAbove() ? 1 : 0);
			int defaultValue		=	MobileApplication.instance.preferences.getInt("16kHzMicrophone", KHz16_DEFAULT_VALUE);
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
			
			if (defaultValue == 1)
					return true;
			else	return false;			
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	boolean	isBoostSpeakerVolumeEnabled(boolean testing)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			int BOOST_SPEAKER_DEFAULT_VALUE	=	(AudioSettings.getInstance().isHtcOrSc6820Device() ? 1 : 0);
			int defaultValue				=	MobileApplication.instance.preferences.getInt("BoostSpeakerVolume", BOOST_SPEAKER_DEFAULT_VALUE);
			
			// The normal value, stored or device default, becomes the fallback for the testing
			// store, so a testing entry wins only when present. Example: on an HTC device with
			// nothing stored and a testing entry of 0, the value goes from 1 to 0 and the method
			// returns false.
			if (testing)
				defaultValue = MobileApplication.instance.preferences.getTestingInt("BoostSpeakerVolume", defaultValue);
			
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
			if (defaultValue == 1)
					return true;
			else	return false;			
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	boolean isBoostMicrophoneVolumeEnabled(boolean testing)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// isLegacyDevice always returns false, so the default is 0 and boosting needs a stored
			// 1.
			int BOOST_MIC_DEFAULT_VALUE	=	(AudioSettings.getInstance().isLegacyDevice() ? 1 : 0);
			int defaultValue			=	MobileApplication.instance.preferences.getInt("BoostMicrophoneVolume", BOOST_MIC_DEFAULT_VALUE);
			
			if (testing)
				defaultValue = MobileApplication.instance.preferences.getTestingInt("BoostMicrophoneVolume", defaultValue);
			
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
			if (defaultValue == 1)
					return true;
			else	return false;			
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	int		getEchoCancellerMode()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		// Declared outside the try so the value can be returned after the finally block has
		// released both locks.
		final int defaultValue;
		try
		{
			// getDefaultEchoCancellerMode always returns 0.
			final int defaultMode = AudioSettings.getInstance().getDefaultEchoCancellerMode();
			defaultValue		  = MobileApplication.instance.preferences.getInt("EchoCancellerMode", defaultMode);
			
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
		return defaultValue;
	}
	
	public	void	setEchoCancellerMode(int echoCancellerMode)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			MobileApplication.instance.preferences.setInt("EchoCancellerMode", echoCancellerMode);
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	int		getPreferredAudioMethod()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			final int lastAudioMethod = AudioSettings.getInstance().getLastAudioMethod();
			// When "PreferredAudioMethod" was never set, falls back to the stored
			// "LAST_AUDIO_METHOD", whose own default depends on the CPU architecture.
			return MobileApplication.instance.preferences.getInt("PreferredAudioMethod", lastAudioMethod);
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Logs the chosen method, records telemetry for it and stores it. The switch only builds a
	 * label, so values other than 0, 1 and -1 are still stored but logged with an empty name.
	 */
	public	void	setPreferredAudioMethod2(int audioMethod)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			ScopeLock.trace(this, "setPreferredAudioMethod: %d", audioMethod);
			String	sAudioMethod	= "";
			
			switch (audioMethod)
			{
				case 0:// java mode
					sAudioMethod = "Java";
				break;
				case 1:// open sles code
					sAudioMethod = "OpenSLES";
				break;
				case -1:
					sAudioMethod = "UnKnown";
					break;
			}
			ServiceLog.d( this.getClass().getName() + ".setPreferredAudioMethod() > use AudioMethod: " + sAudioMethod );
			
			Telemetry.instance.log(Telemetry.Category.Phone, String.format("SetPreferredAudioMethod ref: %s", sAudioMethod));
			
			MobileApplication.instance.preferences.setInt("PreferredAudioMethod", audioMethod);
			
			// The toast appears only when the custom test screen feature flag is on; the
			// preference is written either way.
			if (MobileApplication.instance.features.isEnabled(FeatureFlags.Feature.display_custom_testscreen))
			{
                MobileApplication.instance.toaster.show(MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched) + " to: " + sAudioMethod, Toast.LENGTH_SHORT, Gravity.CENTER);
        	}
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	} 
	
	public	boolean	isSamsungAudioManagerFixEnabled()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// The default is 1 on models that isSamsungSpecialModel matches, so those devices get
			// the in-call mode switch in applyCallAudioSettings unless the key is stored as 0.
			int samsungAudioManagerFix = MobileApplication.instance.preferences.getInt("UseSpecialSamsungAudioMangerFix", AudioSettings.isSamsungSpecialModel() ? 1 : 0);
			
			ScopeLock.trace(this, "defaultValue: %d", samsungAudioManagerFix);
			if (samsungAudioManagerFix == 1)
					return true;
			else	return false;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	int	getMicrophoneGainPercentage(boolean testing)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// Device default: 175 for HTC or SC6820 manufacturers, 200 for model LT25I, otherwise
			// 100.
			int deviceMicGain = AudioSettings.getInstance().getMicGainForDevice();
			// Normal reads use the stored "MicrophoneGainPercentage", and the testing override
			// reads the same key from the testing store.
			int micGainPercentage = MobileApplication.instance.preferences.getInt("MicrophoneGainPercentage", deviceMicGain);

			if (testing)
				micGainPercentage = MobileApplication.instance.preferences.getTestingInt("MicrophoneGainPercentage", micGainPercentage);

			ScopeLock.trace(this, "defaultValue: %d", micGainPercentage);
			return micGainPercentage;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public	int getSpeakerVolumePercentage(boolean testing)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// Falls back to 100 from getDefaultGainPercentage when nothing is stored.
			int defaultPercentage = AudioSettings.getInstance().getDefaultGainPercentage();
			int speakerVolumePercentage = MobileApplication.instance.preferences.getInt("SpeakerVolumePercentage", defaultPercentage);

			if (testing)
				speakerVolumePercentage = MobileApplication.instance.preferences.getTestingInt("SpeakerVolumePercentage", speakerVolumePercentage);

			ScopeLock.trace(this, "defaultValue: %d", speakerVolumePercentage);
			return speakerVolumePercentage;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// apply music volume
	public	void applyMusicVolume(boolean testing)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
            // restore stored values
            int musicVolume = AudioSettings.getInstance().getStoredMusicVolume();

            // Unlike the other testing overrides, the normal value here is the percentage
            // AudioSettings saved (100 if init was not called), not a getInt read; the testing key
            // is the same one setVolumes saves.
            if (testing)
                musicVolume = MobileApplication.instance.preferences.getTestingInt("AppStreamMusicVolume", musicVolume);

            ScopeLock.trace(this, "defaultValue: %d", musicVolume);

            // The value is a percentage, as written by AudioSettings.setVolumes, not a raw stream
            // index.
            AudioController.getInstance().setStreamVolumePercent(AudioManager.STREAM_MUSIC, musicVolume);
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// apply call volume
	public	void applyCallVolume(boolean testing)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
            // restore stored values
            int callVolume = AudioSettings.getInstance().getStoredCallVolume();

            if (testing)
                callVolume = MobileApplication.instance.preferences.getTestingInt("AppStreamCallVolume", callVolume);

            // Same flow as applyMusicVolume, but for the voice-call stream and without a trace.
            AudioController.getInstance().setStreamVolumePercent(AudioManager.STREAM_VOICE_CALL, callVolume);
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
		
	public	int			getAudioFocusRequest(int audioFocusRequest)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// The caller's argument is the default and comes back unchanged when
			// "RequestAudioFocus" was never stored.
			audioFocusRequest = MobileApplication.instance.preferences.getInt("RequestAudioFocus", audioFocusRequest);				
			ScopeLock.trace(this, "defaultValue: %d", audioFocusRequest);				

			return audioFocusRequest;				
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	int			getRingingAudioMode()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
            int ringingAudioMode = AudioSettings.getInstance().getRingingMode();

            // The default is AudioManager.MODE_RINGTONE from getRingingMode, replaced by any
            // stored "AudioManagerForRinging" value.
            ringingAudioMode = MobileApplication.instance.preferences.getInt("AudioManagerForRinging", ringingAudioMode);
            ScopeLock.trace(this, "defaultValue: %d", ringingAudioMode);
			
            return ringingAudioMode;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	void		applyCallAudioSettings()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{				
			// Saving state first lets resetAudio later restore what was in place before the call
			// changed the mode and the speakerphone.
			AudioController.getInstance().saveAudioState();
			
			int callAudioMode = AudioSettings.getInstance().getAudioModeForCall();
			
			callAudioMode = MobileApplication.instance.preferences.getInt("AudioManagerForCall", callAudioMode);
			
			// The Samsung in-call switch runs before setAudioMode, so the resolved call mode is
			// the last mode set.
			if (isSamsungAudioManagerFixEnabled())
				AudioController.getInstance().switchAudioManagerModeInCall2();
						
			AudioController.getInstance().setAudioMode(callAudioMode);
			
			// Each call setup turns the speakerphone off; applySpeakerPhoneSettings turns it on
			// later.
			AudioController.getInstance().setSpeakerphoneOn(false);
			
			AudioController.getInstance().resetSpeakerphone();				
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	void		applySpeakerPhoneSettings(boolean enable)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// On pre-Froyo Samsung devices the default depends on enable; elsewhere it is the
			// current AudioManager mode. A stored "AudioManagerForSpeakerPhone" value overrides
			// both.
			int audioMode	=	AudioSettings.getInstance().getAudioModeForSpeakerPhone(enable);
			int defaultMode	=	MobileApplication.instance.preferences.getInt("AudioManagerForSpeakerPhone", audioMode);
			ScopeLock.trace(this, "defaultValue: %d", defaultMode);

			AudioController.getInstance().setAudioMode(defaultMode);
			AudioController.getInstance().setSpeakerphoneOn(enable);
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	} 

	// handling of our user settings
	public boolean isProximityInverted(SensorEvent event)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// The event and its sensor name must be non-null. Only names that
			// invertProximitySensorValues matches exactly are inverted by default.
			int DEFAULT_VALUE	=	AudioSettings.getInstance().invertProximitySensorValues(event.sensor.getName());
			int defaultValue	=	MobileApplication.instance.preferences.getInt("InvertProximitySensorValues", DEFAULT_VALUE);
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
		
			if (defaultValue == 1)
					return true;
			else	return false;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	} 
	
	/**
	 * Takes neither lock and undoes the state saved by applyCallAudioSettings.
	 */
	public	void resetAudio()
	{
		AudioController.getInstance().restoreAudioState();
	}

	public	void		setProximitySensorEnabled(boolean	isEnabled)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// Stored as 1 or 0 to match isProximitySensorEnabled, which treats only 1 as true.
			MobileApplication.instance.preferences.setInt("EnableProximitySensor", (isEnabled  ? 1 : 0));
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public boolean isProximitySensorEnabled()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// The default is 1, so the sensor stays on until the user turns it off.
			int defaultValue = MobileApplication.instance.preferences.getInt("EnableProximitySensor", 1);
			ScopeLock.trace(this, "defaultValue: %d", defaultValue);
          
			if (defaultValue == 1)
					return true;
			else	return false;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	} 
}
