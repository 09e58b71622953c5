/*
 * Declares an empty class with no fields or methods.
 */
package com.lorranix.android.util;

public class LocationUtility {
}
