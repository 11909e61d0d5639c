package com.dassault_systemes.i3dx.appsmodel.matrix;

/**
 * An MQL command failed: the message is the error reported by the server.
 */
public class MQLException extends Exception {

    /**
     * Fixed serial id; the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message is the server's error text as given, with nothing added.
     */
    public MQLException(String message) {
        super(message);
    }
}
