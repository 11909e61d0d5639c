/*
 * Names an admin product and runs MQL on it through a Matrix, passing the name as a $1 argument in
 * both methods.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix.admin;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;

/**
 * An admin product, named after its trigram.
 */
public class Product {

    private final String name;

    public Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean exists(Matrix matrix) throws MQLException {
        // Sends "list product $1" and returns true only when the trimmed output equals the name
        // exactly.
        return matrix.execute(new MQLFactory().list().word("product").value(name)).trim().equals(name);
    }

    public void delete(Matrix matrix) throws MQLException {
        // Sends "delete product $1".
        matrix.execute(new MQLFactory.Builder().word("delete").word("product").value(name));
    }

    @Override
    public String toString() {
        return name;
    }
}
