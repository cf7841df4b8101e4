// Stand-in for Crashlytics, which no registry here serves: a kit that Fabric.with takes and that reports nothing.
package com.crashlytics.android;

/**
 * Has no members, unlike the real kit, which offers calls such as Crashlytics.logException.
 */
public class Crashlytics {
}
