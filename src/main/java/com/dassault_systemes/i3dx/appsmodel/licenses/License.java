package com.dassault_systemes.i3dx.appsmodel.licenses;

import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;

import java.util.Map;

/**
 * A product (trigram) with its casual hour; equal by trigram.
 */
public class License {

    private final String trigram;
    private final int casualHour;
    private Product product;

    public License(String trigram, int casualHour) {
        this.trigram = trigram;
        this.casualHour = casualHour;
    }

    public String getTrigram() {
        return trigram;
    }

    public int getCasualHour() {
        return casualHour;
    }

    /** @return the admin product, null until hydrated */
    public Product getProduct() {
        return product;
    }

    /** Takes the admin product of the trigram from the map trigram to product. */
    public void hydrate(Map<String, Product> products) {
        product = products.get(trigram);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof License && trigram.equals(((License) obj).trigram);
    }

    @Override
    public int hashCode() {
        return trigram.hashCode();
    }

    @Override
    public String toString() {
        return trigram;
    }
}
