package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first manager of a platform, who consumes its OTT.
 */
public final class FirstManagerServices {

    private static final Logger logger = LoggerFactory.getLogger(FirstManagerServices.class);

    private FirstManagerServices() {
    }

    /**
     * On its own context: when the platform has an OTT, the user becomes its first manager and the OTT
     * is consumed (emptied); otherwise logs why not.
     */
    public static void autoConsumeFirstManager(String userid, String tenantId) {
        // A context of its own, so the call does not depend on the caller's; finally disconnects
        // it even when connect fails.
        Context context = new Context("");
        try {
            context.connect();
            Matrix matrix = new Matrix(context);
            ComputingEnvironment platform = new ComputingEnvironment(tenantId);
            if (!matrix.exists(platform)) {
                logger.warn("Platform {} does not exist, OTT not consumed", tenantId);
            } else if (platform.getOTT().isEmpty()) {
                logger.warn("Platform {} has no OTT, already consumed", tenantId);
            } else {
                platform.setFirstManager(userid);
                // Emptying the OTT in the same update as the first manager makes both changes a
                // single modify command.
                platform.setOTT("");
                matrix.update(platform);
                logger.info("OTT of platform {} consumed by first manager {}", tenantId, userid);
            }
        } catch (MatrixException | MQLException e) {
            // Errors are only logged; the method never throws to its caller.
            logger.error("Cannot consume OTT of platform {}: {}", tenantId, e.getMessage());
        } finally {
            context.disconnect();
        }
    }
}
