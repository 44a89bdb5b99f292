package com.seltanex.protocols.secure;

import java.io.IOException;

/**
 * No content means no response from the server.
 */
public class NoContentException extends IOException {
    /**
     * Fixed serialization version, since IOException is Serializable and this class adds no fields
     * of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a {@link NoContentException} with no detail message.
     */
    public NoContentException() {
    }

    /**
     * Constructs a {@link NoContentException} with the specified detail message.
     * 
     * @param s
     *            the detail message.
     */
    public NoContentException(String s) {
	// The message is kept by IOException and returned by getMessage().
	super(s);
    }
}
