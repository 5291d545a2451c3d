/*
 * Holds no members, and being final it can't be subclassed.
 */
package com.lorrotia.deal.ui;

public final class ActivityUtil {
}
