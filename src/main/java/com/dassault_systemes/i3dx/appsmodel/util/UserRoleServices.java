package com.dassault_systemes.i3dx.appsmodel.util;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.UserRole;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The products granted to users on tenants (UserRole objects).
 */
public final class UserRoleServices {

    /** The licenses granted on some environments. */
    public static class EnvironmentProducts {
        private final Set<License> licenses = new HashSet<>();

        public Set<License> getLicenses() {
            return licenses;
        }
    }

    private UserRoleServices() {
    }

    /**
     * Grants the license's product to the user on the tenant.
     * @throws MQLException when the license holds no product of the database
     */
    public static void grantProduct(Matrix matrix, String user, String tenant, License license)
            throws MQLException {
        if (license.getProduct() == null) {
            throw new MQLException("Unknown product " + license.getTrigram());
        }
        UserRole userRole = new UserRole(license.getTrigram(), user, tenant);
        userRole.setAttribute(UserRole.ATTRIBUTE_PERSON, user);
        userRole.setAttribute(UserRole.ATTRIBUTE_CENV, tenant);
        userRole.setAttribute(UserRole.ATTRIBUTE_PRODUCT, license.getTrigram());
        userRole.setAttribute(UserRole.ATTRIBUTE_CASUAL_HOUR, String.valueOf(license.getCasualHour()));
        matrix.create(userRole);
    }

    /** Every UserRole, with its attributes. */
    public static List<UserRole> fetchUserRoles(Matrix matrix) throws MQLException {
        UserRole any = new UserRole("*");
        return Matrix.as(matrix.query(any.getType(), any.getName(), any.getDeclaredAttributes()), UserRole::new);
    }

    /** The licenses granted on the tenants. */
    public static EnvironmentProducts getProductsForEnvironment(Matrix matrix, Set<String> tenants)
            throws MQLException {
        EnvironmentProducts products = new EnvironmentProducts();
        for (UserRole userRole : fetchUserRoles(matrix)) {
            if (tenants.contains(userRole.getComputingEnvironment())) {
                products.licenses.add(new License(userRole.getProduct(), parseHour(userRole.getCasualHour())));
            }
        }
        return products;
    }

    /** Removes the license's product from every user of the tenant. */
    public static void removeAllUsersFromProduct(Matrix matrix, String tenant, License license)
            throws MQLException {
        for (UserRole userRole : fetchUserRoles(matrix)) {
            if (tenant.equals(userRole.getComputingEnvironment())
                    && license.getTrigram().equals(userRole.getProduct())) {
                matrix.delete(userRole);
            }
        }
    }

    /** User to the sorted trigrams granted to that user on the tenant. */
    public static SortedMap<String, SortedSet<String>> getUsersProducts(Matrix matrix, String tenant)
            throws MQLException {
        SortedMap<String, SortedSet<String>> users = new TreeMap<>();
        for (UserRole userRole : fetchUserRoles(matrix)) {
            if (tenant.equals(userRole.getComputingEnvironment())) {
                users.computeIfAbsent(userRole.getPerson(), user -> new TreeSet<>()).add(userRole.getProduct());
            }
        }
        return users;
    }

    private static int parseHour(String hour) {
        return hour.isEmpty() ? 0 : Integer.parseInt(hour);
    }
}
