package crosssell;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyrolin.dsp.datuna.R;

import crosssellevents.CrossSellListener;

/**
 * Offers the store page of an app, under a header image. The hosting activity, a
 * CrossSellListener, hears of the showing, the click and the dismissal (rate: the store was
 * opened).
 */
public class CrossSellDialog extends DialogFragment {

    /**
     * False until openStore runs; onDismiss reports it as rate.
     */
    private boolean clicked;

    public static CrossSellDialog newInstance(String packageName, int headerResId) {
        CrossSellDialog dialog = new CrossSellDialog();
        Bundle args = new Bundle();
        args.putString("package", packageName);
        args.putInt("header", headerResId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String packageName = requireArguments().getString("package");
        ImageView header = new ImageView(requireContext());
        // The header is a drawable resource id; adjustViewBounds lets the ImageView keep the
        // image's aspect ratio when it is scaled.
        header.setImageResource(requireArguments().getInt("header"));
        header.setAdjustViewBounds(true);
        listener().onCrossSellShown();
        return new AlertDialog.Builder(requireContext())
                .setView(header)
                .setMessage(R.string.cross_sell_message)
                .setPositiveButton(R.string.cross_sell_open, (d, w) -> openStore(packageName))
                .setNegativeButton(R.string.cross_sell_close, null)
                .create();
    }

    private void openStore(String packageName) {
        clicked = true;
        listener().onCrossSellClicked(packageName);
        // Starting the market intent throws, for instance ActivityNotFoundException, when no
        // installed app handles that scheme; the web URL is then tried.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Not when the dialog only goes away with its activity being recreated.
        if (!isStateSaved() && getActivity() instanceof CrossSellListener) {
            listener().onCrossSellDismissed(clicked);
        }
    }

    private CrossSellListener listener() {
        return (CrossSellListener) requireActivity();
    }
}
