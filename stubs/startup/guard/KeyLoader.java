// Stands in for startup.guard.KeyLoader, which is not in the tree: nothing in the code tells what it loads and nothing
// reads a result, so it does nothing.
package startup.guard;

import android.app.Activity;

public class KeyLoader {
    public static void create(Activity activity) {
    }
}
