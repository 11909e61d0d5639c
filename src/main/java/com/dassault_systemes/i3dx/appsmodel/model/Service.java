package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

import java.util.Arrays;
import java.util.List;

/**
 * A service of a platform, named after the tenant id upper-cased, "_" and the service name.
 */
public class Service extends BusinessObject {

    public static final String TYPE = "Service";
    public static final String ATTRIBUTE_CENV = "Service CEnv";
    public static final String ATTRIBUTE_NAME = "Service Name";
    public static final String ATTRIBUTE_URL = "Service URL";
    public static final String ATTRIBUTE_SYNCHRO = "Service Synchro";
    public static final String ATTRIBUTE_TICKET = "Service Ticket";
    public static final String ATTRIBUTE_VERSION = "Service Version";
    public static final String ATTRIBUTE_CREDENTIALS = "Service Credentials";
    public static final String ATTRIBUTE_SYNCHRO_TYPE = "Service Synchro Type";
    public static final String ATTRIBUTE_KEY = "Service Key";
    public static final String ATTRIBUTE_ROLES = "Service Roles";
    /** Synchro type of the services that are not synchronized. */
    public static final String NOT_SYNCHRONIZED = "3";

    /** The attributes that a push needs. */
    public static final List<String> PUSH_ATTRIBUTES = Arrays.asList(ATTRIBUTE_CENV, ATTRIBUTE_URL,
            ATTRIBUTE_SYNCHRO, ATTRIBUTE_CREDENTIALS, ATTRIBUTE_SYNCHRO_TYPE);

    private static final List<String> ATTRIBUTES = Arrays.asList(ATTRIBUTE_CENV, ATTRIBUTE_NAME, ATTRIBUTE_URL,
            ATTRIBUTE_SYNCHRO, ATTRIBUTE_TICKET, ATTRIBUTE_VERSION, ATTRIBUTE_CREDENTIALS, ATTRIBUTE_SYNCHRO_TYPE,
            ATTRIBUTE_KEY, ATTRIBUTE_ROLES);

    public Service(String name) {
        super(TYPE, name);
    }

    @Override
    public List<String> getDeclaredAttributes() {
        return ATTRIBUTES;
    }

    /** @return the tenant id of the service */
    public String getComputingEnvironment() {
        return getAttribute(ATTRIBUTE_CENV);
    }

    public String getServiceName() {
        return getAttribute(ATTRIBUTE_NAME);
    }

    public void setUrl(String url) {
        setAttribute(ATTRIBUTE_URL, url);
    }

    public String getCredentials() {
        return getAttribute(ATTRIBUTE_CREDENTIALS);
    }

    public void setCredentials(String credentials) {
        setAttribute(ATTRIBUTE_CREDENTIALS, credentials);
    }

    public String getRoles() {
        return getAttribute(ATTRIBUTE_ROLES);
    }

    public void setRoles(String roles) {
        setAttribute(ATTRIBUTE_ROLES, roles);
    }

    /** Synchronized: its synchro type is not 3, its URL and synchro path are set. */
    public boolean isSynchronized() {
        return !NOT_SYNCHRONIZED.equals(getAttribute(ATTRIBUTE_SYNCHRO_TYPE))
                && !getAttribute(ATTRIBUTE_URL).isEmpty() && !getAttribute(ATTRIBUTE_SYNCHRO).isEmpty();
    }

    /**
     * URL/synchro path, with "?param=ott" when the credentials "param:propertyKey:ott" hold an ott.
     */
    public String getPushURL() {
        String url = getAttribute(ATTRIBUTE_URL) + "/" + getAttribute(ATTRIBUTE_SYNCHRO);
        String[] credentials = getCredentials().split(":", -1);
        if (credentials.length == 3 && !credentials[2].isEmpty()) {
            url += "?" + credentials[0] + "=" + credentials[2];
        }
        return url;
    }
}
