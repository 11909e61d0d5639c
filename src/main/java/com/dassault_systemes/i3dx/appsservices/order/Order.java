package com.dassault_systemes.i3dx.appsservices.order;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An order: a customer site, a user and, per online instance, the comma-separated trigrams.
 */
public class Order {

    private final String customerSite;
    private final String userid;
    private final Map<String, String> licenses = new LinkedHashMap<>();

    public Order(String customerSite, String userid) {
        this.customerSite = customerSite;
        this.userid = userid;
    }

    public String getCustomerSite() {
        return customerSite;
    }

    public String getUserid() {
        return userid;
    }

    /** @return online instance to comma-separated trigrams, in file order */
    public Map<String, String> getLicenses() {
        return licenses;
    }
}
