/*
 * Reads a semicolon-separated file of tenant;service;url lines and, inside one read-write
 * transaction, points each listed tenant service at the given URL or creates the service when it
 * is absent, then gives default roles to services of any computing environment that has none. For
 * each line whose computing environment exists, the service named TENANT_name is looked up first,
 * then the older short-named service for known names, and only when neither exists is a new one
 * created through AddTenantServices.createService. All URL changes go through updateService, which
 * loads the stored service before writing it back. The role pass runs after the whole file has
 * been read, over every computing environment in the database, and only then is the transaction
 * committed.
 */
import com.dassault_systemes.i3dx.appsmodel.AppsMngtConstants;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;
import com.dassault_systemes.i3dx.appsservices.AddTenantServices;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program is used for migration of MyApps models:
 *    updates the URL of existing services
 *    creates other services if they do not exist
 *    sets default roles on services without roles
 * 1. upload input file.txt : tenant;serviceName;URL
 * 2. mql execute program MyAppsUpdateCEnv file input file
 */
public class MyAppsUpdateCEnv_mxJPO {

  private static final Logger logger = LoggerFactory.getLogger(MyAppsUpdateCEnv_mxJPO.class);

  /**
   * Expects exactly one argument, the path of the input file; any other count returns 1 at once,
   * before a Matrix wrapper or a transaction is created.
   */
  public int mxMain(final Context _context, final String[] _userArgs) {
    if (_userArgs.length != 1) {
      return 1;
    } else {
      final String strFileName = _userArgs[0];
      logger.debug("Begin Migration");

      // One Matrix wrapper over the caller's context carries the transaction, the existence
      // checks, the creations and the updates for the whole run.
      Matrix matrix = new Matrix(_context);

      try {
        // The transaction is opened before the file is read, so every update and creation from the
        // file and from the role pass is committed or aborted as one unit.
        matrix.beginTransactionReadWrite();

        final FileInputStream fis = new FileInputStream(strFileName);
        final InputStreamReader isReader = new InputStreamReader(fis);
        final BufferedReader bufReader = new BufferedReader(isReader);
        String strLine;

        logger.debug("reading file path : {}", strFileName);
        while ((strLine = bufReader.readLine()) != null) {
          // String.split drops trailing empty strings, so a line such as "acme;3DSPACE;" gives two
          // elements and is skipped, and a line with a fourth field is skipped too; only lines
          // with exactly three fields reach the code below.
          if (strLine.split(";").length != 3) {
            logger.debug("skip line : doe not contain 3 elements");
            continue;
          }

          // The first field names the tenant's computing environment; its name is upper-cased
          // below when service names are built, so "acme" leads to services such as ACME_3DSPACE.
          ComputingEnvironment inputCe = new ComputingEnvironment(strLine.split(";")[0]);

          // Because trailing empty fields are dropped by split, a line that gets this far always
          // has a non-empty third field.
          String inUrl = strLine.split(";")[2];

          // service named after the tenant and the given service name
          Service oldService = new Service(inputCe.getName().toUpperCase() + "_" + strLine.split(";")[1]);

          // The service name is kept as written here; the lookup just above uses it with its
          // original case, while the switch below compares an upper-cased copy.
          String inServiceName = strLine.split(";")[1];

          logger.debug(
                  "check the inputs || ce : {} || service : {} || url : {}",
                  inputCe.getName(), oldService.getName(), inUrl);


          // Lines for a computing environment that does not exist are only logged, so a mistyped
          // tenant leaves the database unchanged for that line.
          if (matrix.exists(inputCe)) {
            // When TENANT_name already exists the line only changes its URL, in the else branch at
            // the end; the switch runs only when that service is absent.
            if (!matrix.exists(oldService)) {

              // The switch compares the upper-cased name, so "3dspace" and "3DSpace" both land in
              // the 3DSPACE case, and each known name maps to an older short service suffix such
              // as SPACE, SWYM or RTC.
              switch (inServiceName.toUpperCase()) {
                case "3DSPACE":
                  // check deprecated SPACE
                  Service oldServiceDeprecatedSpace = new Service(inputCe.getName().toUpperCase() + "_SPACE");
                  // Example: for line "acme;3DSPACE;u" with no ACME_3DSPACE but an existing
                  // ACME_SPACE, only the URL of ACME_SPACE is set to u and nothing is created.
                  if (matrix.exists(oldServiceDeprecatedSpace)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_SPACE", inUrl);
                  } else {
                    // The service is created under the enum name SPACE, not 3DSPACE, so it gets
                    // the same short name the branch above looks for; its last argument is the
                    // same string the role pass below writes for SPACE services.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.SPACE.name(),
                            inUrl,
                            "resources/ENOCsm/usermgmt/synchro",
                            "resources/ENOCsm/usermgmt/ticket",
                            null,
                            null,
                            "2",
                            "MYAPPS_URL",
                            "IFW"
                    );
                  }
                  break;
                // Same pattern as 3DSPACE: the older SWYM service is updated if present, otherwise
                // a SWYM service is created with relative synchro and ticket paths.
                case "3DSWYM":
                  // check deprecated SWYM
                  Service oldServiceDeprecatedSwym = new Service(inputCe.getName().toUpperCase() + "_SWYM");
                  if (matrix.exists(oldServiceDeprecatedSwym)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_SWYM", inUrl);
                  } else {
                    // The last argument, "IFW", matches what the role pass gives SWYM services
                    // that have no roles.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.SWYM.name(),
                            inUrl,
                            "synchro",
                            "ticket",
                            null,
                            null,
                            "2",
                            "SWYM_URL",
                            "IFW"
                    );
                  }
                  break;
                // 3DMESSAGING maps to the RTC suffix, so a tenant's ACME_RTC service receives the
                // URL from a 3DMESSAGING line.
                case "3DMESSAGING":
                  // check deprecated 3DMessaging
                  Service oldServiceDeprecatedRTC = new Service(inputCe.getName().toUpperCase() + "_RTC");
                  if (matrix.exists(oldServiceDeprecatedRTC)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_RTC", inUrl);
                  } else {
                    // This creation passes "1" and "RTC_REST" where the SPACE and SWYM creations
                    // pass "2" and a *_URL key.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.RTC.name(),
                            inUrl,
                            "synchro",
                            "ticket",
                            null,
                            null,
                            "1",
                            "RTC_REST",
                            "IFW"
                    );
                  }
                  break;
                // 3DPASSPORT maps to the PASSPORT suffix; its creation uses "synchronize" rather
                // than "synchro" as its first path.
                case "3DPASSPORT":
                  // check deprecated PASSPORT
                  Service oldServiceDeprecatedPassp = new Service(inputCe.getName().toUpperCase() + "_PASSPORT");
                  if (matrix.exists(oldServiceDeprecatedPassp)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_PASSPORT", inUrl);
                  } else {
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.PASSPORT.name(),
                            inUrl,
                            "synchronize",
                            "ticket",
                            null,
                            null,
                            "1",
                            "PASSPORT_URL",
                            "IFW"
                    );
                  }
                  break;
                // 6WTAG maps to the TAGGER suffix, so the input name and the stored service name
                // share no text.
                case "6WTAG":
                  // check deprecated TAGGER
                  Service oldServiceDeprecatedTagger = new Service(inputCe.getName().toUpperCase() + "_TAGGER");
                  if (matrix.exists(oldServiceDeprecatedTagger)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_TAGGER", inUrl);
                  } else {
                    // An empty key string is passed here, where most other known services pass a
                    // *_URL key.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.TAGGER.name(),
                            inUrl,
                            "resources/People/synchro",
                            "resources/People/ticket",
                            null,
                            null,
                            "2",
                            "",
                            "IFW"
                    );
                  }
                  break;
                // 3DDRIVE maps to the DRIVE suffix; the service is created with the 3ddriveusr
                // resource paths.
                case "3DDRIVE":
                  // check deprecated 3Ddrive
                  Service oldServiceDeprecatedDrive = new Service(inputCe.getName().toUpperCase() + "_DRIVE");
                  if (matrix.exists(oldServiceDeprecatedDrive)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_DRIVE", inUrl);
                  } else {
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.DRIVE.name(),
                            inUrl,
                            "resources/ENOCsm/3ddriveusr/synchro",
                            "resources/ENOCsm/3ddriveusr/ticket",
                            null,
                            null,
                            "2",
                            "",
                            "IFW"
                    );
                  }
                  break;
                // 3DEBOM maps to the EBOM suffix and reuses the same 3ddriveusr paths as DRIVE,
                // but with a different last argument.
                case "3DEBOM":
                  // check deprecated EBOM
                  Service oldServiceDeprecatedEBOM = new Service(inputCe.getName().toUpperCase() + "_EBOM");
                  if (matrix.exists(oldServiceDeprecatedEBOM)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_EBOM", inUrl);
                  } else {
                    // The last argument "WXD,InternalDS" matches the value the role pass assigns
                    // to EBOM services, so new and migrated EBOM services end up alike.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.EBOM.name(),
                            inUrl,
                            "resources/ENOCsm/3ddriveusr/synchro",
                            "resources/ENOCsm/3ddriveusr/ticket",
                            null,
                            null,
                            "2",
                            "",
                            "WXD,InternalDS"
                    );
                  }
                  break;
                // GLOBE keeps the same name in input and storage; it is created with empty paths,
                // "3" and an empty last argument.
                case "GLOBE":
                  // check deprecated GLOBE
                  Service oldServiceDeprecatedGlobe = new Service(inputCe.getName().toUpperCase() + "_GLOBE");
                  if (matrix.exists(oldServiceDeprecatedGlobe)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_GLOBE", inUrl);
                  } else {
                    // The empty last argument here matches the empty string the role pass writes
                    // for GLOBE.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.GLOBE.name(),
                            inUrl,
                            "",
                            "",
                            null,
                            null,
                            "3",
                            "GLOBE_URL",
                            ""
                    );
                  }
                  break;
                // MPDATAMGT maps to the MARKETPLACE suffix, created with the mdpeople paths.
                case "MPDATAMGT":
                  // check deprecated MarketPlace
                  Service oldServiceDeprecatedMarketplace = new Service(inputCe.getName().toUpperCase() + "_MARKETPLACE");
                  if (matrix.exists(oldServiceDeprecatedMarketplace)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_MARKETPLACE", inUrl);
                  } else {
                    // "PRS,PRB,PRA" is the same value the role pass assigns to MARKETPLACE
                    // services that have none.
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.MARKETPLACE.name(),
                            inUrl,
                            "resources/mdpeople/people/synchro",
                            "resources/mdpeople/people/ticket",
                            null,
                            null,
                            "2",
                            "MP_URL",
                            "PRS,PRB,PRA"
                    );
                  }
                  break;
                // GEOSERVICE keeps its name; like GLOBE it is created with empty paths, "3" and an
                // empty last argument.
                case "GEOSERVICE":
                  // check deprecated GeoService
                  Service oldServiceDeprecatedGeoService = new Service(inputCe.getName().toUpperCase() + "_GEOSERVICE");
                  if (matrix.exists(oldServiceDeprecatedGeoService)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_GEOSERVICE", inUrl);
                  } else {
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.GEOSERVICE.name(),
                            inUrl,
                            "",
                            "",
                            null,
                            null,
                            "3",
                            "GEO_URL",
                            ""
                    );
                  }
                  break;
                // SPACONTENTOPTIMIZER keeps its name and is created like GLOBE and GEOSERVICE,
                // with the SPACO_URL key.
                case "SPACONTENTOPTIMIZER":
                  // check deprecated SPACONTENTOPTIMIZER
                  Service oldServiceDeprecatedSPACONTENTOPTIMIZER = new Service(inputCe.getName().toUpperCase() + "_SPACONTENTOPTIMIZER");
                  if (matrix.exists(oldServiceDeprecatedSPACONTENTOPTIMIZER)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_SPACONTENTOPTIMIZER", inUrl);
                  } else {
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.SPACONTENTOPTIMIZER.name(),
                            inUrl,
                            "",
                            "",
                            null,
                            null,
                            "3",
                            "SPACO_URL",
                            ""
                    );
                  }
                  break;
                // 3DCOMMENT maps to the COMMENT suffix and is created with the social paths.
                case "3DCOMMENT":
                  // check deprecated 3DComment
                  Service oldServiceDeprecatedCOMMENT = new Service(inputCe.getName().toUpperCase() + "_COMMENT");
                  if (matrix.exists(oldServiceDeprecatedCOMMENT)) {
                    updateService(matrix, inputCe.getName().toUpperCase() + "_COMMENT", inUrl);
                  } else {
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            AppsMngtConstants.ServiceName.COMMENT.name(),
                            inUrl,
                            "social/synchro",
                            "social/ticket",
                            null,
                            null,
                            "1",
                            "COMM_URL",
                            "IFW"
                    );
                  }
                  break;
                // Any other name is created as given, with generic synchro and ticket paths, "3"
                // and a key built from the name; for "acme;FOO;u" the new service is FOO with key
                // FOO_URL.
                default:
                  if (!inUrl.isEmpty()) {
                    logger.debug("create service {}", inServiceName);
                    AddTenantServices.createService(
                            matrix,
                            inputCe,
                            inServiceName,
                            inUrl,
                            "synchro",
                            "ticket",
                            null,
                            null,
                            "3",
                            inServiceName + "_URL",
                            ""
                    );
                  }
                  break;
              }
            } else {
              // The tenant-prefixed service already exists, so only its URL changes and no
              // deprecated name is consulted.
              updateService(matrix, inputCe.getName().toUpperCase() + "_" + inServiceName, inUrl);
            }
          } else {
            logger.debug("skipe line : CE {} does not exists", inputCe.getName());
          }
        }

        // set default roles on services that have none
        // get all CE
        Set<ComputingEnvironment> computingEnvironments = new HashSet<>(ComputingEnvironmentUtil.fetchAll(matrix));
        Set<String> ceNames = new HashSet<>();
        for (ComputingEnvironment ce : computingEnvironments) {
          ceNames.add(ce.getName());
        }

        // These selects name the attributes loaded for each service; the loop below reads Service
        // Roles and Service Name from them.
        Set<String> selectsRelatedServices = new HashSet<>();
        selectsRelatedServices.add("CEnv Service");
        selectsRelatedServices.add("Service CEnv");
        selectsRelatedServices.add("Service Roles");
        selectsRelatedServices.add("Service Name");

        // Copying into a HashSet drops duplicates by Service equality before any update is issued.
        Set<Service> services = new HashSet<>(ServiceUtil.fetchServices(matrix, ceNames, selectsRelatedServices));
        for (Service service : services) {
          // Services whose roles are set and non-empty are never changed; only null or empty roles
          // get defaults.
          if (null != service.getRoles() && !service.getRoles().isEmpty()) {
            continue;
          }
          // The cases use the stored short names (SPACE, RTC, TAGGER and so on), the same names
          // used at creation above, not the names from the input file.
          switch (service.getServiceName().toUpperCase()) {
            case "SPACE":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            case "SWYM":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            case "RTC":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            case "PASSPORT":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            case "TAGGER":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            case "DRIVE":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            case "EBOM":
              service.setRoles("WXD,InternalDS");
              matrix.update(service);
              break;
            case "GLOBE":
              // Writing an empty string leaves GLOBE services with empty roles, so they meet the
              // check above again on every later run.
              service.setRoles("");
              matrix.update(service);
              break;
            case "MARKETPLACE":
              service.setRoles("PRS,PRB,PRA");
              matrix.update(service);
              break;
            case "GEOSERVICE":
              service.setRoles("");
              matrix.update(service);
              break;
            case "SPACONTENTOPTIMIZER":
              service.setRoles("");
              matrix.update(service);
              break;
            case "COMMENT":
              service.setRoles("IFW");
              matrix.update(service);
              break;
            // Services with any other name keep their empty roles and are not written.
            default:
              break;
          }
        }


        // Committed only after both the file pass and the role pass have finished without an
        // exception.
        matrix.commit();
      } catch (final MatrixException | IOException | MQLException e) {
        e.printStackTrace();
        matrix.abortWithCheck();
        return 1;
      }
    }
    return 0;
  }

  /**
   * Loads the stored service by its full name, replaces only its URL and writes it back; callers
   * pass names such as ACME_SPACE that were found with exists just before.
   */
  public void updateService(final Matrix _matrix, final String _serviceName, final String _inUrl) throws MQLException {
    Service service = new Service(_serviceName);
    _matrix.fetch(service);
    service.setUrl(_inUrl);
    _matrix.update(service);
  }
}
