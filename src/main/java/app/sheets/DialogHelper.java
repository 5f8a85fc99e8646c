/*
 * Non-instantiable holder of a static setupDialog method taking a PromptDialog.
 */
package app.sheets;

public final class DialogHelper { private DialogHelper(){} public static void setupDialog(PromptDialog dlg){ } }
