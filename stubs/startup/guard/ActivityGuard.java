// Stands in for startup.guard.ActivityGuard, which is not in the tree: nothing in the code tells what it guards and
// nothing reads a result, so it does nothing.
package startup.guard;

import android.app.Activity;

public class ActivityGuard {
    public static void attach(Activity activity) {
    }
}
