/*
 * Shows a dialog promoting the app whose package Firebase Remote Config gives under
 * cross_promo_package, and passes that package to the fragment in its arguments bundle. The dialog
 * reports to the hosting activity when it is built, when Open is tapped (just before the Play
 * store web page opens) and when it is dismissed. The host must implement CrossPromoListener for
 * the dialog to be built or clicked; only the dismissal path checks the cast first.
 */
package crosspromo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import crosspromoevents.CrossPromoListener;

/**
 * A promotion of another app, named by the remote-config key cross_promo_package. The
 * hosting activity, a CrossPromoListener, hears of the showing, the click and the dismissal.
 */
public class CrossPromoAd extends DialogFragment {

    /**
     * Returns false, showing nothing, when no app is promoted.
     */
    public static boolean show(Activity activity, FragmentManager fragmentManager) {
        String packageName = FirebaseRemoteConfig.getInstance().getString("cross_promo_package");
        // An empty or missing package yields false, and so does a manager that has already saved
        // its state, since committing the show transaction then would throw.
        if (TextUtils.isEmpty(packageName) || fragmentManager.isStateSaved()) {
            return false;
        }
        CrossPromoAd ad = new CrossPromoAd();
        Bundle args = new Bundle();
        // Kept in the arguments so that the restored fragment still knows the package after its
        // activity is recreated.
        args.putString("package", packageName);
        ad.setArguments(args);
        ad.show(fragmentManager, "cross_promo");
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String packageName = requireArguments().getString("package");
        // Runs each time the dialog is built, which includes rebuilds after recreation.
        listener().onCrossPromoShown(packageName);
        return new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.cross_promo_message, packageName))
                .setPositiveButton(R.string.cross_sell_open, (d, w) -> open(packageName))
                .setNegativeButton(R.string.cross_sell_close, null)
                .create();
    }

    private void open(String packageName) {
        listener().onCrossPromoClickedInto(packageName);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Not when the dialog only goes away with its activity being recreated.
        if (!isStateSaved() && getActivity() instanceof CrossPromoListener) {
            listener().onCrossPromoDismissed(requireArguments().getString("package"));
        }
    }

    private CrossPromoListener listener() {
        return (CrossPromoListener) requireActivity();
    }
}
