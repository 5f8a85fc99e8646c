/*
 * Reports INVALID_TOKEN to the verification's purchase callback; VerifyCallback posts it on the UI
 * thread when the verifier answers through onResponse.
 */
package in.callelin.storysaver.utils;

class InvalidTokenRunnable implements Runnable {

    final VerifyCallback verifyCallback;

    InvalidTokenRunnable(VerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    @Override
    public void run() {
        verifyCallback.callback.onError(
                PurchaseManager.PurchaseResult.INVALID_TOKEN);
    }
}
