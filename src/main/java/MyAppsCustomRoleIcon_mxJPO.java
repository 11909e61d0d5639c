/*
 * Recomputes the disabled (greyscale) icon of roles. mxMain reads -e and -r and picks one of four
 * scopes: a single role authorised on a platform, all roles authorised on a platform, a single
 * role by id, or every RoleDefinition object found by a query. Each role goes to updateGreyscale,
 * which derives a greyscale image from the role icon with ImageUtil.grayscale and writes it back
 * through the Matrix wrapper when it is missing or differs. Progress is printed per role, and MQL
 * and Matrix errors end the run with 1.
 */
import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Role;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsservices.util.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Command line utility to compute the greyscale illustration for custom roles
 * on one specified platform or all platform.
 */
public class MyAppsCustomRoleIcon_mxJPO {

    /**
     * Set from -e; when null, the run is not tied to a platform.
     */
    private String envid = null;
    /**
     * Set from -r; when null, every role in the chosen scope is processed.
     */
    private String roleid = null;



    /**
     * ENTRY POINT OF THE COMMAND LINE.
     */
    public int mxMain(Context context, String[] args) {

        for (int i = 0; i < args.length;) {
            switch (args[i++]) {
                case "-r": //role id
                    if (i < args.length) {
                        roleid = args[i++].trim();
                    } else {
                        System.err.println("Parameter -r requires one argument");
                        return 1;
                    }
                    break;
                case "-e": //environment id
                    if (i < args.length) {
                        envid = args[i++].trim();
                    } else {
                        System.err.println("Parameter -e requires one argument");
                        return 1;
                    }
                    break;
            }
        }

        Matrix mql = new Matrix(context);
        
        try {

            if (envid != null) {
                System.out.println(
                        "Compute greyscale icons for roles on platform " + envid);

                ComputingEnvironment env = new ComputingEnvironment(envid);
                mql.fetch(env);
                // The -e id must name a platform; otherwise the run aborts and returns 1 before
                // any role is touched.
                if (!env.isPlatform()) {
                    System.err.println("Environment " + env.getName() + " is not a platform");
                    mql.abort();
                    return 1;
                }
                if (roleid != null) {
                    System.out.println(
                            "Compute greyscale icon for role " + roleid);
                    Role role = new Role(roleid);
                    mql.fetch(role);

                    // With both -e and -r given, the role must have an AuthorizedRoleOn link to
                    // that platform; without one, nothing is updated and 1 is returned.
                    if (!mql.exists(new AuthorizedRoleOn(env, role))) {
                        System.err.println("Role " + role.getName() + " does not exist on platform " + env.getName());
                        mql.abort();
                        return 1;
                    }
                    updateGreyscale(mql, role);
                } else {
                    System.out.println("Compute greyscale icon for all roles");
                    // Both icon attributes are selected so that each role taken from the relations
                    // carries the values updateGreyscale reads and compares.
                    List<String> select = new ArrayList<>();
                    select.add("Role Icon");
                    select.add("Role Icon Disabled");

                    List<AuthorizedRoleOn> aros = ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(mql, env, null, select);
                    for (AuthorizedRoleOn aro : aros) {
                        updateGreyscale(mql, aro.getRole());
                    }
                }
                System.out.println("Done computing greyscale icons for roles on platform " + envid);
            } else {
                if (roleid != null) {
                    System.out.println("Compute greyscale icon for role " + roleid);
                    Role role = new Role(roleid);
                    mql.fetch(role);
                    updateGreyscale(mql, role);
                    System.out.println("Done computing greyscale icon for role " + roleid);
                } else {
                    System.out.println("Compute greyscale icon for all roles");

                    MQLFactory factory = new MQLFactory();                    
                    // Matches every RoleDefinition business object with any name and revision "-",
                    // selecting its id and both icon attributes, so each Role built from the
                    // result has what updateGreyscale needs.
                    MQLStatement query = factory.tempQuery(factory.businessobject("RoleDefinition","*","-")).select(factory.select().add("id").addAttribute("Role Icon").addAttribute("Role Icon Disabled")).build();
                    
                    MQLParserBus parser = new MQLParserBus();
                    // Executed streamed directly on the context; the parser turns the output into
                    // the business objects iterated below.
                    parser.parse(MQLCommand.executeStreamed(context, query));
                    
                    // Compute ICON for each role
                    for (BusinessObject busObject: parser.getResult()){

                        Role role = new Role(busObject);
                        updateGreyscale(mql, role);
                    }
                    System.out.println("Done computing greyscale icon for all roles");
                }

            }
            return 0;
        } catch (MQLException | MatrixException e) {
            System.err.println("ERROR: cannot update custom roles icon");
            System.err.println(
                    e.getClass().getSimpleName() + " in MyAppsCustomRoleIcon: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Each role has one of three outcomes. With no icon, the role is left alone. With an icon but
     * no disabled icon, one is computed and stored. With both, the greyscale is recomputed and
     * written only when the stored value differs. An IOException from the image conversion is
     * printed and that role skipped, while an MQLException from update propagates and stops mxMain
     * with 1; each role's status line is built from print calls that end with println.
     */
    private void updateGreyscale(Matrix mql, Role role) throws MQLException {
        System.out.print(role.getName() + ":");
        if (!role.getRoleIcon().isEmpty()) {
            System.out.print(" icon found");
            if (role.getRoleIconDisabled().isEmpty()) {
                System.out.print(", grayscale icon not found");
                // CREATE AND UPDATE GREYSCALE ICON
                try {
                    String greyscale = ImageUtil.grayscale(role.getRoleIcon());
                    System.out.print(", grayscale icon computed");
                    role.setRoleIconDisabled(greyscale);
                    mql.update(role);
                    System.out.println(", role updated [OK]");
                } catch (IOException e) {
                    System.out.println(", grayscale icon computation error [KO], "
                    + e.getClass().getSimpleName() + ", " + e.getMessage());
                }
            } else {
                System.out.print(", grayscale icon found");
                // CHECK OR UPDATE GREYSCALE ICON
                try {
                    String greyscale = ImageUtil.grayscale(role.getRoleIcon());
                    System.out.print(", grayscale icon computed");
                    // Compared as strings, so the stored icon is rewritten whenever the recomputed
                    // value differs from it in any character.
                    if(greyscale.equals(role.getRoleIconDisabled())) {
                        System.out.println(", match existing grayscale icon [OK]");
                    } else {
                        System.out.print(", does not match existing grayscale icon");
                        role.setRoleIconDisabled(greyscale);
                        mql.update(role);
                        System.out.println(", role updated [OK]");
                    }
                } catch (IOException e) {
                    System.out.println(", grayscale icon computation error [KO], "
                    + e.getClass().getSimpleName() + ", " + e.getMessage());
                }
            }
        } else {
            System.out.println(" no icon found [OK]");
        }        
    }
}
