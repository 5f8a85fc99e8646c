/*
 * Delivers the verified premium flag to the purchase callback on the UI thread for a purchase that
 * was already acknowledged, so no acknowledge call is made.
 */
package in.callelin.storysaver.utils;

class SuccessRunnable implements Runnable {

    final VerifyCallback verifyCallback;
    final boolean premium;

    SuccessRunnable(VerifyCallback verifyCallback, boolean premium) {
        this.verifyCallback = verifyCallback;
        this.premium = premium;
    }

    @Override
    public void run() {
        this.verifyCallback.callback.onResult(premium);
    }
}
