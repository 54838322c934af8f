package app.tuner.dsp;

import java.util.Comparator;
import java.util.List;

public class ListSearch {
	/**
	 * List must be sorted by compare. On a miss, returns the index of the last item that compares
	 * less than itemToFind.
	 */
	public static <T> int findNearestIndex(List<? extends T> list, T itemToFind, Comparator<? super T> compare) {
		int low = 0;
		int high = list.size() - 1;

		while (low <= high) {
			int	mid = (low + high) / 2;
			T midItem = list.get(mid);

			int comparison = compare.compare(midItem, itemToFind);
			if (comparison == 0) {
				// key found
				return mid;

			} else if (comparison > 0) {
				// key is in lower half
				high = mid - 1;

			} else {
				// key is in upper half
				low = mid + 1;
			}
		}

		// key not found
		// at this point, low == high + 1
		int result = Math.max(0, high);
		// The clamps give 0 for keys below the first item and -1 for an empty list.
		return Math.min(list.size() - 1, result);
	}
}
