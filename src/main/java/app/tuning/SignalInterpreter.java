/*
 * Turns results from a native pitch analyser into a shared tuner state and events, and keeps that
 * analyser configured from DspParams settings. The constructor reads the settings into an
 * AnalysisConfig and subscribes a SettingsListener. Setting changes either update the config and
 * set pending poll flags, or schedule a delayed reinit 500 ms later. A PollingThread calls back
 * into reporter: onPollStart runs the delayed reinit once its deadline passes, onPollEnd adapts
 * oversampling to the measured load and sends pending threshold and strobe changes, and onResults
 * copies result slots into state and dispatches events. feedSamples passes audio on and from time
 * to time resends the native maximum latency.
 */
package app.tuning;

import android.os.SystemClock;

import app.prefs.AppPreferences;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.DutyCycleMeter;
import app.tuner.dsp.EventDispatcher;
import app.tuner.dsp.FrequencyMath;
import app.tuner.dsp.PitchReference;
import app.tuner.dsp.TemperamentTable;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.views.DaTunaViewSurface;
import com.ralletix.dsp.datuner.views.PaintCache;
import com.cyrolin.dsp.dspnative.NativeMethods;
import com.cyrolin.dsp.dspnative.PollingThread;

public class SignalInterpreter
{
	private static final String LOG_TAG = "SignalInterpreter";

	/**
	 * Set by the constructor and cleared by destroy only while it still points at that object.
	 * onFrame does nothing while it is null.
	 */
	private static SignalInterpreter instance = null;

	/**
	 * The live configuration. The settings listener, readSettings and onPollEnd all write to it,
	 * and native init, estimateLoad and feedSamples read it.
	 */
	private AnalysisConfig config = new AnalysisConfig();

	private SettingsListener settingsListener = new SettingsListener();

	/**
	 * About 96.33 dB, the span of a 16-bit range. Subtracting it from sensitivityDb turns the
	 * stored sensitivity into a negative threshold, and adding it to a peak turns the peak back
	 * into a stored sensitivity.
	 */
	public static final double maxDb = 20.0f * Math.log10(65536.0f); //20 * log10( 64k )
	public static final float maxDbFloat = (float) maxDb;
	/**
	 * Pitch from the frame before the latest one. onFrame saves it before overwriting
	 * state.pitchHz so that the "signal ended" event can report the note that just stopped.
	 */
	private double lastValue;
	/**
	 * Holds the previous state.channel, not a count. It is saved by onFrame and sent with event 2.
	 */
	private int frameCount;
	/**
	 * Starts at 0, so the first threshold request with a nonzero hysteresisDb sends a full
	 * pushMixerState.
	 */
	private float level;
	/**
	 * Set by the listener and by readSettings, then cleared and acted on in the next onPollEnd.
	 */
	private boolean strobeChanged;
	private boolean showStrobe;
	private int strobeType;
	/**
	 * Holds the last channel index that onFrame dispatched. The app_state 4 reset sets it to 0.
	 */
	private int lastBlockSize;

	/**
	 * Two duty-cycle meters, one for poll callbacks and one for audio callbacks. Their ratios are
	 * added to get the total load that drives the oversampling choice.
	 */
	private DutyCycleMeter cpuMeterPoll = new DutyCycleMeter();
	private DutyCycleMeter cpuMeterAudio = new DutyCycleMeter();

