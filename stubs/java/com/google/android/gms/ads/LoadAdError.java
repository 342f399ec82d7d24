// Stand-in for Google's LoadAdError.
package com.google.android.gms.ads;

/**
 * Empty here; Google's LoadAdError extends AdError.
 */
public class LoadAdError { }
