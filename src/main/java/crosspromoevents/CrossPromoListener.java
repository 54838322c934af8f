package crosspromoevents;

/**
 * Told by the cross-promo ad what the user did; the hosting activity implements it.
 */
public interface CrossPromoListener {
    void onCrossPromoClickedInto(String cfgId);

    void onCrossPromoShown(String cfgId);

    void onCrossPromoDismissed(String cfgId);
}