	class SettingsListener implements DspParams.ParamListener
	{
		@Override
		public void onPreferenceChanged( DspParams params, DspParams.Param param )
		{
			// Three outcomes: a nonzero changedValue schedules a full delayed reinit. updateState
			// calls requestStateUpdate, which sets analysisRequested. analysis calls
			// requestAnalysis, which sets stateRequested. onPollEnd answers these flags with
			// different native calls.
			int changedValue = 0;
			boolean analysis = false;
			boolean updateState = false;

			// Indexes 0, 3, 4 and 6 only change the detector threshold, and 7 toggles the FFT
			// trigger. Any other index returns without setting a flag.
			if( param.getName4().equals( "sens_settings" ) )
			{
				switch( param.index )
				{
					case 0:
						config.detector.sensitivityDb = (float) param.value.asDouble();
						updateState = true;
						break;

					case 3:
						config.detector.autoSensitivity = param.value.asInt() > 0;
						updateState = true;
						break;

					case 7:
						config.detector.fftTrigger = param.value.asInt() > 0;
						analysis = true;
						break;

					case 4:
						config.detector.autoOffsetDb = (float) param.value.asDouble();
						updateState = true;
						break;

					case 6:
						config.detector.hysteresisDb = (float) param.value.asDouble();
						updateState = true;
						break;

					default:

						return;
				}
			}
			else if( param.getName4().equals( "app_config" ) )
			{
				// these only flag the native strobe setting for the next poll
				switch( param.index )
				{
					case 5:
						boolean newShowStrobe = param.value.asInt() != 0;
						// With |= a flip and a flip back before the next poll still leave the flag
						// set. For example true, then false, then true resends the same mode.
						strobeChanged |= showStrobe != newShowStrobe;
						showStrobe = newShowStrobe;
						break;
					case 6:
						int newStrobeType = param.value.asInt();
						strobeChanged |= newStrobeType != strobeType;
						strobeType = newStrobeType;
						break;
					// defaultLevel also feeds the oversampling decision in onPollEnd. Any other
					// app_config index falls out of the switch with no flag set.
					case 14:
						PaintCache.defaultLevel = param.value.asInt();
						changedValue = 1;
						break;
				}
			}
			else if( param.getName4().equals( "fs_in" ) )
			{
				// Every index of fs_in forces a reinit, and readSettings then recomputes fftScale
				// from the new rate.
				config.sampleRate = (float) param.value.asDouble();
				changedValue = 1;
			}
			else if( param.getName4().equals( "note_res_ms" ) )
			{
				int newNoteRes;
				switch( param.index )
				{
					case 0:
						newNoteRes = param.value.asInt();
						// Only a real change schedules the delayed reinit. minStrengthPercent and
						// selectivityCents are floats and are compared after an int cast.
						changedValue = newNoteRes != config.averagingMs ? 1 : 0;
						config.averagingMs = newNoteRes;
						break;

					case 4:
						newNoteRes = param.value.asInt();
						// For example, a stored 50.0 against a new 50 counts as no change, so no
						// reinit is scheduled.
						changedValue = newNoteRes != (int) config.minStrengthPercent ? 1 : 0;
						config.minStrengthPercent = newNoteRes;
						break;
					case 2:
						newNoteRes = param.value.asInt();
						changedValue = newNoteRes != (int) config.selectivityCents ? 1 : 0;
						config.selectivityCents = newNoteRes;
						break;
					case 5:
						newNoteRes = param.value.asInt();
						changedValue = newNoteRes != config.minNoteMs ? 1 : 0;
						config.minNoteMs = newNoteRes;
						break;
					default:
						return;
				}
			}
			else if( param.getName4().equals( "freq_anal_config" ) )
			{
				// Only index 0 is read here; other freq_anal_config indexes return without effect.
				if( param.index == 0 )
				{
					config.minDetectFreq = param.value.asDouble();
					changedValue = 1;
				}
				else
				{
					return;
				}
			}
			else if( param.getName4().equals( "app_state" ) )
			{
				// Only the values 5 (stop) and 4 (start) are handled; any other value returns
				// early.
				int stateValue = param.value.asInt();
				DspParams.Param serialParam = null;
				switch( stateValue )
				{
					case 5:

						if( pollingThread != null )
							pollingThread.shutdown();
						// Before stopping, the current peak is stored as the sens_settings[0]
						// sensitivity when auto sensitivity is on and the peak is above -70 dB.
						// For example, -30 dB stores about 66.3.
						if( config.detector.autoSensitivity && state.peakDb > -70.0f )
						{
							DspParams.ParamKey sensKey = newSensSettingsKey();
							sensKey.index = 0;
							params.setDouble( sensKey, maxDbFloat + state.peakDb );
						}
						// The array held in the serialization param is passed with its length. A
						// failure is logged and the stop still completes.
						if( config.detector.fftTrigger )
						{
							serialParam = params.find( "serialization", 0 );
							if( serialParam != null )
							{
								int[] oldParameters = serialParam.value.asIntArray();
								if( oldParameters != null )
								{
									try
									{
										NativeMethods.serialize( oldParameters, oldParameters.length );
									}
									catch( Exception e )
									{
										AppLog.warningWithException( LOG_TAG, "Exception while serializing old parameters", e );
									}
								}
							}
						}

						// Stopping schedules no refresh and no poll requests.
						return;

					case 4:

						// The serialized state is read before readSettings and applyNative
						// reinitialise the native side. applyNative restores it only while the
						// FFT trigger is on.
						serialParam = params.find( "serialization", 0 );
						int[] oldParams = serialParam != null ? serialParam.value.asIntArray() : null;
						readSettings( params, config, false );
						applyNative( config, oldParams );
						pushMixerState( config );
						// The pitch is reset to the configured reference so that consumers see
						// that reference until the first frame arrives.
						state.pitchHz = (float) config.referenceHzValue;
						// With the channel reset to 0 and dirty cleared, the next onFrame
						// dispatches only if the new channel differs from 0.
						lastBlockSize = 0;
						dirty = false;
						// This also schedules a delayed refresh. About 500 ms later the poll
						// thread repeats readSettings and applyNative without restoring the
						// serialized state.
						changedValue = 1;
						break;

					default:

						return;
				}
			}

			if( changedValue != 0 )
			{
				markDelayedRefresh();
			}
			if( updateState )
			{
				requestStateUpdate();
			}
			if( analysis )
			{
				requestAnalysis();
			}
		}
	}

