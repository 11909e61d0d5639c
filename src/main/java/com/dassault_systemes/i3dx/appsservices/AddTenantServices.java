/*
 * Builds new platform and service objects in memory, fills their attributes from the arguments,
 * then hands each one to Matrix.create and returns it. A service is tied to its platform only
 * through its name prefix and its Service CEnv value, which is the platform's name. ServiceUtil
 * later finds services by comparing that value with tenant ids.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;

/**
 * Creates platforms and their services.
 */
public final class AddTenantServices {

    private AddTenantServices() {
    }

    /** Creates the platform named after its tenant id; null values are stored as empty. */
    public static ComputingEnvironment createPlatform(Matrix mx, String tenantIdWa, String tenantIdWu,
            String customer, String onlineInstance, String devopsTenantId, boolean dsTenant, String version,
            String ott) throws MQLException {
        // The platform is named after tenantIdWa, while tenantIdWu goes into CEnv Tenant.
        ComputingEnvironment platform = new ComputingEnvironment(tenantIdWa);
        // Marks the environment as a platform, so isPlatform returns true for it.
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_TYPE, ComputingEnvironment.PLATFORM);
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_TENANT, tenantIdWu);
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_CUSTOMER, customer);
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_ONLINE_INSTANCE, onlineInstance);
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_DEVOPS_TENANT, devopsTenantId);
        // Stored as the text "true" or "false".
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_DS_TENANT, String.valueOf(dsTenant));
        platform.setAttribute(ComputingEnvironment.ATTRIBUTE_VERSION, version);
        platform.setOTT(ott);
        mx.create(platform);
        return platform;
    }

    /**
     * Creates the service "TENANT_NAME" of the platform; null values are stored as empty.
     */
    public static Service createService(Matrix mx, ComputingEnvironment env, String name, String url,
            String synchro, String ticket, String version, String credentials, String synchroType, String key,
            String roles) throws MQLException {
        // The environment "t1" and the name "SWYM" give the service name "T1_SWYM".
        Service service = new Service(env.getName().toUpperCase() + "_" + name);
        // The environment name as given, not upper-cased; ServiceUtil compares this value with the
        // tenant ids it receives.
        service.setAttribute(Service.ATTRIBUTE_CENV, env.getName());
        service.setAttribute(Service.ATTRIBUTE_NAME, name);
        service.setAttribute(Service.ATTRIBUTE_URL, url);
        service.setAttribute(Service.ATTRIBUTE_SYNCHRO, synchro);
        service.setAttribute(Service.ATTRIBUTE_TICKET, ticket);
        service.setAttribute(Service.ATTRIBUTE_VERSION, version);
        service.setAttribute(Service.ATTRIBUTE_CREDENTIALS, credentials);
        service.setAttribute(Service.ATTRIBUTE_SYNCHRO_TYPE, synchroType);
        service.setAttribute(Service.ATTRIBUTE_KEY, key);
        service.setAttribute(Service.ATTRIBUTE_ROLES, roles);
        mx.create(service);
        return service;
    }
}
