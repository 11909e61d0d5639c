/*
 * Deletes one tenant, given as the single mql argument, inside one read-write transaction. After
 * checking that the computing environment exists, it removes every user from each license found
 * for that environment. For a platform environment only, it then deletes the authorized
 * applications, each with any admin Product of the same name, and the services bound to the
 * tenant. The environment itself is deleted last. A MatrixException or MQLException aborts the
 * transaction and returns 1, and 0 means the commit succeeded.
 */
import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.model.Application;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedAppOn;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleServices;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsDeleteTenant_mxJPO {
	private static final Logger logger = LoggerFactory.getLogger(MyAppsDeleteTenant_mxJPO.class);

	private boolean verbose = false;

	private void log(String str) {
		if (verbose) {
			System.out.println(str);
		}
	}
	
	/**
	 * Main method invoked from mql
	 */
	public int mxMain(Context context, String[] args) {

		verbose = false;
		
		// Exactly one argument (the tenant id) is expected
		if (args.length != 1) {
			logger.error("Tenant ID is required");
			System.err.println("Tenant Id is required");
			return 1;
		}
		
		String tenant = args[0];
		logger.debug("Delete tenant " + tenant);
		log("Delete tenant " + tenant);

        // Every step below shares this Matrix wrapper and its transaction, so nothing is kept
        // unless the commit at the end succeeds.
        Matrix matrix = new Matrix(context);
        try {
            matrix.beginTransactionReadWrite();

            ComputingEnvironment cenv = new ComputingEnvironment(tenant);
            
            // A missing tenant aborts the transaction just opened before returning 1, leaving
            // nothing changed.
            if (!matrix.exists(cenv)) {
                logger.error("Tenant does not exist");
                System.err.println("Tenant does not exist");
                matrix.abort();
                return 1;
            }
            
            Set<String> ceids = new HashSet<String>();
            // The helper calls take a set of environment ids; this set holds only the requested
            // tenant.
            ceids.add(tenant);
            
            // -- Remove all assigned users from all licenses
            Set<License> licenses = UserRoleServices.getProductsForEnvironment(matrix, ceids).getLicenses();
            for(License license : licenses) {
                UserRoleServices.removeAllUsersFromProduct(matrix, tenant, license);
            }
            
            if (cenv.isPlatform()) {
                // -- Remove all applications
				List<AuthorizedAppOn> relations = ComputingEnvironmentUtil.getAuthorizedAppOnRelations(matrix, cenv, null, null);
                // Each application reached through an AuthorizedAppOn relation is deleted,
                // followed by an admin Product with the same name if one exists.
                for(AuthorizedAppOn relation : relations) {
                    Application application = relation.getApplication();
                    matrix.delete(application);
                    Product product = new Product(application.getName());
                    if (product.exists(matrix)) {
                        product.delete(matrix);
                    }
                }
                // -- Remove all services
        		Set<String> selects = new HashSet<String>();
        		// Attributes loaded for each fetched service.
        		selects.add("Service CEnv");
        		selects.add("Service Name");
        		selects.add("Service URL");
        		selects.add("Service Version");
        		selects.add("Service Credentials");
        		Set<Service> services = ServiceUtil.fetchServices(matrix, ceids, selects);
        		for(Service service : services) {
        			// Only services whose computing environment equals this tenant's name are
        			// deleted; any other service returned by the fetch is left in place.
        			if (service.getComputingEnvironment().equals(cenv.getName())) {
        				matrix.delete(service);
        			}
        		}
            }
            // -- Remove computing environment


            matrix.delete(cenv);

            // A failed commit is reported on the log and stderr and returns 1.
            if (!matrix.commitWithCheck()) {
                logger.error("Impossible to delete the tenant");
                System.err.println("Impossible to delete the tenant");
                return 1;
            }
        } catch(MatrixException | MQLException e) {
	    logger.error("ERROR: cannot delete a tenant");
	    logger.error(e.getClass().getName() + " in MyAppsDeleteTenant: " + e.getMessage());
	    System.err.println("ERROR: cannot delete a tenant");
	    System.err.println(e.getClass().getName() + " in MyAppsDeleteTenant: " + e.getMessage());
	    // Discards every deletion made so far in this transaction before returning 1.
	    matrix.abortWithCheck();
	    return 1;
	}
	logger.debug("Successfully deleted tenant " + tenant);
	log("Successfully deleted tenant " + tenant);
	return 0;
	}
}