	/**
	 * Mirrors each listener that readSettings adds with addListeners set. Each find result is used
	 * directly, so every one of these params must exist. The strobe keys are unsubscribed only
	 * when isPro is true, the same condition under which they were subscribed.
	 */
	private void unregisterSettings( DspParams params )
	{
		params.removeListenerFromAll( "app_state", settingsListener );
		params.find( "sens_settings", 0 ).removeListener( settingsListener );
		params.find( "sens_settings", 3 ).removeListener( settingsListener );
		params.find( "sens_settings", 7 ).removeListener( settingsListener );
		params.find( "sens_settings", 4 ).removeListener( settingsListener );
		params.find( "sens_settings", 6 ).removeListener( settingsListener );
		params.find( "fs_in", 0 ).removeListener( settingsListener );
		params.find( "note_res_ms", 0 ).removeListener( settingsListener );
		params.find( "note_res_ms", 4 ).removeListener( settingsListener );
		params.find( "note_res_ms", 2 ).removeListener( settingsListener );
		params.find( "note_res_ms", 5 ).removeListener( settingsListener );
		params.find( "freq_anal_config", 0 ).removeListener( settingsListener );
		params.find( "app_config", 14 ).removeListener( settingsListener );

		if( AppPreferences.isPro() )
		{
			DspParams.ParamKey strobeKey = new DspParams.ParamKey( "app_config", 0 );
			strobeKey.index = 5;
			params.unsubscribe( strobeKey, settingsListener );
			strobeKey.index = 6;
			params.unsubscribe( strobeKey, settingsListener );
		}
	}

	/**
	 * Time in int milliseconds of the last latency check in feedSamples.
	 */
	private int lastPollTime;
	/**
	 * Last value sent through changeMaxLatency. It starts at 0, so the first check sends any
	 * nonzero result.
	 */
	private int lastMaxValue;
	/**
	 * Set when a pitch frame arrives while no signal is active, so that onFrame dispatches even if
	 * the channel is unchanged.
	 */
	private boolean dirty = false;

	/**
	 * smoothing and risePerSecDb keep these defaults; no setting in this class changes them. They
	 * reach the native side only through initDbMonitor.
	 */
	private class DetectorSettings
	{
		public boolean fftTrigger = true;
		float autoOffsetDb = -1.0f;
		float sensitivityDb = 0.0f;
		float hysteresisDb = -1.0f;
		float smoothing = .7f;
		float risePerSecDb = 6;
		boolean autoSensitivity;
	}

	/**
	 * readSettings always sets blockSize to 1024 and clamps fftScale to 1..10.
	 */
	private class AnalysisConfig
	{
		DetectorSettings detector = new DetectorSettings();
		float sampleRate;
		double referenceHzValue = 440.0;
		int fftScale;
		int blockSize;
		int oversampling = 4;
		int averagingMs;
		float minStrengthPercent;
		float selectivityCents;
		public int minNoteMs;
		public double minDetectFreq;
	}

	/**
	 * Maps a sample rate to the fftScale factor. For example 8000 gives 1, 22050 gives 2, 44100
	 * and 48000 give 5, and 96000 gives 12, which readSettings then clamps to 10.
	 */
	private static int decimationFor( int fs )
	{
		return fs <= 11025 ? 1
				: fs <= 16000 || fs <= 22050 ? 2 : fs <= 24000 ? 3 : fs <= 32000 ? 4 : fs <= 44100 || fs <= 48000 ? 5 : fs / 8000;
	}


	public static SignalInterpreter peekInstance()
	{
		return instance;
	}

	/**
	 * Analysis frames per second at the given oversampling. For example 44100 / 5 / 1024 * 8 is
	 * about 68.9. onPollEnd compares this value against defaultLevel.
	 */
	private float estimateLoad( int oversampling )
	{
		return config.sampleRate / config.fftScale / config.blockSize * oversampling;
	}

