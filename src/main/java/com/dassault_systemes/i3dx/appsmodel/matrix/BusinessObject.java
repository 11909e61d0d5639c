package com.dassault_systemes.i3dx.appsmodel.matrix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A business object of the database: type, name, revision, id and the attributes it holds.
 * The model classes extend it and declare the names of their attributes.
 */
public class BusinessObject {

    private final String type;
    private final String name;
    private final String revision;
    private String id = "";
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public BusinessObject(String type, String name, String revision) {
        this.type = type;
        this.name = name;
        this.revision = revision;
    }

    public BusinessObject(String type, String name) {
        this(type, name, "-");
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** @return the value of the attribute, "" when it is not held */
    public String getAttribute(String attribute) {
        return attributes.getOrDefault(attribute, "");
    }

    /** Sets an attribute, null is stored as empty. */
    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value == null ? "" : value);
    }

    /** @return the attributes held: fetched or set */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** @return the names of the attributes of this type */
    public List<String> getDeclaredAttributes() {
        return Collections.emptyList();
    }

    /** Takes the id and the attributes of the other object. */
    public void fill(BusinessObject other) {
        id = other.id;
        attributes.putAll(other.attributes);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BusinessObject)) {
            return false;
        }
        BusinessObject other = (BusinessObject) obj;
        return type.equals(other.type) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
