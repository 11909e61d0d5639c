package com.dassault_systemes.i3dx.appsservices.synchro;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.UserRole;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleServices;
import com.dassault_systemes.i3dx.appsservices.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes users and their products to the synchronized services of their platforms.
 * A push is a POST, text/plain, of lines "user;TRI1,TRI2".
 */
public final class UserSynchro {

    private static final Logger logger = LoggerFactory.getLogger(UserSynchro.class);

    private UserSynchro() {
    }

    /**
     * Pushes the user to each synchronized service of each platform where the user has products.
     * @return true when every push worked
     */
    public static boolean synchronize(Context context, String user) throws MQLException {
        Matrix matrix = new Matrix(context);
        TreeMap<String, SortedSet<String>> tenants = new TreeMap<>();
        for (UserRole userRole : UserRoleServices.fetchUserRoles(matrix)) {
            if (user.equals(userRole.getPerson())) {
                tenants.computeIfAbsent(userRole.getComputingEnvironment(), t -> new TreeSet<>())
                        .add(userRole.getProduct());
            }
        }
        boolean ok = true;
        for (String tenant : tenants.keySet()) {
            String line = line(user, tenants.get(tenant)) + "\n";
            for (Service service : synchronizedServices(matrix, tenant)) {
                ok &= push(service, line);
            }
        }
        return ok;
    }

    /** The push line of a user. */
    public static String line(String user, SortedSet<String> trigrams) {
        return user + ";" + String.join(",", trigrams);
    }

    /** The synchronized services of the tenant. */
    public static List<Service> synchronizedServices(Matrix matrix, String tenant) throws MQLException {
        List<Service> services = new ArrayList<>();
        for (Service service : ServiceUtil.fetchAllServices(matrix, tenant, new HashSet<>(Service.PUSH_ATTRIBUTES))) {
            if (service.isSynchronized()) {
                services.add(service);
            }
        }
        return services;
    }

    /** POSTs the text to the service, logs the result. */
    public static boolean push(Service service, String text) {
        String url = service.getPushURL();
        try {
            HttpUtil.post(url, "text/plain", text);
            logger.info("Pushed to {} [OK]", service);
            return true;
        } catch (IOException e) {
            logger.error("Push to {} {} failed [KO]: {}", service, url, e.toString());
            return false;
        }
    }
}
