/*
 * Replays per-person casual-hour product assignments into user roles. It streams the output of an
 * mql list of all persons that selects onlineinstance.casualhour.product. It reads each person
 * header and the attribute lines that follow it. For each entry whose tenant still exists, it
 * grants the product when the matching user role is absent. Every parsed entry is then passed to
 * ProductUtil.removeProduct, and all the work is committed in one read-write transaction.
 */
import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.UserRole;
import com.dassault_systemes.i3dx.appsmodel.model.util.ProductUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsMigrationProduct_mxJPO {

	private static final Logger logger = LoggerFactory.getLogger(MyAppsMigrationProduct_mxJPO.class);

	public int mxMain(Context context, String[] args) {

		logger.debug("Begin Migration");

		Matrix matrix = new Matrix(context);

		try {

			matrix.beginTransactionReadWrite();

			// Cached product definitions, used to hydrate each license before it is granted.
			Map<String, Product> productsMap = ProductUtil.fetchAllCached(matrix);

			MQLFactory mqlFactory = new MQLFactory();

			MQLStatement statement = mqlFactory
					.list()
					.person()
					.pattern("*")
					.select(
							mqlFactory.select().add("onlineinstance.casualhour.product"))
					.build();

			Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
			BufferedReader bufferedReader = new BufferedReader(reader); 
			
			String line = bufferedReader.readLine();
			while(line != null) {
				// Check if it is a "person" line 
				if (line.contains("person")) {
					// Extract information about the user
					String user = line.replaceAll("^\\s*person\\s*(.+[^\\s])\\s*$", "$1");
					
					// Get the next line
					line = bufferedReader.readLine();
					// While it is neither a person line nor end of stream					
					while((line != null)&&(!line.contains("person"))) {
						// Turns an attribute line into env:hours:trigram, e.g.
						// "onlineinstance[T1].casualhour[8].product = ABC" gives "T1:8:ABC", which
						// splits into env T1, casualHour 8 and productTrigram ABC.
						String[] split = line.replaceAll("^\\s*onlineinstance\\[([^\\]]+)\\]\\.casualhour\\[([^\\]]+)\\].*=\\s*(.+[^\\s])\\s*$", "$1:$2:$3").split(":");
						String env = split[0];
						String casualHour = split[1];
						String productTrigram = split[2];

						logger.debug("tenant : {}, product : {}, casualhour : {}", env, productTrigram, casualHour);

						if ((!env.isEmpty()) && (!casualHour.isEmpty()) && (!productTrigram.isEmpty())) {
							ComputingEnvironment computingEnvironment = new ComputingEnvironment(env);
							// casualHour must be numeric; NumberFormatException is not among the
							// caught exceptions and propagates out of mxMain.
							License license = new License(productTrigram, Integer.parseInt(casualHour));

							if (matrix.exists(computingEnvironment)) {
								// Role names follow trigram-user-tenant, e.g. "ABC-user1-T1"; if
								// that role already exists, the grant is skipped.
								UserRole userRole = new UserRole(productTrigram + "-" + user + "-" + env);
								if (!matrix.exists(userRole)) {
									license.hydrate(productsMap);
									UserRoleServices.grantProduct(matrix, user, env, license);
								}
							} else {
								logger.debug("Tenant {} does not exist -> Remove product {}", env, license.getTrigram());
							}

							// Called for every entry with non-empty fields, whether or not the
							// tenant exists.
							ProductUtil.removeProduct(matrix, user, env, license);
						}
						
						line = bufferedReader.readLine();
					}					
				}				
			}	
			matrix.commit();
			return 0;
		} catch (MatrixException | IOException | MQLException e) {
			e.printStackTrace();
			matrix.abortWithCheck();
			return 1;
		} finally {
			// Runs on every exit, including the failure path.
			logger.debug("end Migration");
		}
	}

}
