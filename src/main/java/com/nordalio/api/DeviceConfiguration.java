/*
 * Holds per-device settings: whether the jack is on top, an always-have-audio-focus flag, a user
 * message, and the device's AudioConnectionParams. toString combines these with the device model.
 */
package com.nordalio.api;

import android.os.Build;

public class DeviceConfiguration
{
	private boolean jackOnTop=false;
	public boolean isJackOnTop() 
	{
		return jackOnTop;
	}

	public void setJackOnTop(boolean jackOnTop) 
	{
		this.jackOnTop = jackOnTop;
	}

	private boolean alwaysHaveAudioFocus;
	public boolean isAlwaysHaveAudioFocus() 
	{
		return alwaysHaveAudioFocus;
	}
	public void setAlwaysHaveAudioFocus(boolean alwaysHaveAudioFocus) 
	{
		this.alwaysHaveAudioFocus = alwaysHaveAudioFocus;
	}
	
	private String userMessage;
	public String getUserMessage()
	{
		return userMessage;
	}
	public void setUserMessage(String userMessage)
	{
		this.userMessage = userMessage;
	}
	
	/**
	 * Each configuration gets its own AudioConnectionParams built from the platform-derived
	 * defaults. It must stay non-null, because toString dereferences it.
	 */
	private AudioConnectionParams audioConnectionParams = new AudioConnectionParams();
	public AudioConnectionParams getAudioConnectionParams()
	{
		return audioConnectionParams;
	}
	public void setAudioConnectionParams(AudioConnectionParams audioConnectionParams)
	{
		this.audioConnectionParams = audioConnectionParams;
	}
	
	/**
	 * Package-private, so instances can only be created inside com.nordalio.api.
	 */
	DeviceConfiguration()
	{
		
	}

	@Override
	public String toString()
	{
		// userMessage is not included in the text. The audio part reads "audio (, samples/bit: …)"
		// because the embedded text begins with its own separator.
		return "model: " + Build.MODEL + 
				", jackOnTop: " + jackOnTop +
				", alwaysHaveAudioFocus: " + alwaysHaveAudioFocus +
				", audio (" + audioConnectionParams.toString() + ")";
	}
	
}
