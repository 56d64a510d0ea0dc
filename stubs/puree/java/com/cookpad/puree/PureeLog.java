/*
 * Part of the Puree replacement (see Puree): the marker of a log object. Its fields with a
 * SerializedName are the log's JSON keys.
 */
package com.cookpad.puree;

public interface PureeLog {
}
