package app.sheets;

/**
 * Callback of a choice dialog with positive, negative and neutral buttons.
 */
public interface ResultSheet {
    void onPositive();

    void onNegative();

    void onNeutral();
}