	/**
	 * instance and eventDispatcher are set before readSettings runs, because listener callbacks
	 * and onFrame use them.
	 */
	public SignalInterpreter( DspParams params )
	{
		instance = this;

		eventDispatcher = new EventDispatcher( params, Integer.MIN_VALUE );
		settingsStore = params;

		readSettings( params, config, true );

		// The chosen tuning (temperament 1..3) becomes the monitor table that the detector matches.
		InstrumentLoader.init( params );
		InstrumentLoader.getInstance().registerPreferences( params );

		TemperamentTable tbl = TemperamentTable.getMonitor();
		if( tbl != null )
		{
			// The starting channel is the monitor table's note for 440 Hz. Without a table it
			// stays 0.
			state.channel = tbl.findNoteChecked( 440.0, null, true );
		}
	}

	/**
	 * Loads each parameter into conf and, when addListeners is true, registers the listener on it.
	 * The constructor calls it with true; the app_state 4 start and reinitThread call it with
	 * false so listeners are not added twice.
	 */
	private void readSettings( DspParams params, AnalysisConfig conf, boolean addListeners )
	{
		if( addListeners )
		{
			params.subscribeAll( "app_state", settingsListener );
		}

		DspParams.Param settings0Param = params.find( "sens_settings", 0 );
		conf.detector.sensitivityDb = (float) settings0Param.value.asDouble();
		if( addListeners )
			settings0Param.addListener( settingsListener );

		DspParams.Param settings3Param = params.find( "sens_settings", 3 );
		conf.detector.autoSensitivity = settings3Param.value.asInt() != 0;
		if( addListeners )
			settings3Param.addListener( settingsListener );

		DspParams.Param settings7Param = params.find( "sens_settings", 7 );
		conf.detector.fftTrigger = settings7Param.value.asInt() != 0;
		if( addListeners )
			settings7Param.addListener( settingsListener );

		DspParams.Param settings4Param = params.find( "sens_settings", 4 );
		conf.detector.autoOffsetDb = (float) settings4Param.value.asDouble();
		if( addListeners )
			settings4Param.addListener( settingsListener );

		DspParams.Param settings6Param = params.find( "sens_settings", 6 );
		conf.detector.hysteresisDb = (float) settings6Param.value.asDouble();
		if( addListeners )
			settings6Param.addListener( settingsListener );

		DspParams.Param fsInParam = params.find( "fs_in", 0 );
		conf.sampleRate = (float) fsInParam.value.asDouble();
		if( addListeners )
			fsInParam.addListener( settingsListener );

		// On the first read, desired_fs_in always replaces fs_in. On later reads it is used only
		// when fs_in is 0.
		if( addListeners || conf.sampleRate == 0 )
		{
			DspParams.Param desiredFsInParam = params.find( "desired_fs_in", 0 );
			conf.sampleRate = (float) desiredFsInParam.value.asDouble();
		}

		conf.fftScale = Math.min( 10, Math.max( 1, decimationFor( Math.round( conf.sampleRate ) ) ) );
		conf.blockSize = 1024;

		conf.referenceHzValue = PitchReference.getCurrentReference();

		DspParams.Param res0Param = params.find( "note_res_ms", 0 );
		conf.averagingMs = res0Param.value.asInt();
		if( addListeners )
			res0Param.addListener( settingsListener );

		DspParams.Param res4Param = params.find( "note_res_ms", 4 );
		// These integer settings are stored as floats. The listener compares them after an int
		// cast.
		conf.minStrengthPercent = res4Param.value.asInt();
		if( addListeners )
			res4Param.addListener( settingsListener );

		DspParams.Param res2Param = params.find( "note_res_ms", 2 );
		conf.selectivityCents = res2Param.value.asInt();
		if( addListeners )
			res2Param.addListener( settingsListener );

		DspParams.Param res5Param = params.find( "note_res_ms", 5 );
		conf.minNoteMs = res5Param.value.asInt();
		if( addListeners )
			res5Param.addListener( settingsListener );

		DspParams.Param minDetectFreqParam = params.find( "freq_anal_config", 0 );
		conf.minDetectFreq = minDetectFreqParam.value.asDouble();
		if( addListeners )
			minDetectFreqParam.addListener( settingsListener );

		DspParams.Param configParam = params.find( "app_config", 14 );
		if( addListeners )
			configParam.addListener( settingsListener );

		PaintCache.defaultLevel = configParam.value.asInt();

		// The stored oversampling is rounded to a power of two. Any rounded result below 1 or
		// above 16, such as 32, falls back to 4.
		conf.oversampling = params.find( "freq_anal_config", 5 ).value.asInt();
		conf.oversampling = Math.round( FrequencyMath.nearestPowerOfTwo( conf.oversampling ) );

		if( conf.oversampling < 1 || conf.oversampling > 16 )
			conf.oversampling = 4;

		config.oversampling = conf.oversampling;

		// Only pro builds follow the strobe settings. strobeChanged is forced on so that the next
		// onPollEnd sends the current strobe mode after every read.
		if( AppPreferences.isPro() )
		{
			DspParams.ParamKey strobeKey = new DspParams.ParamKey( "app_config", 0 );

			strobeKey.index = 5;
			DspParams.Param showStrobeParam = params.subscribe( strobeKey, settingsListener );
			showStrobe = showStrobeParam.value.asInt() != 0;
			strobeKey.index = 6;
			DspParams.Param strobeTypeParam = params.subscribe( strobeKey, settingsListener );
			strobeType = strobeTypeParam.value.asInt();
			strobeChanged = true;
		}
	}

