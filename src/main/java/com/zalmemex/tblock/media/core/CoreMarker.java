/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalmemex.tblock.media.core;

public class CoreMarker {
}
