/*
 * Part of the Puree replacement (see com.cookpad.puree.Puree): how an output reports a send.
 */
package com.cookpad.puree.async;

public interface AsyncResult {
    void success();

    void fail();
}
