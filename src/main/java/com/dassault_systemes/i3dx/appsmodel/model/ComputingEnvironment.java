/*
 * Typed view of a ComputingEnvironment business object. Its constants give the attribute names,
 * and the getters and setters read and write them through the inherited attribute map, so a
 * missing value reads as "" and a null write is stored as "". ComputingEnvironmentUtil.fetchAll
 * queries with the declared attribute list, and AddTenantServices.createPlatform fills the
 * attributes before creating one.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

import java.util.Arrays;
import java.util.List;

/**
 * A computing environment: a tenant, a platform when its "CEnv Type" is "Platform".
 */
public class ComputingEnvironment extends BusinessObject {

    public static final String TYPE = "ComputingEnvironment";
    public static final String ATTRIBUTE_TYPE = "CEnv Type";
    public static final String ATTRIBUTE_TENANT = "CEnv Tenant";
    public static final String ATTRIBUTE_CUSTOMER = "CEnv Customer";
    public static final String ATTRIBUTE_ONLINE_INSTANCE = "CEnv Online Instance";
    public static final String ATTRIBUTE_DEVOPS_TENANT = "CEnv DevOps Tenant";
    public static final String ATTRIBUTE_DS_TENANT = "CEnv DS Tenant";
    public static final String ATTRIBUTE_VERSION = "CEnv Version";
    public static final String ATTRIBUTE_OTT = "CEnv OTT";
    public static final String ATTRIBUTE_FIRST_MANAGER = "CEnv First Manager";
    /**
     * The value of CEnv Type that marks a platform.
     */
    public static final String PLATFORM = "Platform";

    /**
     * The attribute names passed to the query in ComputingEnvironmentUtil.fetchAll.
     */
    private static final List<String> ATTRIBUTES = Arrays.asList(ATTRIBUTE_TYPE, ATTRIBUTE_TENANT,
            ATTRIBUTE_CUSTOMER, ATTRIBUTE_ONLINE_INSTANCE, ATTRIBUTE_DEVOPS_TENANT, ATTRIBUTE_DS_TENANT,
            ATTRIBUTE_VERSION, ATTRIBUTE_OTT, ATTRIBUTE_FIRST_MANAGER);

    public ComputingEnvironment(String name) {
        super(TYPE, name);
    }

    @Override
    public List<String> getDeclaredAttributes() {
        return ATTRIBUTES;
    }

    public boolean isPlatform() {
        // The match is case-sensitive; an environment whose type was never read or set gives ""
        // and so is not a platform.
        return PLATFORM.equals(getAttribute(ATTRIBUTE_TYPE));
    }

    public String getOnlineInstance() {
        return getAttribute(ATTRIBUTE_ONLINE_INSTANCE);
    }

    public String getOTT() {
        return getAttribute(ATTRIBUTE_OTT);
    }

    public void setOTT(String ott) {
        setAttribute(ATTRIBUTE_OTT, ott);
    }

    public void setFirstManager(String userid) {
        setAttribute(ATTRIBUTE_FIRST_MANAGER, userid);
    }
}
