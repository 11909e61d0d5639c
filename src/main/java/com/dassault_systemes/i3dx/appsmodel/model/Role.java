/*
 * Typed view of a RoleDefinition object with an icon and a disabled icon, read and written through
 * the inherited attribute map.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

import java.util.Arrays;
import java.util.List;

/**
 * A role definition, with its icon and its disabled (greyscale) icon, as base64 PNG.
 */
public class Role extends BusinessObject {

    public static final String TYPE = "RoleDefinition";
    public static final String ATTRIBUTE_ICON = "Role Icon";
    public static final String ATTRIBUTE_ICON_DISABLED = "Role Icon Disabled";

    private static final List<String> ATTRIBUTES = Arrays.asList(ATTRIBUTE_ICON, ATTRIBUTE_ICON_DISABLED);

    public Role(String name) {
        super(TYPE, name);
    }

    /**
     * Turns a generic object, such as one from an expand, into a Role: only the source's name is
     * kept as identity, then fill copies its id and attributes; the source type is not checked.
     */
    public Role(BusinessObject object) {
        this(object.getName());
        fill(object);
    }

    @Override
    public List<String> getDeclaredAttributes() {
        return ATTRIBUTES;
    }

    public String getRoleIcon() {
        return getAttribute(ATTRIBUTE_ICON);
    }

    public String getRoleIconDisabled() {
        return getAttribute(ATTRIBUTE_ICON_DISABLED);
    }

    public void setRoleIconDisabled(String icon) {
        setAttribute(ATTRIBUTE_ICON_DISABLED, icon);
    }
}
