package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Application;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedAppOn;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads computing environments and what is authorized on them.
 */
public final class ComputingEnvironmentUtil {

    private ComputingEnvironmentUtil() {
    }

    /** Every computing environment, with its attributes. */
    public static List<ComputingEnvironment> fetchAll(Matrix matrix) throws MQLException {
        ComputingEnvironment any = new ComputingEnvironment("*");
        return Matrix.as(matrix.query(any.getType(), any.getName(), any.getDeclaredAttributes()),
                ComputingEnvironment::new);
    }

    /**
     * The roles authorized on the environment.
     * @param namePattern role name pattern with *, null for all
     * @param selects attributes of the roles to read, null for none
     */
    public static List<AuthorizedRoleOn> getAuthorizedRoleOnRelations(Matrix matrix, ComputingEnvironment env,
            String namePattern, List<String> selects) throws MQLException {
        List<AuthorizedRoleOn> relations = new ArrayList<>();
        for (BusinessObject object : connected(matrix, env, AuthorizedRoleOn.RELATIONSHIP, Role.TYPE,
                namePattern, selects)) {
            relations.add(new AuthorizedRoleOn(env, new Role(object)));
        }
        return relations;
    }

    /**
     * The applications authorized on the environment.
     * @param namePattern application name pattern with *, null for all
     * @param selects attributes of the applications to read, null for none
     */
    public static List<AuthorizedAppOn> getAuthorizedAppOnRelations(Matrix matrix, ComputingEnvironment env,
            String namePattern, List<String> selects) throws MQLException {
        List<AuthorizedAppOn> relations = new ArrayList<>();
        for (BusinessObject object : connected(matrix, env, AuthorizedAppOn.RELATIONSHIP, Application.TYPE,
                namePattern, selects)) {
            Application application = new Application(object.getName());
            application.fill(object);
            relations.add(new AuthorizedAppOn(env, application));
        }
        return relations;
    }

    private static List<BusinessObject> connected(Matrix matrix, ComputingEnvironment env, String relationship,
            String type, String namePattern, List<String> selects) throws MQLException {
        Pattern name = Pattern.compile(namePattern == null ? ".*"
                : ("\\Q" + namePattern.replace("*", "\\E.*\\Q") + "\\E"));
        List<BusinessObject> objects = new ArrayList<>();
        for (BusinessObject object : matrix.expand(env, relationship, selects)) {
            if (object.getType().equals(type) && name.matcher(object.getName()).matches()) {
                objects.add(object);
            }
        }
        return objects;
    }
}
