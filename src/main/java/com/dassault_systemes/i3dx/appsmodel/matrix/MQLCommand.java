package com.dassault_systemes.i3dx.appsmodel.matrix;

import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import java.io.Reader;
import java.io.StringReader;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Runs MQL statements through the server's MQL command.
 */
public final class MQLCommand {

    private MQLCommand() {
    }

    /**
     * Runs the statement and returns its result.
     * @throws MQLException with the error text of the server
     */
    public static String execute(Context context, MQLStatement statement) throws MQLException {
        matrix.db.MQLCommand command = new matrix.db.MQLCommand();
        try {
            if (!command.executeCommand(context, statement.getCommand(), statement.getArguments())) {
                throw new MQLException(command.getError());
            }
        } catch (MatrixException e) {
            throw new MQLException(e.getMessage());
        }
        return command.getResult();
    }

    /**
     * Runs the statement and returns a reader on its result.
     */
    public static Reader executeStreamed(Context context, MQLStatement statement) throws MQLException {
        return new StringReader(execute(context, statement));
    }
}
