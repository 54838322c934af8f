package crosssellevents;

/**
 * Told by the cross-sell dialog what the user did; the hosting activity implements it.
 */
public interface CrossSellListener {
    void onCrossSellShown();

    void onCrossSellClicked(String cfgId);

    void onCrossSellDismissed(boolean rate);
}
