package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;

import java.util.Map;
import java.util.TreeMap;

/**
 * Admin products and the legacy product assignments of persons.
 */
public final class ProductUtil {

    private static Map<String, Product> cache;

    private ProductUtil() {
    }

    /** Trigram to product, for every admin product; read once. */
    public static synchronized Map<String, Product> fetchAllCached(Matrix matrix) throws MQLException {
        if (cache == null) {
            Map<String, Product> products = new TreeMap<>();
            MQLFactory factory = new MQLFactory();
            for (String name : matrix.execute(factory.list().word("product").pattern("*")).split("\n")) {
                if (!name.trim().isEmpty()) {
                    products.put(name.trim(), new Product(name.trim()));
                }
            }
            cache = products;
        }
        return cache;
    }

    /** Removes the legacy assignment of the license's product to the user on the tenant. */
    public static void removeProduct(Matrix matrix, String user, String tenant, License license)
            throws MQLException {
        matrix.execute(new MQLFactory.Builder().word("modify").person().value(user).word("remove")
                .word("product").value(license.getTrigram()).word("onlineinstance").value(tenant));
    }
}
