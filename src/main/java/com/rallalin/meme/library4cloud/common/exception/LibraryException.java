/*
 * Unchecked exception carrying an error code and a description, which it reports through its
 * getters and toString rather than through a superclass message.
 */
package com.rallalin.meme.library4cloud.common.exception;

public class LibraryException extends RuntimeException {

    private String error;
    private String errorDescription;

    public LibraryException(final String error, final String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        return "Library4CloudException(error=" + this.getError() + ", errorDescription=" + this.getErrorDescription() + ")";
    }

    public String getError() {
        return this.error;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }
}
