/*
 * Delivers events to weakly held receivers. dispatch copies the receiver list under the lock and
 * then calls each live receiver outside it. Receivers can therefore add receivers during a
 * dispatch without altering the loop in progress. Every event carries the uptime at dispatch, and
 * its top byte is replaced by the dispatcher's flag mask. Cleared references are skipped but never
 * removed.
 */
package app.tuner.dsp;

import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class EventDispatcher {
	private LinkedList<WeakReference<Receiver>> receivers = new LinkedList<>();
	int flagMask;
	private DspParams owner;

	public static interface Receiver {
		public void onEvent(long eventOccurenceBootTime, int signature, double key0, double key1, double key2);
	}

	/**
	 * @param receiverSignature - flags to be 0-ed out to create signature, and also or-ed with each event signature
	 */
	public EventDispatcher(DspParams owner, int receiverSignature) {
		// Only the top 8 bits are kept; for example, 0x12345678 becomes 0x12000000.
		this.flagMask = receiverSignature & 0xff000000;
		this.owner = owner;
	}

	public void clearReceivers() {
		if (receivers != null)
			synchronized (receivers) {
				this.receivers.clear();
			}
	}
	public void addReceiver(Receiver receiver) {
		if (receivers != null)
			synchronized (receivers) {
				receivers.add(new WeakReference<EventDispatcher.Receiver>(receiver));
			}
	}

	public void dispatch(int signature, double key0, double key1, double key2) {
		try{
			ArrayList<WeakReference<Receiver>> snapshot;
			synchronized (receivers) {
				snapshot = new ArrayList<>(receivers);
			}
			int size = snapshot.size();
			long bootTime = SystemClock.uptimeMillis();
			int index = 0;
			// For example, signature 0x05 with mask 0x12000000 becomes 0x12000005. Any top byte
			// supplied by the caller is discarded.
			signature = (signature & 0x00ffffff) | flagMask;

			while(index < size) {
				WeakReference<Receiver> wr = snapshot.get(index);
				if (wr != null) {
					Receiver receiver = wr.get();
					if (receiver != null)
						receiver.onEvent(bootTime, signature, key0, key1, key2);
				}
				index++;
			}
		} catch(Exception ex) {
			AppLog.warningWithException("sendEventToReceivers", "Exception", ex);
		}
	}
}
