package perf;

/**
 * Whether performance data may be collected (remote-config track_performance). The app has no
 * performance SDK, so the switch is only remembered.
 */
public class PerformanceMonitor {

    private static final PerformanceMonitor instance = new PerformanceMonitor();
    private volatile boolean collectionEnabled;

    public static PerformanceMonitor getInstance() {
        return instance;
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
