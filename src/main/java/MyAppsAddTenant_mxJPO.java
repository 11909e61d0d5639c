/*
 * Provisions a tenant platform from command-line options. mxMain parses -i, -t and -o, parses the
 * order XML through OrderServices when there is one, loads the tenant properties, and then works
 * inside one read-write transaction on a Matrix wrapper of the given context. If the platform
 * named by tenant.id.wa already exists, only its OTT is replaced and committed. Otherwise
 * AddTenantServices creates the platform, one service per recognised name in the services property
 * and three services that are always added, all before a single commit. The first parsed order,
 * when present, supplies the customer site and the online instance, and any failure returns 1.
 */
import com.dassault_systemes.i3dx.appsmodel.AppsMngtConstants.ServiceName;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsservices.AddTenantServices;
import com.dassault_systemes.i3dx.appsservices.order.IOrderService;
import com.dassault_systemes.i3dx.appsservices.order.OrderServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MyAppsAddTenant_mxJPO {
    
    /** slf4j logger. */
    private static final Logger logger = LoggerFactory.getLogger(MyAppsAddTenant_mxJPO.class);
    /**
     * Set only when the order file's first line is not "empty"; otherwise it stays null, which is
     * why every later read of the orders first checks it for null.
     */
    private IOrderService orderServices;
    /**
     * Path of the tenant properties file from -i; it is loaded as java.util.Properties after the
     * order file has been handled.
     */
    private static String file;
    /**
     * One-time token from -t, stored on the platform whether the platform is created or already
     * exists; a null or empty value ends the run with 1, but only after the properties file has
     * loaded.
     */
    private static String myappsOTT;
    /**
     * Order file path from -o, read twice: once as text to test its first line, then as XML by
     * domParse.
     */
    private static String myappsOrder;
    
    /**
     * Reads the tenant properties file and the order file, then creates the platform and its services.
     * If the platform already exists, only its OTT is updated.
     *
     * Arguments:
     *
     * | Option | Value
     * | ------ | -------------------------------------------------------------
     * | `-i`   | Tenant properties file
     * | `-t`   | MyApps OTT
     * | `-o`   | Order file, its first line is "empty" when there is no order
     *
     * The services to create are listed, comma separated, in property `services`;
     * the URL of each service is read from the property named after the service.
     */
    public int mxMain(Context context, String args[]) {
        // i is advanced inside the switch: the case label consumes the option token, and an option
        // that takes a value consumes one more. Unknown tokens match no case and are skipped one
        // at a time, so "-x foo -i t.properties" skips "-x" and "foo" and then sets file to
        // "t.properties". A value option with nothing after it returns 1 before any file is read.
        for (int i = 0; i < args.length;) {
            switch (args[i++]) {
                case "-i":  // input file
                    if (i < args.length) {
                        file = args[i++].trim();
                    } else {
                        logger.error("Parameter -i requires one argument");
                        return 1;
                    }
                    break;
                case "-t": // myappsOTT
                    if (i < args.length) {
                        myappsOTT = args[i++].trim();
                    } else {
                        logger.error("Parameter -t requires one argument");
                        return 1;
                    }
                    break;
                case "-o": // order file name
                    if (i < args.length) {
                        myappsOrder = args[i++].trim();
                    } else {
                        logger.error("Parameter -o requires one argument");
                        return 1;
                    }
                    break;
            }
        }

        logger.info("MyApps add tenant JPO");
        logger.info("Input file is {}", file);
        // Logs only whether the token is present, never its value.
        logger.info("MyApps OTT is {}", myappsOTT == null || myappsOTT.isEmpty() ? "missing" : "set");
        logger.info("MyApps Order is {}", myappsOrder);
        
        try{
            // The order file is examined before the properties file, so an unreadable order file
            // fails the run even when the tenant properties are fine.
            BufferedReader order = new BufferedReader(new FileReader(myappsOrder));
            String firstLine = order.readLine();
            // A first line of "empty", with surrounding whitespace ignored, means there is no
            // order: parsing is skipped and orderServices stays null, so the customer and the
            // online instance fall back to their defaults below.
            if (!"empty".equals(firstLine.trim())) {
                order.close();
                orderServices = new OrderServices();
                // domParse signals an unusable parse by returning false, which ends the run with
                // 1; parser setup, SAX and I/O errors are caught below with the same result.
                if (!orderServices.domParse(new File(myappsOrder))) {
                    logger.error("Error: parsing error");
                    return 1;
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e1) {
            e1.printStackTrace();
            return 1;
        }
    
        
        Properties userConfig = new Properties();
        try {
            userConfig.load(new FileInputStream(file));
        } catch (IOException exception) {
            logger.error("Cannot read properties file " + file, exception);
            return 1;
        }

        // Checked only after both files have been read, so a bad file is reported before a missing
        // token.
        if (myappsOTT == null || myappsOTT.isEmpty()) {
            logger.error("MyApps OTT is missing");
            return 1;
        }
       
        String deployedTenant = userConfig.getProperty("deployedIn.iaaSTenancy", "");
        String type = userConfig.getProperty("tenant.type", "");
        logger.info("tenant type is {}", type);
        // Only the exact string "true" marks an admin tenant; "TRUE" or an absent key counts as
        // not admin.
        boolean isAdmin = userConfig.getProperty("tenant.isAdmin", "").equals("true");
        /** Tenant ID. Used as the name of the platform */
        String tenantIdWa = userConfig.getProperty("tenant.id.wa", "");
        /** 3DSwym community unique name. */
        String tenantIdWu = userConfig.getProperty("tenant.id.wu", "");
        /** 3DSpace one time token */
        String ottWa = userConfig.getProperty("space.ott", "");
        /** 3DDrive one time token */
        String ottDrive = userConfig.getProperty("drive.ott", "");
        /** 3DSwym one time token */
        String ottSwym = userConfig.getProperty("swym.ott", "");
        /** 3DEbom one time token */
        String ottEBOM = userConfig.getProperty("ebom.ott", "");
        /** Tagger one time token */
        String ottTagger = userConfig.getProperty("tag.ott", "");
        /** RTC one time token */
        String ottRTC = userConfig.getProperty("rtc.ott", "");
        /** Netvibes one time token */
        String ottNetvibes = userConfig.getProperty("netvibes.ott", "");
        /** Passport one time token */
        String ottPassport = userConfig.getProperty("passport.ott", "");
        /** Comment one time token */
        String ottCmt = userConfig.getProperty("comment.ott", "");
        /** Platform version */
        String platformVersion = userConfig.getProperty("tenant.version", "");

        logger.debug("deployedIn.iaaSTenancy = {}", deployedTenant);

        // Admin tenants end here with 0, before the tenant id is validated or the database is
        // touched.
        if (isAdmin) {
            logger.warn("Skip addTenant for admin tenant {}", tenantIdWa);
            return 0;
        }
        logger.info("Add tenant {}", tenantIdWa);

        if (tenantIdWa.isEmpty()) {
            logger.error("Tenant id cannot be empty");
            return 1;
        }
        
        // An empty space token is allowed; the 3DSPACE service is still created, with the fixed
        // prefix alone as its OTT argument.
        if (ottWa.isEmpty()) {
            logger.warn("Space OTT is empty, could be Academia scenario");
        }

        // All database work below goes through this wrapper. The transaction opened on it ends
        // with commit on success, with abort on a missing SWYM or tag URL, and with abortWithCheck
        // on MQL or Matrix errors.
        Matrix mx = new Matrix(context);            
        try {
            // Default customer, replaced only when the first order has a non-empty customer site;
            // later orders are not consulted.
            String customer = "DS";
            
            if ((orderServices != null && orderServices.getOrders() != null && !orderServices.getOrders().isEmpty() && orderServices.getOrders().get(0).getCustomerSite() != null && !orderServices.getOrders().get(0).getCustomerSite().isEmpty()) ) {
                customer = orderServices.getOrders().get(0).getCustomerSite();
            } 
            
            // retrieve onlineInstance
            String onlineInstance = tenantIdWa;
            Iterator<Map.Entry<String, String>> it = null;
            
            // The online instance defaults to the tenant id. When the first order has licenses, it
            // becomes the key of the first entry returned by the license map's iterator, so with
            // several licenses the choice follows that map's iteration order.
            if ((orderServices != null && orderServices.getOrders() != null && !orderServices.getOrders().isEmpty() && !orderServices.getOrders().get(0).getLicenses().isEmpty()) ) {
                it = orderServices.getOrders().get(0).getLicenses().entrySet().iterator();
                if(it.hasNext()){
                    Map.Entry<String, String> firstEntry = it.next();
                    onlineInstance = firstEntry.getKey();
                    logger.debug("onlineInstance found in Order : {} ", onlineInstance);
                }
            } 
            // end of retrieve onlineInstance
            
            
            //If it is devops platform 
            String devopsTenantId = tenantIdWu;
            
            // devops=true takes effect only when the first order has licenses: devopsTenantId then
            // equals the online instance taken from them, and otherwise it stays tenant.id.wu.
            if ((userConfig.getProperty("devops", "").equals("true")) && (orderServices != null && orderServices.getOrders() != null && !orderServices.getOrders().isEmpty() && !orderServices.getOrders().get(0).getLicenses().isEmpty()) ) {
                devopsTenantId = onlineInstance;
            }
            
            ComputingEnvironment platform = new ComputingEnvironment(tenantIdWa);

            // Opened before the existence check, so the check, every create call and the final
            // commit run in one transaction.
            mx.beginTransactionReadWrite();
            // An existing platform is not reconfigured: the services list and other properties are
            // ignored, only the OTT from -t is stored, and the run returns 0.
            if (mx.exists(platform)) {
                logger.debug("Platform {} already exists", platform);
                platform.setOTT(myappsOTT);
                mx.update(platform);
                
                mx.commit();
                return 0;
            }
            // DS tenant when the DSTenant property is set
            boolean isDSTenant=false;
            // Any non-empty DSTenant value, including "false", sets isDSTenant.
            if(!userConfig.getProperty("DSTenant","").isEmpty()){
                 isDSTenant = true;
            }
            

            // The platform is created first in the open transaction; every service below is then
            // created against platform.
            AddTenantServices.createPlatform(mx, tenantIdWa, tenantIdWu, customer, onlineInstance,devopsTenantId, isDSTenant, platformVersion, myappsOTT);

            // Names are comma separated and trimmed. The switch compares them upper-cased, so
            // "3dswym" matches 3DSWYM, while the URL is read from the property keyed by the
            // trimmed name as written. A name listed twice leads to createService being called
            // twice.
            String[] services = userConfig.getProperty("services", "").split(",");
            for (String service : services) {
                service = service.trim();
                String serviceURL = userConfig.getProperty(service, "");

                switch (service.toUpperCase()) {
                    case "3DSPACE":
                        // An empty 3DSpace URL only warns; the service is still created with that
                        // empty URL.
                        if (serviceURL.isEmpty()) {
                            logger.warn("Space URL is empty, could be Academia scenario");
                        }
                        AddTenantServices.createService(mx, platform, ServiceName.SPACE.name(), serviceURL,
                                "resources/ENOCsm/usermgmt/synchro", "resources/ENOCsm/usermgmt/ticket",
                                platformVersion, "ev6ott:space.ott:" + ottWa, "2", "MYAPPS_URL", "IFW");
                        break;
                      case "3DSWYM":
                        // The SWYM and 6WTag URLs are mandatory: an empty one aborts the
                        // transaction instead of committing, so the platform created above is not
                        // committed, and the run returns 1.
                        if(serviceURL.isEmpty()) {
                            logger.error("Missing swym URL");
                            mx.abort();
                            return 1;
                        }
                        AddTenantServices.createService(mx, platform, ServiceName.SWYM.name(), serviceURL,
                                "synchro", "ticket", platformVersion,
                                "swymott:swym.ott:" + ottSwym, "2", "SWYM_URL", "IFW");
                        break;
                    case "3DMESSAGING":
                        // "3" is passed when the deployment tenancy is set and is not publicCloud,
                        // and "1" for publicCloud or an empty value; 3DPASSPORT below uses the
                        // opposite mapping.
                        if (!deployedTenant.equals("publicCloud") && !deployedTenant.isEmpty()) {
                            // RTC workspace 
                            AddTenantServices.createService(mx, platform, ServiceName.RTC.name(),
                                    serviceURL, "synchro", "ticket",  
                                    platformVersion, "rtcott:rtc.ott:" + ottRTC, "3", "RTC_REST","IFW");
                        } else {
                            AddTenantServices.createService(mx, platform, ServiceName.RTC.name(),
                                    serviceURL, "synchro", "ticket",
                                    platformVersion, "rtcott:rtc.ott:" + ottRTC, "1", "RTC_REST","IFW");
                        }
                        break;
                    case "3DPASSPORT":
                        // The same test as for 3DMESSAGING with the operands reversed: the
                        // non-public case gets "1", and publicCloud or an empty value gets "3".
                        if (!deployedTenant.isEmpty() && !deployedTenant.equals("publicCloud")) {
                            AddTenantServices.createService(mx, platform, ServiceName.PASSPORT.name(), serviceURL,
                                    "synchronize", "ticket", platformVersion,
                                    "passportott:passport.ott:"+ottPassport, "1", "PASSPORT_URL","IFW");
                        } else {
                            AddTenantServices.createService(mx, platform, ServiceName.PASSPORT.name(), serviceURL,
                                    "synchronize", "ticket", platformVersion,
                                    "passportott:passport.ott:"+ottPassport, "3", "PASSPORT_URL","IFW");
                        }
                        break;
                    case "6WTAG":
                        if(serviceURL.isEmpty()) {
                            logger.error("Missing tag URL");
                            mx.abort();
                            return 1;
                        }
                        AddTenantServices.createService(mx, platform, ServiceName.TAGGER.name(),serviceURL,
                                "resources/People/synchro", "resources/People/ticket",
                                platformVersion, "taggerott:tagger.ott:" + ottTagger, "2","", "IFW");
                        break;
                    case "3DDRIVE":
                        AddTenantServices.createService(mx, platform, ServiceName.DRIVE.name(), serviceURL,
                                 "resources/ENOCsm/3ddriveusr/synchro",
                                 "resources/ENOCsm/3ddriveusr/ticket", platformVersion, "driveott:drive.ott:" + ottDrive,
                                 "2","", "IFW");
                        break;
                    case "3DEBOM":
                        // EBOM reuses the 3DDrive synchro and ticket paths and passes two
                        // comma-separated values as its last argument.
                        AddTenantServices.createService(mx, platform, ServiceName.EBOM.name(), serviceURL,
                                "resources/ENOCsm/3ddriveusr/synchro",
                                "resources/ENOCsm/3ddriveusr/ticket", 
                                platformVersion, "ebomott:ebom.ott:" + ottEBOM,
                                "1","", "WXD,InternalDS");
                        break;
                    case "GLOBE":
                        // GLOBE, MPDATAMGT, GEOSERVICE and SPACONTENTOPTIMIZER pass only the fixed
                        // OTT prefix, with no token from the properties file appended.
                        AddTenantServices.createService(mx, platform, ServiceName.GLOBE.name(), serviceURL,
                                "","", 
                                platformVersion, "globeott:globe.ott:", "3",
                                "GLOBE_URL","");
                        break;
                    case "MPDATAMGT":
                        AddTenantServices.createService(mx, platform, ServiceName.MARKETPLACE.name(), serviceURL,
                                "resources/mdpeople/people/synchro",
                                "resources/mdpeople/people/ticket", platformVersion, "mpott:mp.ott:",
                                "2", "MP_URL","PRS,PRB,PRA,MPU");
                        break;
                    case "GEOSERVICE":
                        AddTenantServices.createService(mx, platform, ServiceName.GEOSERVICE.name(), serviceURL,
                                "","", 
                                platformVersion, "geoott:geo.ott:", "3",
                                "GEO_URL","");
                        break;
                    case "SPACONTENTOPTIMIZER":
                        AddTenantServices.createService(mx, platform, ServiceName.SPACONTENTOPTIMIZER.name(),
                                serviceURL, "","", platformVersion,
                                "spacoott:spaco.ott:", "3", "SPACO_URL","");
                        break;
                    case "3DCOMMENT":
                         AddTenantServices.createService(mx, platform, ServiceName.COMMENT.name(), serviceURL,
                                 "social/synchro", "social/ticket",
                                 platformVersion, "commentott:comment.ott:" + ottCmt, "1","COMM_URL","IFW");
                         break;
                    case "STAGINGSERVICE":
                        // The service name is passed as written in the services property rather
                        // than as a ServiceName constant, and the OTT argument is null; the URL
                        // property argument is the upper-cased name plus "_URL".
                        AddTenantServices.createService(mx, platform, service, serviceURL, "resources/People/synchro",
                                "resources/People/ticket", platformVersion, null, "1", service.toUpperCase()+"_URL", "IFW");
                        break;
                    default:
                        // Unrecognised names become services only when their property holds a URL.
                        // For example, "myApp" with a non-empty myApp property is created under
                        // the name "myApp" with "MYAPP_URL"; names without a URL are skipped
                        // without a log line.
                        if (!serviceURL.isEmpty()) {
                            AddTenantServices.createService(mx, platform, service, serviceURL, "synchro", "ticket",
                                    platformVersion, null, "3", service.toUpperCase()+"_URL" , "");
                        }
                        break;
                }
            }
            // Netvibes and both MySolidWorks services are created for every new platform, whatever
            // the services property lists. The Netvibes URL comes from netvibes.url, and the
            // MySolidWorks services get an empty URL.
            AddTenantServices.createService(mx, platform, ServiceName.NETVIBES.name(),
                    userConfig.getProperty("netvibes.url", ""), "api/compass/synchro", "api/compass/ticket", platformVersion,
                    "netvibesott:netvibes.ott:" + ottNetvibes, "1", "NETVIBES_URL","IFW");

            AddTenantServices.createService(mx, platform, ServiceName.MYSOLIDWORKS.name(), "", "","",
                    platformVersion, "myswkott:myswk.ott:", "3", "MYSOLIDWORKS",""); 

            AddTenantServices.createService(mx, platform, ServiceName.MYSOLIDWORKSAPI.name(), "", "3dx/v1/synchro",
                    "3dx/v1/ticket", platformVersion, "myswkott:myswk.ott:", "1", "MYSOLIDWORKS_API","WXX,WXO"); 

            // A single commit covers the platform and all of its services.
            mx.commit();

            logger.info("Platform {} successfully created", platform);
            
        } catch (MQLException | MatrixException exception) {

            logger.error("Add Tenant error", exception);
            // Reached on MQL or Matrix errors from any step, including the existence check and
            // createPlatform; the open transaction is ended without a commit before 1 is returned.
            mx.abortWithCheck();
            return 1;
        }

        return 0;
    }
}
