/*
 * Source of 16-bit samples, read into a caller's array at an offset.
 */
package app.tuner.dsp;

public interface ShortBufferReader {
	int readSamples(short[] byteBuffer, int offset, int numSamples);
}
