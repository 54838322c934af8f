/*
 * Shared default parameter initializers: an empty double-parameter array and a single integer
 * state parameter.
 */
package app.tuner.dsp;

/** Magic constants etc. */
public final class AppConstants {
	static final DspParams.DoubleParamInit[] EMPTY_ITEMS = new DspParams.DoubleParamInit[0];
	static final DspParams.IntParamInit[] DEFAULT_STATES = {new DspParams.IntParamInit("app_state", 0, 0,0,7)};
}
