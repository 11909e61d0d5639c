/*
 * Pairs a computing environment with one application linked to it; ComputingEnvironmentUtil builds
 * these from an expand over RELATIONSHIP.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

/**
 * Relationship from a platform to an application authorized on it.
 */
public class AuthorizedAppOn {

    /**
     * The relationship name that ComputingEnvironmentUtil passes to Matrix.expand.
     */
    public static final String RELATIONSHIP = "AuthorizedAppOn";

    private final ComputingEnvironment environment;
    private final Application application;

    public AuthorizedAppOn(ComputingEnvironment environment, Application application) {
        this.environment = environment;
        this.application = application;
    }

    public ComputingEnvironment getComputingEnvironment() {
        return environment;
    }

    public Application getApplication() {
        return application;
    }
}
