/*
 * Derives device-specific audio defaults from build data (model, manufacturer, brand, SDK level
 * and os.arch) and turns stream volume indexes into stored percentages that AudioPreferences falls
 * back on. It is a lazily created single instance, and init must be given a Context to obtain the
 * AudioManager. Until then, speakerphone mode lookups fall back to MODE_NORMAL, stored volumes
 * read as 100 and setVolumes saves 10 for both streams. Several checks are substring matches
 * against upper-cased build strings, while others compare whole strings ignoring case.
 */
package solredor.MobileVoip.audio;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.media.AudioManager;

import solredor.MobileVoip.net.ScopeLock;

import shared.MobileVoip.MobileApplication;

public class AudioSettings
{
	private static 	AudioSettings	instance		=	null;
	private			Context			context			=	null;
	private			AudioManager	audioManager	=	null;
	/**
	 * Upper-cased once at construction, so later contains checks compare against upper-case
	 * literals.
	 */
	private			String			deviceModel		=	android.os.Build.MODEL.toUpperCase();
	private			String			manufacturer	=	android.os.Build.MANUFACTURER.toUpperCase();
		
	public static	AudioSettings	getInstance()
	{
		if (instance == null)
			instance	=	new AudioSettings();
		return instance;
	}
	
	/**
	 * Must run before the mode and volume methods can use audioManager; without it they use fixed
	 * fallbacks.
	 */
	public	void	init(Context context)
	{
		this.context		=	context;
		this.audioManager	=	(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public	boolean	isSrtpAvailable()
	{
		ScopeLock.enter();
		ScopeLock.exit();
		return true;
	}
	
	public	boolean	isApiLevel14OrAbove()
	{
		ScopeLock.enter();
		try
		{
			return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		} finally {
			ScopeLock.exit();
		}
	}
		
	public	int		getDefaultEchoCancellerMode()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		int i = 0;
		ScopeLock.exit();
		CLock.getInstance().myUnlock();
		return i;
	}
	
	public	int		getLastAudioMethod()
	{
		ScopeLock.enter();
		try
		{
			// When os.arch contains "I686" in any case the default is 1, otherwise 0; a stored
			// "LAST_AUDIO_METHOD" overrides it.
			int defaultMethod = System.getProperty("os.arch").toUpperCase().contains("I686") ? 1 : 0;
			return (MobileApplication.instance.preferences.loadInt("LAST_AUDIO_METHOD", defaultMethod));
		} finally {
			ScopeLock.exit();
		}
	}
	
	public	static	boolean	isSamsungSpecialModel()
	{
		ScopeLock.enter();
		try
		{
			// Reads Build.MODEL directly because the method is static and cannot use the instance
			// field. Each check is a substring match, so model names that extend a listed one also
			// match.
			String deviceModel	=	android.os.Build.MODEL;

			if (	deviceModel.toUpperCase().contains("GT-I9100") ||	deviceModel.toUpperCase().contains("SPH-D700") ||
					deviceModel.toUpperCase().contains("SGH-I897") || 	deviceModel.toUpperCase().contains("SGH-T959") ||
					deviceModel.toUpperCase().contains("SCH-I500") || 	deviceModel.toUpperCase().contains("SCH-I400") ||
					deviceModel.toUpperCase().contains("NEXUS S") ||	deviceModel.toUpperCase().contains("GALAXY NEXUS") ||
					deviceModel.toUpperCase().contains("GT-P1000") ||	deviceModel.toUpperCase().contains("GT-S5300") ||
					deviceModel.toUpperCase().contains("GT-I5800") ||	deviceModel.toUpperCase().contains("GT-P75")
			   )
				return true;
			else
				return false;
		} finally {
			ScopeLock.exit();
		}
	}
	
	public	int		getMicGainForDevice()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			// The manufacturer check runs first, so an HTC device with model LT25I gets 175, not
			// 200.
			if	(		manufacturer.toUpperCase().contains("HTC")		||
						manufacturer.toUpperCase().contains("SC6820")	)
				return 175;
			if (deviceModel.contains("LT25I")	)
				return 200;

			return 100;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	int		getDefaultGainPercentage()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		int i = 100;
		ScopeLock.exit();
		CLock.getInstance().myUnlock();
		return i;
	}
	
	public	boolean	isHtcOrSc6820Device()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			if (manufacturer.toUpperCase().contains("HTC"))
				return true;
			if (manufacturer.toUpperCase().contains("SC6820"))
				return true;	

