/*
 * Holds one set of audio link settings: sample rate, samples per bit, two averaging periods, a
 * non-symmetric flag, debug options, and input and output buffer counts and sizes. A static
 * initializer asks the platform AudioManager for its output buffer size and sample rate on SDK 17
 * and newer. The first constructor call turns those readings and the SDK level into class-wide
 * defaults, which every new instance copies before its setters adjust it.
 */
package com.nordalio.api;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

public class AudioConnectionParams
{
	/*	Platform audio properties are read once when the class loads; the
	 *	per-SDK defaults are computed on first construction.
	 */
	
	public enum DebugConnectionTypes
	{
		NONE, HANDSHAKE_1, HANDSHAKE_2, FIRST_DATA;
		
		/**
		 * Returns the constant's position in declaration order, from 0 for NONE to 3 for
		 * FIRST_DATA. That is also its index in table, so table[HANDSHAKE_2.getNumericValue()] is
		 * HANDSHAKE_2.
		 */
		int getNumericValue()
		{
			return 
					(this == HANDSHAKE_1) ? 1 :
					(this == HANDSHAKE_2) ? 2 :
					(this == FIRST_DATA) ? 3 :
					0;
		}
		
		static DebugConnectionTypes table[] =
			new DebugConnectionTypes[]
			{
				NONE,
				HANDSHAKE_1,
				HANDSHAKE_2,
				FIRST_DATA
			};
	}
	

	private static int defaultSampleRate, defaultSamplesPerBit;
	
	private static int defaultNumInputBuffers, defaultInputBufferSize;
	private static int defaultNumOutputBuffers, defaultOutputBufferSize;
	
	/**
	 * Fallbacks kept when the SDK is below 17 or the platform properties can't be read.
	 */
	private static int api17outputFramesPerBuffer = 512;
	private static int api17outputSampleRate = 44100;	
	
	@TargetApi(17)
	private static void doInit()
	{
		if (Build.VERSION.SDK_INT >= 17)
		{
			String strFrames = null, strRate = null;
			try
			{
				strFrames = Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				strRate = Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				
				// Integer.valueOf throws NumberFormatException for a null or non-numeric property,
				// and the catch below absorbs it. Frames are parsed first, so a good frame count
				// with a bad rate updates the frames but leaves the rate at 44100.
				api17outputFramesPerBuffer = Integer.valueOf(strFrames);
				api17outputSampleRate = Integer.valueOf(strRate);
			}
			catch (RuntimeException ex)
			{
				// Swallowing the exception keeps the static initializer from failing with
				// ExceptionInInitializerError, so the class still loads with the fallbacks.
				Ugi.log("doInit", ex);
			}
		}
	}
	
	
	static 
	{
		doInit();
	}
	
	@TargetApi(17)
	private static void initDefaults()
	{
		// The rate stays 44100 unless SDK 17+ reports exactly 48000; a reported 32000, for
		// example, still gives 44100.
		defaultSampleRate = 44100;
		defaultSamplesPerBit = 12;
		
		if (Build.VERSION.SDK_INT >= 17)
		{
			defaultNumInputBuffers = 1;
			// On SDK 17+ there is one buffer each way, sized to the platform's frames per buffer
			// (512 when unread).
			defaultInputBufferSize = api17outputFramesPerBuffer;

			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = api17outputFramesPerBuffer;
			
			if (api17outputSampleRate == 48000)
				defaultSampleRate = 48000;
			defaultSamplesPerBit = 12;
		}
		else if (Build.VERSION.SDK_INT == 16)
		{
			defaultNumInputBuffers = 1;
			defaultInputBufferSize = 256;

			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = 256;
			
			defaultSamplesPerBit = 12;
		}
		else
		{
			defaultNumInputBuffers = 3;
			defaultInputBufferSize = 256;

			defaultNumOutputBuffers = 3;
			defaultOutputBufferSize = 256;

			defaultSamplesPerBit = 12;
		}
	}
	
	private int samplesPerBit;
	public int getSamplesPerBit() 
	{
		return samplesPerBit;
	}
	public void setSamplesPerBit(int samplesPerBit) 
	{
		this.samplesPerBit = samplesPerBit;
	}
	
