/*
 * Plain stand-in for the ad service, which is not rebuilt here.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
