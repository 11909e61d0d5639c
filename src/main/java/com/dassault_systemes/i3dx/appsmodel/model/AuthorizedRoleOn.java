/*
 * Pairs a computing environment with one role linked to it; ComputingEnvironmentUtil builds these
 * from an expand over RELATIONSHIP.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

/**
 * Relationship from a platform to a role authorized on it.
 */
public class AuthorizedRoleOn {

    /**
     * The relationship name passed to Matrix.expand for roles.
     */
    public static final String RELATIONSHIP = "AuthorizedRoleOn";

    private final ComputingEnvironment environment;
    private final Role role;

    public AuthorizedRoleOn(ComputingEnvironment environment, Role role) {
        this.environment = environment;
        this.role = role;
    }

    public ComputingEnvironment getComputingEnvironment() {
        return environment;
    }

    public Role getRole() {
        return role;
    }
}
