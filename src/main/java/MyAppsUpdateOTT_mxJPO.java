/*
 * Writes one-time tokens from a properties file into the credentials of all services of one
 * computing environment inside a single read-write transaction. Arguments -i and -t give the
 * properties file and the computing environment name. Each service's credentials are split on ":",
 * and when the second part names a property with a non-empty value, the credentials are rebuilt
 * with that value as the third part. A missing swym.ott property stops the run before any database
 * work, and any Matrix error aborts the transaction.
 */
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;
import com.dassault_systemes.i3dx.appsservices.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program is used for Update OTTs on opered platform
 * It will use the OTt given in configuration file and
 * store them into services' credentials
 */

public class MyAppsUpdateOTT_mxJPO {

  private static final Logger logger = LoggerFactory.getLogger(MyAppsUpdateOTT_mxJPO.class);

  /**
   * These fields are static and are not reset at the start of mxMain, so within one JVM a call
   * that omits -i or -t reuses the value from an earlier call.
   */
  private static String file;
  private static String tenant;

  public MyAppsUpdateOTT_mxJPO() {}

  public int mxMain(final Context _context, final String[] _userArgs) {

    // Flags may come in any order; unknown arguments are skipped, and a flag with no following
    // value returns 1.
    int idx = 0;
    while (idx < _userArgs.length) {
      String item = _userArgs[idx++];
      switch (item) {
        case "-i":
          if (idx >= _userArgs.length) {
            logger.error("Parameter -i requires one argument");
            return 1;
          }
          file = _userArgs[idx++].trim();
          break;
        case "-t":
          if (idx >= _userArgs.length) {
            logger.error("Parameter -t requires one argument");
            return 1;
          }
          tenant = _userArgs[idx++].trim();
          break;
      }
    }

    logger.info("MyApps Update OTT JPO");
    logger.info("Input file is {}",file);

    Properties prop = new Properties();


    try {
      InputStream input = new FileInputStream(file);
      prop.load(input);
    } catch (IOException ioEx) {
      logger.error("Cannot read properties file "+file, ioEx);
      return 1;
    }

    // Missing keys default to "", so the checks below only have to test for empty strings.
    String spaceOtt = prop.getProperty("space.ott", "");
    String driveOtt = prop.getProperty("drive.ott", "");
    String swymOtt = prop.getProperty("swym.ott", "");
    String ebomOtt = prop.getProperty("ebom.ott", "");

    // consistency checks

    if (spaceOtt.isEmpty()) {
      logger.warn("Space OTT is empty, could be Academia scenario");
    }
    // swym.ott is the only key that stops the run; an empty space.ott only logs a warning, and
    // empty drive or ebom values have no effect.
    if (swymOtt.isEmpty()) {
      logger.error("Missing swym OTT");
      return 1;
    }
    if (driveOtt.isEmpty()) {
    }
    if (ebomOtt.isEmpty()) {
    }

    Matrix m = new Matrix(_context);
    try {

      ComputingEnvironment ce = new ComputingEnvironment(tenant);

      // The environment is checked before the transaction is opened, so an unknown name returns 1
      // with nothing to abort.
      if (! m.exists(ce)) {
        logger.error("Platform {} not found",ce);
        return 1;
      }

      m.beginTransactionReadWrite();

      Set<String> selects = new HashSet<>();
      selects.add("Service Credentials");
      // Only the Service Credentials attribute is selected; the credentials read below come from
      // that select.
      Set<Service> services = ServiceUtil.fetchAllServices(m, ce.getName(), selects);
      for (Service svc:services) {
        if (! svc.getCredentials().isEmpty()) {
          // Credentials are read as colon-separated parts, the second part naming a key in the
          // properties file; services with empty credentials are skipped.
          List<String> parts = StringUtil.stringParser(svc.getCredentials(), ":");
          String ottKey = parts.get(1); // ott is 2nd arg
          logger.debug ("ott: {}, ottKey: {}", parts.get(0), ottKey);
          if (ottKey.isEmpty()) {
            continue;
          }
          // A key with no value in the file leaves that service's credentials unchanged.
          String ottVal = prop.getProperty(ottKey,"");
          if (ottVal.isEmpty()) {
            continue;
          }
          // svc is eligible for ott update
          String newCreds = parts.get(0) + ":" + parts.get(1) + ":" + prop.getProperty(ottKey);
          svc.setCredentials(newCreds);
          m.update(svc);
        }
      }
      // One commit covers every service updated in the loop.
      m.commit();
      logger.info("Platform {} OTTs successfully updated",ce);

    } catch (MQLException | MatrixException mqlEx) {
      logger.error("Update OTT error",mqlEx);
      m.abortWithCheck();
      return 1;
    }
    return 0;
  }
}