			return false;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	boolean	isLegacyDevice()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		boolean b = false;
		ScopeLock.exit();
		CLock.getInstance().myUnlock();
		return b;
	}
	
	public	boolean shouldUseLegacySpeakerRouting()
	{
    	// Fetches its own AudioManager from the application context, so it works whether or not
    	// init has run. It returns false whenever Bluetooth SCO is on; otherwise it returns true
    	// only up to API level 14.
    	AudioManager audioManager = (AudioManager) MobileApplication.instance.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    	
    	if (audioManager.isBluetoothScoOn()) return false;
		
    	return (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
	
	public	int		getAudioModeForCall()
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			int	callAudioMode	=	0;
			
			// Below API 14 the mode is MODE_NORMAL for manufacturers LGE, SPRD or SC6820, for
			// model GT-I9000 (a whole-string match ignoring case) and for isSamsungSpecialModel
			// matches, and MODE_IN_CALL otherwise. API 14 and up gets MODE_IN_COMMUNICATION.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if (	manufacturer.equalsIgnoreCase("LGE")	 ||
						manufacturer.equalsIgnoreCase("SPRD")	 ||
						android.os.Build.MODEL.equalsIgnoreCase("GT-I9000")	 ||
						manufacturer.equalsIgnoreCase("SC6820")  )
					{
						callAudioMode = AudioManager.MODE_NORMAL;
						ScopeLock.trace(context,  "getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_NORMAL}");
					}
				else if (	isSamsungSpecialModel())
				{
					callAudioMode = AudioManager.MODE_NORMAL;
				}
				else
				{
					callAudioMode = AudioManager.MODE_IN_CALL;
					ScopeLock.trace(context,  "getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_IN_CALL}");
				}
			}
			else
			{
				callAudioMode = AudioManager.MODE_IN_COMMUNICATION;
				ScopeLock.trace(context,  "getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");
			}

			return callAudioMode;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	int		getAudioModeForSpeakerPhone(boolean enable)
	{
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			int audioMode = 0;
			
			// Only pre-Froyo Samsung brands pick a mode from enable; other devices keep the
			// current AudioManager mode, or MODE_NORMAL before init.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO && android.os.Build.BRAND.equalsIgnoreCase("Samsung")) 
			{
				audioMode = enable ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL;
				ScopeLock.trace(context,  "getAudioManagerForSpeakerPhone() New AudioMode{AudioManager.MODE_IN_CALL}");
			} 
			else 
			{
				if (audioManager != null)	audioMode = audioManager.getMode();
				else						audioMode = AudioManager.MODE_NORMAL;
			}            						

			return audioMode;
		} finally {
			ScopeLock.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public	void	setVolumes(int volumeMusic, int volumeVoip)
	{
		ScopeLock.enter();
		try
		{
			// Both values start at 10 and are saved as 10 when init has not set audioManager.
			double volumeCall	=	10;
			double volumeMusicI	=	10;

			if (audioManager != null)
			{
				volumeMusicI	=	volumeMusic;
				// Converts a stream index to a percentage of that stream's maximum, truncated on
				// save: music 7 of a maximum of 15 gives 46.67, stored as 46.
				volumeMusicI	/=	audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
				volumeMusicI	*=	100;
				volumeCall		=	volumeVoip;
				volumeCall		/=	audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL);
				volumeCall		*=	100;
			}
			MobileApplication.instance.preferences.saveInt("AppStreamMusicVolume", (int)volumeMusicI);
			MobileApplication.instance.preferences.saveInt("AppStreamCallVolume", (int)volumeCall);
		} finally {
			ScopeLock.exit();
		}
	}
	
	public	int		getStoredMusicVolume()
	{
		int musicVolume = 100;

		// Before init this returns 100 without reading the stored value.
		if (audioManager != null)
		{
			musicVolume = MobileApplication.instance.preferences.loadInt("AppStreamMusicVolume", 100);
		}

		return musicVolume;
	}
	
	public	int		getStoredCallVolume()
	{
		int voipVolume = 100;

		if (audioManager != null)
		{
			voipVolume = MobileApplication.instance.preferences.loadInt("AppStreamCallVolume", 100);
		}

		return voipVolume;
	}
				
	public	int		getRingingMode()
	{
		return AudioManager.MODE_RINGTONE;
	}
	
	public	int		isApiLevelAbove8()
	{
		// Returns 1 for API 9 and up, and 0 for API 8 and below.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) return 	1;
		else									return 		0;
	}
	
	public	int		invertProximitySensorValues(String	name)
	{
		ScopeLock.enter();
		try
		{
			// String.matches needs the whole name to fit the pattern, so "GP2AP" returns 1 but
			// "GP2AP002" returns 0.
			if (name.matches("GP2AP"))
				return 1;
			if (name.matches("APDS9900"))
				return 1;

			return 0;
		} finally {
			ScopeLock.exit();
		}
	}
}
