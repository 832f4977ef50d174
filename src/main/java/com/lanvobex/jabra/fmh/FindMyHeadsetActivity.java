/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvobex.jabra.fmh;

public class FindMyHeadsetActivity {
}
