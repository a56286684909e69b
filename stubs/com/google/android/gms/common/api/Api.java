/*
 * Stand-in for Google Play services base (com.google.android.gms:play-services-base), whose API
 * client works only with Google Play services, which no device here has: an API a client is built
 * with, by its options' type.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