	private void applyNative( AnalysisConfig conf, int[] oldParams )
	{
		// polling is held back while the native side is reinitialised
		pollingThread.pause( 1 );
		NativeMethods.init( conf.sampleRate, conf.referenceHzValue, conf.fftScale, conf.blockSize,
				conf.oversampling, conf.averagingMs, conf.minStrengthPercent, conf.selectivityCents, conf.minDetectFreq, conf.minNoteMs );

		// The old state is restored only when one was passed and the FFT trigger is on.
		// reinitThread passes null, so a delayed refresh never restores it.
		if( oldParams != null && conf.detector.fftTrigger )
		{
			try
			{
				NativeMethods.deserialize( oldParams );
			}
			catch( Exception e )
			{
				AppLog.warningWithException( LOG_TAG, "Exception while deserializing old parameters", e );
			}
		}

		// The polling thread gets the rounded rate and the same scale, block size and oversampling
		// that native init received.
		pollingThread.configure( Math.round( conf.sampleRate ), conf.fftScale, conf.blockSize, conf.oversampling );
		pollingThread.resume( 1 );
	}

	private void pushMixerState( AnalysisConfig conf )
	{
		DetectorSettings d = conf.detector;
		// With sensitivityDb 0 the third argument is about -96.33. Every 1 dB of sensitivity
		// raises it by 1.
		NativeMethods.initDbMonitor( d.autoSensitivity, d.autoOffsetDb, -(maxDbFloat - d.sensitivityDb), d.hysteresisDb, -1, -1, d.smoothing, d.risePerSecDb );
	}

