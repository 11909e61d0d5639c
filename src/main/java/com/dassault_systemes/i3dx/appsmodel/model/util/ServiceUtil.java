package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Service;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the services of platforms.
 */
public final class ServiceUtil {

    private ServiceUtil() {
    }

    /**
     * The services of the given tenants.
     * @param selects attributes to read; "Service CEnv" is always read
     */
    public static Set<Service> fetchServices(Matrix matrix, Set<String> tenants, Set<String> selects)
            throws MQLException {
        Set<String> attributes = new LinkedHashSet<>(selects);
        attributes.add(Service.ATTRIBUTE_CENV);
        Set<Service> services = new LinkedHashSet<>();
        for (Service service : Matrix.as(matrix.query(Service.TYPE, "*", attributes), Service::new)) {
            if (tenants.contains(service.getComputingEnvironment())) {
                services.add(service);
            }
        }
        return services;
    }

    /** The services of one tenant. */
    public static Set<Service> fetchAllServices(Matrix matrix, String tenant, Set<String> selects)
            throws MQLException {
        return fetchServices(matrix, Collections.singleton(tenant), selects);
    }
}
