/*
 * Non-instantiable holder of a static handleResult method for a ResultSheet.
 */
package app.sheets;

public final class ResultHelper { private ResultHelper(){} public static void handleResult(ResultSheet r){ } }
