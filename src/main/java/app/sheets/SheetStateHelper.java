/*
 * Non-instantiable holder of static showSheet and hideSheet methods taking an ActionSheet.
 */
package app.sheets;

public final class SheetStateHelper { private SheetStateHelper(){} public static void showSheet(ActionSheet sheet){ } public static void hideSheet(ActionSheet sheet){ } }