	/**
	 * Reads result slots 9 to 12 into timing and state. Before overwriting them it saves the
	 * previous pitch and channel for the "signal ended" event.
	 */
	private void onFrame( long timestamp, double[] results )
	{
		if( instance == null )
		{
			return;
		}

		double outputResult = results[10];
		int channel = (int) Math.round( results[11] );
		timing.cents = results[9];
		timing.index = channel;
		timing.hz = results[12];

		// set state local values
		lastValue = state.pitchHz;
		frameCount = state.channel;

		state.gain = (float) timing.cents;
		state.maxHz = (float) timing.hz;
		state.pitchHz = (float) outputResult;
		state.channel = timing.index;

		// For example, a channel that stays at 12 sends nothing, while a change from 12 to 13
		// posts one dispatch with 13. The runnable reads lastBlockSize and state.pitchHz when it
		// runs, not when it is posted.
		if( dirty || lastBlockSize != timing.index )
		{
			lastBlockSize = timing.index;
			dirty = false;

			MainActivity.getInstance().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						eventDispatcher.dispatch( 0, lastBlockSize, 0, state.pitchHz );
					}
					catch( Exception e )
					{
						AppLog.warningWithException( LOG_TAG, "Exception caught when sendEventToReceiversFromHere()", e );
					}
				}
			} );
		}
	}

	/**
	 * A public snapshot of the tuner state. copyStateTo fills a caller's instance. Each spectrum
	 * array holds five values.
	 */
	public static class SignalState
	{
		public float gain;
		public float peakDb;
		public int channel;
		public float pitchHz;
		public float maxHz;
		public boolean isActive;
		public float floorDb;
		public float ceilDb;

		public float[] spectrumA = new float[5];
		public float[] spectrumB = new float[5];
		public float[] spectrumC = new float[5];
		public float[] spectrumD = new float[5];

		public SignalState()
		{
			gain = 0;
			channel = 0;
			pitchHz = 440;
			maxHz = 440;
			isActive = false;
			floorDb = 0;
			ceilDb = 0;
			peakDb = 0;
		}

		public SignalState( float floorDb, float ceilingDb, float peakDb, boolean active, int channel, float gain, float frequency,
							float maxFrequency )
		{
			this.floorDb = floorDb;
			this.ceilDb = ceilingDb;
			this.peakDb = peakDb;
			this.isActive = active;
			this.channel = channel;
			this.gain = gain;
			this.pitchHz = frequency;
			this.maxHz = maxFrequency;
		}
	}

	/**
	 * Receivers are cleared at once. Unregistering, shutdown and nulling run later on the UI
	 * thread, and instance is cleared only if no newer object has replaced it.
	 */
	public void destroy()
	{
		eventDispatcher.clearReceivers();

		MainActivity.getInstance().postToUi( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					unregisterSettings( settingsStore );

					if( pollingThread != null )
						pollingThread.shutdown();

					eventDispatcher = null;
					settingsListener = null;
					timing = null;
					settingsListener = null;

					instance = instance != SignalInterpreter.this ? instance : null;
				}
				catch( Exception e )
				{
					AppLog.warningWithException( LOG_TAG, "Crash when trying to kill the Signal Interpreter", e );
				}
			}
		} );
	}

	private TemperamentTable.TuningSpec timing = new TemperamentTable.TuningSpec();

	/**
	 * Returns the last detected pitch held in state, not config.referenceHzValue.
	 */
	public double getReferenceHz()
	{
		return state.pitchHz;
	}

	public boolean isSignalDetected()
	{
		return state.isActive;
	}

	public void copyStateTo( SignalState to )
	{
		if( to != null )
		{
			to.gain = state.gain;
			to.peakDb = state.peakDb;
			// A negative channel is reported as 0. Arrays are copied up to the target's length, so
			// target arrays must be at least that long.
			to.channel = state.channel >= 0 ? state.channel : 0;
			to.pitchHz = state.pitchHz;
			to.maxHz = state.maxHz;
			to.isActive = state.isActive;
			to.floorDb = state.floorDb;
			to.ceilDb = state.ceilDb;
			System.arraycopy( state.spectrumA, 0, to.spectrumA, 0, to.spectrumA.length );
			System.arraycopy( state.spectrumB, 0, to.spectrumB, 0, to.spectrumB.length );
			System.arraycopy( state.spectrumC, 0, to.spectrumC, 0, to.spectrumC.length );
			System.arraycopy( state.spectrumD, 0, to.spectrumD, 0, to.spectrumD.length );
		}
	}

	/**
	 * The index starts at 0; callers set the index they need before use.
	 */
	public DspParams.ParamKey newSensSettingsKey()
	{
		return new DspParams.ParamKey( "sens_settings", 0 );
	}

	/**
	 * deadlineMs is shared by all three request methods. Any request therefore pushes a pending
	 * delayed refresh back to 500 ms from that moment.
	 */
	private class PollFlags
	{
		private boolean delayedRefresh = false;
		private volatile boolean pollRequested = false;
		private boolean analysisRequested = false;
		private boolean stateRequested = false;
		private long deadlineMs;
	}

	private SignalState state = new SignalState( -100.0f, -100.0f, -100.0f, false, 0, 0.0f, 440.0f, 440.0f );
	private PollFlags pendingFlags = new PollFlags();

	private final PollingThread.ResultsReporter reporter = new PollingThread.ResultsReporter()
	{
		// Records whether a signal was active when the poll began. onPollEnd adapts only when the
		// signal was active at both ends of the poll.
		private boolean wasActive;

		@Override
		public long getTimeMs()
		{
			return SystemClock.uptimeMillis();
		}

		@Override
		public void onAudioStart()
		{
			cpuMeterAudio.markOn();
		}

		@Override
		public void onAudioEnd()
		{
			cpuMeterAudio.markOff();
		}

		@Override
		public void onPollStart()
		{
			// Casting both values to int before subtracting keeps the comparison right across
			// wraparound. For example, a deadline set at 10000 fires on the first poll after
			// 10500.
			if( pendingFlags.delayedRefresh && ( (int) ( SystemClock.uptimeMillis() ) - (int) pendingFlags.deadlineMs ) > 0 )
			{
				// pollRequested is cleared while the reinit runs, so pending threshold requests in
				// onPollEnd wait until it finishes.
				pendingFlags.pollRequested = false;
				pendingFlags.delayedRefresh = false;
				pollingThread.pause( 2 );
				reinitThread();
				pollingThread.restart();

				// If markDelayedRefresh ran again during the reinit, delayedRefresh is set once
				// more and pollRequested stays false until that next refresh. This is the only
				// place that sets pollRequested to true.
				pendingFlags.pollRequested = !pendingFlags.delayedRefresh;
				if( pendingFlags.pollRequested )
					pollingThread.resume( 4 );
				else
					pollingThread.pause( 4 );
				pollingThread.resume( 2 );
			}

			wasActive = state.isActive;
			cpuMeterPoll.markOn();
		}

		// Any exception from rereading settings or reinitialising the native side is caught and
		// logged at info level.
		private void reinitThread()
		{
			try
			{
				readSettings( settingsStore, config, false );
				applyNative( config, null );
				pushMixerState( config );
			}
			catch( Exception ignored )
			{
				AppLog.info( LOG_TAG, "mReInitThread Thread interrupted" );
			}
		}

		@Override
		public void onPollEnd()
		{
			cpuMeterPoll.markOff();
			if( wasActive && state.isActive )
			{
				double currentCpu = cpuMeterPoll.getRatio();
				double audioLoad = cpuMeterAudio.getRatio();
				double fullLoad = currentCpu + audioLoad;
				int prev = config.oversampling;

				// only if we got useful data here
				if( fullLoad > 0 && fullLoad <= 1.0 )
				{
					// Example: at 44100 Hz, fftScale 5 and oversampling 4, the estimate at 8 is
					// about 68.9. With defaultLevel 60 the oversampling doubles; with defaultLevel
					// 50 the limit is 62.5, so it stays at 4.
					if( fullLoad < 0.294f )
					{
						double nextCpu = estimateLoad( config.oversampling * 2 );
						// Doubling happens below an oversampling of 16 when defaultLevel is 60, or
						// when the estimated load at double oversampling is below defaultLevel * 1.25.
						if( config.oversampling < 16 && ( PaintCache.defaultLevel == 60.0 || nextCpu < PaintCache.defaultLevel * 1.25 ) )
							config.oversampling *= 2;
					}
					else if( fullLoad > 0.8999999999999999 )
					{
						if( config.oversampling > 1 )
							config.oversampling /= 2;
					}
				}
				// After a change the native side, the freq_anal_config index 5 call and the
				// polling thread all get the new value. Both meters restart so the next ratio
				// reflects the new setting.
				if( prev != config.oversampling )
				{
					NativeMethods.changeOversampling( config.oversampling );

					DspParams settings = settingsStore;
					settings.getDouble( "freq_anal_config", 5, config.oversampling );

					cpuMeterPoll.reset();
					cpuMeterAudio.reset();

					pollingThread.configure( Math.round( config.sampleRate ), config.fftScale, config.blockSize, config.oversampling );

					AppLog.debug( LOG_TAG, "Current CPU load estimated at poll=" + currentCpu + " + aud=" + audioLoad + " = " + fullLoad );
					AppLog.debug( LOG_TAG, "Oversampling changed to " + config.oversampling );
				}
			}
			else
			{
				// While no signal is active, both meters restart, so load is measured only over
				// active stretches.
				cpuMeterPoll.reset();
				cpuMeterAudio.reset();
			}

			// JNI-heavy methods
			if( strobeChanged )
			{
				// The flag is cleared before the native call. Strobes get strobeType only when it
				// is nonzero and showStrobe is on; otherwise they get 0.
				strobeChanged = false;
				NativeMethods.enableStrobes( strobeType != 0 && showStrobe ? strobeType : 0 );
			}

			if( pendingFlags.pollRequested )
			{
				if( pendingFlags.analysisRequested )
				{
					// level holds the last hysteresisDb sent. A full pushMixerState runs only
					// when it differs; otherwise the cheaper threshold update is sent.
					if( level != config.detector.hysteresisDb )
					{
						pushMixerState( config );
						level = config.detector.hysteresisDb;
					}
					else
					{
						NativeMethods.changeThreshold( config.detector.autoSensitivity, config.detector.autoOffsetDb,
								-( maxDbFloat - config.detector.sensitivityDb ) );
					}
					pendingFlags.analysisRequested = false;
				}
				else if( pendingFlags.stateRequested )
				{
					NativeMethods.useFftTrigger( config.detector.fftTrigger );
					NativeMethods.changeThreshold( config.detector.autoSensitivity, config.detector.autoOffsetDb,
							-( maxDbFloat - config.detector.sensitivityDb ) );
					pendingFlags.stateRequested = false;
				}
			}
		}

		@Override
		public void onResults( double[] results )
		{
			boolean updateView = false;

			// A positive results[5] marks a pitch frame and a positive results[0] marks a level
			// frame; one call can carry both. onFrame runs before isActive is updated below.
			if( results[5] > 0 )
			{
				if( !state.isActive )
				{
					// A pitch frame that arrives while the signal is marked inactive forces
					// onFrame to dispatch.
					dirty = true;
				}
				updateView = true;
				onFrame( SystemClock.uptimeMillis(), results );
			}

			if( results[0] > 0.0 )
			{
				updateView |= true;
				boolean old = state.isActive;

				state.isActive = results[4] > 0;
				state.floorDb = (float) results[1];
				state.peakDb = (float) results[2];
				state.ceilDb = (float) results[3];
				state.peakDb = (float) results[2];

				// Each spectrum array takes every fifth slot: C from 21, A from 22, B from 23 and
				// D from 25.
				state.spectrumA[0] = (float) results[22];
				state.spectrumA[1] = (float) results[27];
				state.spectrumA[2] = (float) results[32];
				state.spectrumA[3] = (float) results[37];
				state.spectrumA[4] = (float) results[42];

				state.spectrumB[0] = (float) results[23];
				state.spectrumB[1] = (float) results[28];
				state.spectrumB[2] = (float) results[33];
				state.spectrumB[3] = (float) results[38];
				state.spectrumB[4] = (float) results[43];

				state.spectrumC[0] = (float) results[21];
				state.spectrumC[1] = (float) results[26];
				state.spectrumC[2] = (float) results[31];
				state.spectrumC[3] = (float) results[36];
				state.spectrumC[4] = (float) results[41];

				state.spectrumD[0] = (float) results[25];
				state.spectrumD[1] = (float) results[30];
				state.spectrumD[2] = (float) results[35];
				state.spectrumD[3] = (float) results[40];
				state.spectrumD[4] = (float) results[45];

				// Event 1 reports the start of a signal with the current channel and pitch. Event
				// 2 reports its end with the values saved before the last onFrame. These
				// dispatches are called directly here, while onFrame posts its dispatch to the UI
				// thread.
				if( old != state.isActive )
				{
					if( state.isActive )
					{
						eventDispatcher.dispatch( 1, state.channel, 0, state.pitchHz );
					}
					else
					{
						eventDispatcher.dispatch( 2, frameCount, 0, lastValue );
					}
				}

				//report status
				eventDispatcher.dispatch( 4, state.floorDb, state.ceilDb, state.peakDb );
			}

			if( updateView )
			{
				final DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
				if( surface != null )
					try
					{
						surface.invalidateSurface();
					}
					catch( Exception e )
					{
						AppLog.warningWithException( LOG_TAG, "Throwable caught when invalidating surface", e );
					}
			}
		}
	};

	private EventDispatcher eventDispatcher;
	private DspParams settingsStore;
	/**
	 * reporter is initialised earlier in field order, so it is non-null here. Moving this field
	 * above reporter would pass null.
	 */
	private final PollingThread pollingThread = new PollingThread( reporter );

	/**
	 * Each call pushes the reinit deadline 500 ms out, so a burst of setting changes causes a
	 * single reinit after the last one.
	 */
	public void markDelayedRefresh()
	{
		pendingFlags.pollRequested = false;
		pendingFlags.delayedRefresh = true;
		pendingFlags.deadlineMs = (long) ( SystemClock.uptimeMillis() + 500 );
	}

	public void requestAnalysis()
	{
		pendingFlags.stateRequested = true;
		pendingFlags.deadlineMs = (long) ( SystemClock.uptimeMillis() + 500 );
	}

	public void requestStateUpdate()
	{
		pendingFlags.analysisRequested = true;
		pendingFlags.deadlineMs = (long) ( SystemClock.uptimeMillis() + 500 );
	}

	/**
	 * Example: at 44100 Hz, fftScale 5, blockSize 1024 and oversampling 4, the step is about 29.0
	 * ms, which doubles to 58. A 441-sample chunk is 10 ms, times 4 gives 40. So 58 is sent as the
	 * maximum latency.
	 */
	void feedSamples( float[] pcmData, int numSamples )
	{
		pollingThread.pushSamples( pcmData, numSamples );

		int cTimeMs = (int) SystemClock.uptimeMillis();
		// The difference is taken modulo 65536 ms. A gap of 66000 ms therefore reads as 464 and
		// does not trigger a check.
		if( ( 0xffff & ( ( cTimeMs & 0xfffffff ) - ( lastPollTime & 0xfffffff ) ) ) >= 1000 )
		{
			double wantedStepSize = 1000f * config.blockSize / ( config.sampleRate / config.fftScale ) / config.oversampling;
			double wantedStepSizeBooster = 1000f * numSamples / config.sampleRate;
			int max = Math.max( Math.round( (float) wantedStepSize * 2.0f ), (int) ( wantedStepSizeBooster * 4.0f ) );

			if( max != lastMaxValue )
			{
				pollingThread.pause( 8 );
				lastMaxValue = max;
				NativeMethods.changeMaxLatency( max );
				cpuMeterPoll.reset();
				cpuMeterAudio.reset();
				pollingThread.resume( 8 );
			}
			lastPollTime = cTimeMs;
		}
	}

	/**
	 * After destroy nulls the dispatcher, new receivers are silently ignored.
	 */
	public void registerListener( EventDispatcher.Receiver lh )
	{
		if( eventDispatcher != null )
			eventDispatcher.addReceiver( lh );
	}
}
