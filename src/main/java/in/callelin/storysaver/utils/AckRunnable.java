/*
 * Runs on the UI thread after acknowledgement and hands the premium flag from server verification
 * to the purchase callback.
 */
package in.callelin.storysaver.utils;

class AckRunnable implements Runnable {

    final AckCallback ackCallback;

    AckRunnable(AckCallback ackCallback) {
        this.ackCallback = ackCallback;
    }

    @Override
    public void run() {
        ackCallback.verifyCallback.callback.onResult(ackCallback.premium);
    }
}
