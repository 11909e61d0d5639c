/*
 * Keeps the command text and its argument list side by side, so a caller such as
 * MQLCommand.execute can hand both to the server's MQL command; the list is stored by reference,
 * as given.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory;

import java.util.List;

/**
 * An MQL command whose values are the arguments $1, $2...
 */
public class MQLStatement {

    private final String command;
    private final List<String> arguments;

    public MQLStatement(String command, List<String> arguments) {
        this.command = command;
        this.arguments = arguments;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // Gives the command text, a space, then the list's own toString; used only for display.
        return command + " " + arguments;
    }
}
