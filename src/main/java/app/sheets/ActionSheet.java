package app.sheets;

/**
 * Callback of a confirm dialog: one method for each of its two buttons.
 */
public interface ActionSheet {
    void onPositive();

    default void onNegative() {
    }
}
