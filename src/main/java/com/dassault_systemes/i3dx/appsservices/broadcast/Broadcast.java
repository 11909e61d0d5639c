/*
 * Runs as a thread on its own connected context: it picks the platforms, then for each one gathers
 * every user with their sorted granted trigrams, writes those push lines to a file named after the
 * platform, and sends the same text to each synchronized service of that platform. The platforms
 * come either from all computing environments that are platforms or from the given ids, checked
 * one by one. The user filter is applied while the text is built, so the file and the pushes hold
 * the same lines.
 */
package com.dassault_systemes.i3dx.appsservices.broadcast;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleServices;
import com.dassault_systemes.i3dx.appsservices.synchro.UserSynchro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcasts the users of platforms: writes DIR/PLATFORM.txt with their push lines, then pushes that
 * text to each synchronized service of the platform.
 */
public class Broadcast extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(Broadcast.class);

    /**
     * Empty means no filter; platforms() and run() test isEmpty before contains.
     */
    private final Set<String> platformIds;
    private final Set<String> userIds;
    private final String directory;

    /**
     * @param platformIds platforms to broadcast, all when empty
     * @param userIds users to broadcast, all when empty
     * @param directory working directory
     */
    public Broadcast(Set<String> platformIds, Set<String> userIds, String directory) {
        this.platformIds = platformIds;
        this.userIds = userIds;
        this.directory = directory;
    }

    @Override
    public void run() {
        Context context = new Context("");
        try {
            context.connect();
            Matrix matrix = new Matrix(context);
            // Platforms are handled in sequence; a failure on one ends the whole run.
            for (ComputingEnvironment platform : platforms(matrix)) {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, SortedSet<String>> user
                        : UserRoleServices.getUsersProducts(matrix, platform.getName()).entrySet()) {
                    // With userIds empty every user of the platform is kept, otherwise only the
                    // listed ones.
                    if (userIds.isEmpty() || userIds.contains(user.getKey())) {
                        text.append(UserSynchro.line(user.getKey(), user.getValue())).append('\n');
                    }
                }
                // Written before any push and replaced each run; a platform with no matching users
                // gets an empty file and an empty push.
                Files.write(Paths.get(directory, platform.getName() + ".txt"),
                        text.toString().getBytes(StandardCharsets.UTF_8));
                for (Service service : UserSynchro.synchronizedServices(matrix, platform.getName())) {
                    UserSynchro.push(service, text.toString());
                }
                logger.info("Platform {} broadcasted", platform);
            }
        } catch (MatrixException | MQLException | IOException e) {
            // Any MQL, Matrix or IO error leaves the remaining platforms unprocessed.
            logger.error("Broadcast error: {}", e.toString());
        } finally {
            // Runs even after an error, so the context opened at the start of run() is always
            // disconnected.
            context.disconnect();
        }
    }

    private List<ComputingEnvironment> platforms(Matrix matrix) throws MQLException {
        List<ComputingEnvironment> platforms = new ArrayList<>();
        // All environments are read with their attributes; only those isPlatform accepts are kept.
        if (platformIds.isEmpty()) {
            for (ComputingEnvironment environment : ComputingEnvironmentUtil.fetchAll(matrix)) {
                if (environment.isPlatform()) {
                    platforms.add(environment);
                }
            }
        }
        for (String platformId : platformIds) {
            ComputingEnvironment platform = new ComputingEnvironment(platformId);
            // exists fills the declared attributes, which isPlatform then reads; an id that is
            // missing or not a platform is logged and skipped.
            if (matrix.exists(platform) && platform.isPlatform()) {
                platforms.add(platform);
            } else {
                logger.error("Platform {} does not exist", platformId);
            }
        }
        return platforms;
    }
}
