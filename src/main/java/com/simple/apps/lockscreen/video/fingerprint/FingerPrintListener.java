/*
 * Callbacks for a fingerprint check: success, failure, and error or help text.
 */
package com.simple.apps.lockscreen.video.fingerprint;

public interface FingerPrintListener {

    void onSuccess();
    void onFailed();
    void onError(CharSequence error);
    void onHelp(CharSequence help);
}
