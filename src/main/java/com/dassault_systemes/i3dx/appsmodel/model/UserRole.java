/*
 * Typed view of a UserRole object that links a person, a tenant and a product trigram with its
 * casual hour; UserRoleServices creates, fetches and deletes these.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

import java.util.Arrays;
import java.util.List;

/**
 * A product granted to a user on a tenant, named "TRI-user-tenant".
 */
public class UserRole extends BusinessObject {

    public static final String TYPE = "UserRole";
    public static final String ATTRIBUTE_PERSON = "UserRole Person";
    public static final String ATTRIBUTE_CENV = "UserRole CEnv";
    public static final String ATTRIBUTE_PRODUCT = "UserRole Product";
    public static final String ATTRIBUTE_CASUAL_HOUR = "UserRole Casual Hour";

    private static final List<String> ATTRIBUTES = Arrays.asList(ATTRIBUTE_PERSON, ATTRIBUTE_CENV,
            ATTRIBUTE_PRODUCT, ATTRIBUTE_CASUAL_HOUR);

    /**
     * Also used with the name "*" as the pattern of a query over all UserRoles.
     */
    public UserRole(String name) {
        super(TYPE, name);
    }

    public UserRole(String trigram, String user, String tenant) {
        // The trigram "ABC", user "user1" and tenant "T1" give the name "ABC-user1-T1".
        this(trigram + "-" + user + "-" + tenant);
    }

    @Override
    public List<String> getDeclaredAttributes() {
        return ATTRIBUTES;
    }

    public String getPerson() {
        return getAttribute(ATTRIBUTE_PERSON);
    }

    /** @return the tenant id */
    public String getComputingEnvironment() {
        return getAttribute(ATTRIBUTE_CENV);
    }

    public String getProduct() {
        return getAttribute(ATTRIBUTE_PRODUCT);
    }

    public String getCasualHour() {
        // Kept as text; it is "" when unset, which UserRoleServices reads as hour 0.
        return getAttribute(ATTRIBUTE_CASUAL_HOUR);
    }
}
