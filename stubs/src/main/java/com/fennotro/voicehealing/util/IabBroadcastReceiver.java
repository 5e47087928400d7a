/*
 * Stand-in for the billing helper's purchase broadcast receiver; the app only declares a field of
 * this type.
 */
package com.fennotro.voicehealing.util;

public class IabBroadcastReceiver {
}