	private int sampleRate;
	public int getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(int sampleRate) 
	{
		this.sampleRate = sampleRate;
	}
	
	private int sampleAveragingPeriod1;
	public int getSampleAveragingPeriod1() 
	{
		return sampleAveragingPeriod1;
	}
	public void setSampleAveragingPeriod1(int sampleAveragingPeriod1) 
	{
		this.sampleAveragingPeriod1 = sampleAveragingPeriod1;
	}
	
	private int sampleAveragingPeriod2;
	public int getSampleAveragingPeriod2() 
	{
		return sampleAveragingPeriod2;
	}
	public void setSampleAveragingPeriod2(int sampleAveragingPeriod2) 
	{
		this.sampleAveragingPeriod2 = sampleAveragingPeriod2;
	}
	
	private boolean sendNonSymmetric;
	public boolean getSendNonSymmetric() 
	{
		return sendNonSymmetric;
	}
	public void setSendNonSymmetric(boolean sendNonSymmetric) 
	{
		this.sendNonSymmetric = sendNonSymmetric;
	}
	
	private DebugConnectionTypes debugType;
	public DebugConnectionTypes getDebugType() 
	{
		return debugType;
	}
	public void setDebugType(DebugConnectionTypes debugType) 
	{
		this.debugType = debugType;
	}
	
	private int debugSampleCount;
	public int getDebugSampleCount() 
	{
		return debugSampleCount;
	}
	public void setDebugSampleCount(int debugSampleCount) 
	{
		this.debugSampleCount = debugSampleCount;
	}
	
	private int numInputBuffers;
	public int getNumInputBuffers() 
	{
		return numInputBuffers;
	}
	/**
	 * Replaces this instance's platform-derived default; the other three debugSet methods work the
	 * same way.
	 */
	public void debugSetNumInputBuffers(int numInputBuffers) 
	{
		this.numInputBuffers = numInputBuffers;
	}

	private int inputBufferSize;
	public int getInputBufferSize() 
	{
		return inputBufferSize;
	}
	public void debugSetInputBufferSize(int inputBufferSize) 
	{
		this.inputBufferSize = inputBufferSize;
	}

	private int numOutputBuffers;
	public int getNumOutputBuffers() 
	{
		return numOutputBuffers;
	}
	public void debugSetNumOutputBuffers(int numOutputBuffers) 
	{
		this.numOutputBuffers = numOutputBuffers;
	}

	private int outputBufferSize;
	public int getOutputBufferSize() 
	{
		return outputBufferSize;
	}
	public void debugSetOutputBufferSize(int outputBufferSize) 
	{
		this.outputBufferSize = outputBufferSize;
	}
	
	AudioConnectionParams()
	{
		// Every initDefaults branch sets defaultNumInputBuffers to 1 or 3, so zero means the
		// defaults are not yet computed, and later constructions skip the call.
		if (defaultNumInputBuffers == 0)
			initDefaults();
		
		samplesPerBit = defaultSamplesPerBit;
		sampleRate = defaultSampleRate;
		sampleAveragingPeriod1 = 0;
		sampleAveragingPeriod2 = 0;
		sendNonSymmetric = false;

		debugType = DebugConnectionTypes.NONE;
		debugSampleCount = 0;
		
		numInputBuffers = defaultNumInputBuffers;
		inputBufferSize = defaultInputBufferSize;
		numOutputBuffers = defaultNumOutputBuffers;
		outputBufferSize = defaultOutputBufferSize;
	}

	@Override
	public String toString()
	{
		// The text starts with a ", " separator and leaves out debugType and debugSampleCount.
		return
				", samples/bit: " + samplesPerBit +
				", samples/second: " + sampleRate +
				", sample averaging: " + sampleAveragingPeriod1 + "/" + sampleAveragingPeriod2 +
				(sendNonSymmetric ? ", non-symmetric" : "") +
				", input buffers: " + numInputBuffers + "/" + inputBufferSize +
				", output buffers: " + numOutputBuffers + "/" + outputBufferSize;
	}
}
