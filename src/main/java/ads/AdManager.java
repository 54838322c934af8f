/*
 * Configures the Google Mobile Ads SDK for the process and builds the ad requests that the loaders
 * and wrappers in this package use. initialize stores a mute flag in static state and gives
 * WebView a per-process data directory on Android P and later. It then starts the SDK with a
 * callback that logs each mediation adapter's status, registers the test devices and applies the
 * app-wide mute. createAdRequest reads the same flag into AppLovin network extras, so initialize
 * must run before requests are built for the mute setting to reach them.
 */
package ads;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdManager {
    /**
     * Shared by initialize and createAdRequest; it stays false until initialize assigns it.
     */
    private static boolean muteAudio;

    /**
     * Device identifiers that initialize registers as test devices in the SDK request
     * configuration.
     */
    private static final List<String> testDeviceIds = Arrays.asList(
            "D47F8CE42C233B4439E66CBD5B635DB1",
            "8A1DE4B9646A8B720D092CA5A5847302",
            "5813867300FB0BA0A73DAD9BAF0D06D1",
            "88B95C452523CE314B01BB5DDCC06AF0",
            "4DD4ED843C79826743A3EBD48EAE3839",
            "5B07E55FE21D26D1C1A8A52282298BC6",
            "D687A5C6AAA9B93408D8984EEF6D85D9",
            "955D032BB939DAA68D5ECB814FBE2338",
            "1FFAD6388D61EBC9BD9D02EBC9FD47D9",
            "37460974EB0CCB477B9B51F007D22D11",
            "96DF6361184941634BF7A695BC9D5E5D",
            "8F9D99B0BEB45FCA879FEB351A546361",
            "A281B0ADDE29C0DFAAEA2A9AAEDAEEFB",
            "2D7AD91D41A5A73CFCC3177D9E7D13C4"
    );


    public static AdRequest createAdRequest() {
        // The same mute flag goes to the AppLovin adapter through these extras and to the SDK as a
        // whole through setAppMuted in initialize.
        Bundle extras = new AppLovinExtras.Builder().setMuteAudio(muteAudio).build();
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(ApplovinAdapter.class, extras).build();
    }

    public static NativeAdLoader createNativeAdLoader(Context context, String adUnitId,
                                                      NativeAdBinder binder, NativeAdLoader.NativeAdLoadListener listener) {
        return new NativeAdLoaderImpl(context, adUnitId, binder, listener);
    }

    /**
     * With a null binder the loader only keeps the ads it receives and binds none of them.
     */
    public static NativeAdLoader createNativeAdLoader(Context context, String adUnitId, NativeAdLoader.NativeAdLoadListener listener) {
        return new NativeAdLoaderImpl(context, adUnitId, null, listener);
    }

    public static void initialize(Context context) {
        initialize(context, false);
    }

    public static void initialize(Context context, boolean muteAudio) {
        AdManager.muteAudio = muteAudio;
        // Application.getProcessName exists only from API 28. Any process whose name differs from
        // the package name gets its own WebView data directory suffix, because WebView does not
        // let processes share one directory; the main process keeps the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName =
                    Application.getProcessName();
            if (!processName.equalsIgnoreCase(context.getPackageName())) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // Adapter statuses are logged only when the SDK reports that initialization has finished,
        // not when this call returns.
        MobileAds.initialize(context, status -> logAdapterStatuses(status));

        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
        MobileAds.setRequestConfiguration(configuration);
        MobileAds.setAppMuted(AdManager.muteAudio);
    }

    private static void logAdapterStatuses(InitializationStatus initializationStatus) {
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        // An adapter whose status entry is null is logged by name only.
        for (String adapter : statusMap.keySet()) {
            AdapterStatus status = statusMap.get(adapter);
            if (status != null) {
                Log.d("Ads", String.format("Adapter name: %s, Description: %s, Latency: %d", adapter, status.getDescription(), status.getLatency()));
            } else {
                Log.d("Ads", String.format("Adapter name: %s", adapter));
            }
        }
    }
}
