/*
 * Reports NETWORK_ERROR to the verification's purchase callback; VerifyCallback posts it on the UI
 * thread when the verifier's request ends in onError.
 */
package in.callelin.storysaver.utils;

class NetworkErrorRunnable implements Runnable {

    final VerifyCallback verifyCallback;

    NetworkErrorRunnable(VerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    @Override
    public void run() {
        verifyCallback.callback.onError(
                PurchaseManager.PurchaseResult.NETWORK_ERROR);
    }
}
