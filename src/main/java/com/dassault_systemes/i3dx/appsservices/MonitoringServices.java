/*
 * Builds two sorted text dumps from the database and writes each to a file. userDump lists every
 * user role, and pushDump crosses each synchronized service of each computing environment with
 * each user entry that UserRoleServices.getUsersProducts returns for that environment, using the
 * same user line that UserSynchro pushes. Both methods gather their lines in a TreeSet, so the
 * output is sorted and duplicates collapse, then hand the set to write. Database and file errors
 * go to stderr and become exit code 1 instead of being thrown.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.UserRole;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleServices;
import com.dassault_systemes.i3dx.appsservices.synchro.UserSynchro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;

/**
 * Dumps of what is granted and of what would be pushed.
 */
public final class MonitoringServices {

    private MonitoringServices() {
    }

    /**
     * Writes a line "user;tenant;TRI;casualHour" per UserRole, sorted.
     * @return 0, or 1 on an error
     */
    public static int userDump(Context context, String file, boolean verbose) {
        try {
            // A TreeSet orders the lines as plain strings and keeps one copy of identical lines,
            // so two roles with the same four fields give a single line.
            SortedSet<String> lines = new TreeSet<>();
            for (UserRole userRole : UserRoleServices.fetchUserRoles(new Matrix(context))) {
                lines.add(userRole.getPerson() + ";" + userRole.getComputingEnvironment() + ";"
                        + userRole.getProduct() + ";" + userRole.getCasualHour());
            }
            return write(file, lines, verbose);
        } catch (MQLException | IOException e) {
            System.err.println("ERROR: cannot dump users: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Writes a line "service;pushURL;user;TRI1,TRI2" per synchronized service and user of its platform.
     * @return 0, or 1 on an error
     */
    public static int pushDump(Context context, String file, boolean verbose) {
        try {
            Matrix matrix = new Matrix(context);
            SortedSet<String> lines = new TreeSet<>();
            for (ComputingEnvironment environment : ComputingEnvironmentUtil.fetchAll(matrix)) {
                // The user map is fetched once per environment and reused for every service of
                // that environment.
                Map<String, SortedSet<String>> users = UserRoleServices.getUsersProducts(matrix, environment.getName());
                for (Service service : UserSynchro.synchronizedServices(matrix, environment.getName())) {
                    for (Map.Entry<String, SortedSet<String>> user : users.entrySet()) {
                        // Example: service S with push URL U and user alice holding the sorted set
                        // {ABC, XYZ} gives the line S;U;alice;ABC,XYZ.
                        lines.add(service.getName() + ";" + service.getPushURL() + ";"
                                + UserSynchro.line(user.getKey(), user.getValue()));
                    }
                }
            }
            return write(file, lines, verbose);
        } catch (MQLException | IOException e) {
            System.err.println("ERROR: cannot dump pushes: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Files.write without options creates the file or truncates an existing one, then writes the
     * lines in set order with the platform line separator; the 0 returned is the success exit code
     * passed back by both dumps.
     */
    private static int write(String file, SortedSet<String> lines, boolean verbose) throws IOException {
        Files.write(Paths.get(file), lines, StandardCharsets.UTF_8);
        if (verbose) {
            System.out.println(lines.size() + " lines written to " + file);
        }
        return 0;
    }
}
