// Stand-in for Google's AdError.
package com.google.android.gms.ads;

/**
 * Has no members, unlike Google's AdError, which carries a code and message.
 */
public class AdError { }
