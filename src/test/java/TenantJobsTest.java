/*
 * Checks the tenant jobs end to end, each test on a fresh database in its own folder. Input files
 * are written there with MqlRunner.write, the stored program runs through mql, and results are
 * read back one attribute at a time. ORDER is one order of one user with two products on online
 * instance OI1; it feeds AddTenant, SelfExperience and ConsumeOTT, and some tests use variants
 * with a few words replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

/** AddTenant, UpdateCEnv, UpdateOTT, CustomRoleIcon, SelfExperience and ConsumeOTT, run as users do. */
public class TenantJobsTest {

    private static final String ORDER = "<orders dsxmode=\"false\"><order customerSite=\"ACME\" userid=\"jdoe\">"
            + "<license onlineInstance=\"OI1\" products=\"IFW,CSV\"/></order></orders>";

    private static String attribute(MqlRunner mql, String type, String name, String attribute) throws Exception {
        // The attribute name is quoted because it contains spaces; check throws when the query
        // itself fails.
        String out = mql.check("temp query bus " + type + " " + name + " - select 'attribute[" + attribute + "]'");
        // For "    attribute[CEnv OTT] = OTT2\n" this returns "OTT2", and an empty value gives ""
        // because trim removes the newline; null means the object was not found.
        return out.isEmpty() ? null : out.substring(out.indexOf(" = ") + 3).trim();
    }

    @Test
    public void addTenantCreatesThePlatformAndItsServicesThenOnlyUpdatesItsOTT() throws Exception {
        MqlRunner mql = new MqlRunner();
        // tenant.id.wa becomes the object name T1 while tenant.id.wu ends up in CEnv Tenant; each
        // name in services needs its own URL key.
        mql.write("tenant.properties", "tenant.id.wa=T1\ntenant.id.wu=W1\ntenant.version=R2025x\n"
                + "services=3DSpace,3DSwym,6WTag,MyService\n3DSpace=http://space\n3DSwym=http://swym\n"
                + "6WTag=http://tag\nMyService=http://my\nspace.ott=SP\nswym.ott=SW\nnetvibes.url=http://nv\n");
        mql.write("order.xml", ORDER);

        mql.mql("execute program MyAppsAddTenant -i tenant.properties -t OTT1 -o order.xml");

        assertEquals(mql.err, 0, mql.exit);
        // Customer and online instance come from the order file, and the OTT comes from -t.
        assertEquals("ComputingEnvironment T1 -\n    attribute[CEnv Type] = Platform\n"
                + "    attribute[CEnv Tenant] = W1\n    attribute[CEnv Customer] = ACME\n"
                + "    attribute[CEnv Online Instance] = OI1\n    attribute[CEnv OTT] = OTT1\n",
                mql.check("temp query bus ComputingEnvironment T1 - select 'attribute[CEnv Type]' "
                        + "'attribute[CEnv Tenant]' 'attribute[CEnv Customer]' 'attribute[CEnv Online Instance]' "
                        + "'attribute[CEnv OTT]'"));
        // One select is shared by both service queries so that their outputs can be compared line
        // by line.
        String select = " select 'attribute[Service URL]' 'attribute[Service Synchro]' "
                + "'attribute[Service Credentials]' 'attribute[Service Synchro Type]' 'attribute[Service Key]' "
                + "'attribute[Service Roles]'";
        // 3DSpace is stored as T1_SPACE, with the space.ott value in its credentials, a fixed
        // synchro path, type 2 and IFW as its roles.
        assertEquals("Service T1_SPACE -\n    attribute[Service URL] = http://space\n"
                + "    attribute[Service Synchro] = resources/ENOCsm/usermgmt/synchro\n"
                + "    attribute[Service Credentials] = ev6ott:space.ott:SP\n"
                + "    attribute[Service Synchro Type] = 2\n    attribute[Service Key] = MYAPPS_URL\n"
                + "    attribute[Service Roles] = IFW\n", mql.check("temp query bus Service T1_SPACE -" + select));
        // The custom MyService keeps its own name, gets a plain synchro path and type 3, and has
        // empty credentials and roles.
        assertEquals("Service T1_MyService -\n    attribute[Service URL] = http://my\n"
                + "    attribute[Service Synchro] = synchro\n    attribute[Service Credentials] = \n"
                + "    attribute[Service Synchro Type] = 3\n    attribute[Service Key] = MYSERVICE_URL\n"
                + "    attribute[Service Roles] = \n", mql.check("temp query bus Service T1_MyService -" + select));
        // Seven services exist: the four listed, with 6WTag stored as T1_TAGGER, plus three that
        // are not in the list, one of them taking netvibes.url.
        assertEquals("Service T1_MYSOLIDWORKS -\nService T1_MYSOLIDWORKSAPI -\nService T1_MyService -\n"
                + "Service T1_NETVIBES -\nService T1_SPACE -\nService T1_SWYM -\nService T1_TAGGER -\n",
                mql.check("temp query bus Service * -"));
        assertEquals("http://nv", attribute(mql, "Service", "T1_NETVIBES", "Service URL"));

        // A rerun for an existing platform only replaces the OTT, and the customer read from the
        // order stays.
        mql.mql("execute program MyAppsAddTenant -i tenant.properties -t OTT2 -o order.xml");
        assertEquals(mql.err, 0, mql.exit);
        assertEquals("OTT2", attribute(mql, "ComputingEnvironment", "T1", "CEnv OTT"));
        assertEquals("ACME", attribute(mql, "ComputingEnvironment", "T1", "CEnv Customer"));

        // An empty -t fails with exit 1 and leaves the stored OTT unchanged.
        mql.mql("execute program MyAppsAddTenant -i tenant.properties -t '' -o order.xml");
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("MyApps OTT is missing"));
        assertEquals("OTT2", attribute(mql, "ComputingEnvironment", "T1", "CEnv OTT"));
    }

    @Test
    public void addTenantWithoutOrderIsADSPlatformOfItsOwnOnlineInstance() throws Exception {
        MqlRunner mql = new MqlRunner();
        // services= lists no service, and order.xml holds no XML at all.
        mql.write("tenant.properties", "tenant.id.wa=T1\nservices=\n");
        mql.write("order.xml", "empty\n");

        mql.mql("execute program MyAppsAddTenant -i tenant.properties -t OTT1 -o missing.xml");
        // A missing order file fails before any ComputingEnvironment is created.
        assertEquals(1, mql.exit);
        assertEquals("", mql.check("temp query bus ComputingEnvironment * -"));

        // An existing order file that holds no orders is accepted: the platform gets DS as
        // customer and its own id as online instance.
        mql.mql("execute program MyAppsAddTenant -i tenant.properties -t OTT1 -o order.xml");

        assertEquals(mql.err, 0, mql.exit);
        assertEquals("DS", attribute(mql, "ComputingEnvironment", "T1", "CEnv Customer"));
        assertEquals("T1", attribute(mql, "ComputingEnvironment", "T1", "CEnv Online Instance"));
    }

    @Test
    public void updateCEnvUpdatesCreatesAndSetsDefaultRoles() throws Exception {
        MqlRunner mql = new MqlRunner();
        // T1_SPACE starts with an old URL and custom roles XYZ, and T1_SWYM starts with no roles.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform",
                "add bus Service T1_SPACE - 'Service CEnv' T1 'Service Name' SPACE 'Service URL' http://old "
                        + "'Service Roles' XYZ",
                "add bus Service T1_SWYM - 'Service CEnv' T1 'Service Name' SWYM 'Service URL' http://swym");
        // One line per service as platform;service;url: an update, a new service, a line without a
        // URL, and one for an unknown platform.
        mql.write("cenv.txt", "T1;3DSpace;http://new\nT1;NewSvc;http://svc\nT1;3DSwym\nNOPE;3DSpace;http://x\n");

        mql.mql("execute program MyAppsUpdateCEnv cenv.txt");

        assertEquals(mql.err, 0, mql.exit);
        assertEquals("http://new", attribute(mql, "Service", "T1_SPACE", "Service URL"));
        // Roles that are already set are kept when the URL changes.
        assertEquals("XYZ", attribute(mql, "Service", "T1_SPACE", "Service Roles"));
        assertEquals("http://svc", attribute(mql, "Service", "T1_NewSvc", "Service URL"));
        assertEquals("http://swym", attribute(mql, "Service", "T1_SWYM", "Service URL"));
        // A line without a URL leaves the URL as it was, but T1_SWYM, which had no roles, gets IFW
        // by default.
        assertEquals("IFW", attribute(mql, "Service", "T1_SWYM", "Service Roles"));
        // The line for the unknown platform creates nothing and does not fail the job.
        assertEquals("", mql.check("temp query bus Service NOPE* *"));
    }

    @Test
    public void updateOTTReplacesTheOTTsOfTheFileOnly() throws Exception {
        MqlRunner mql = new MqlRunner();
        // Credentials have the form key:property:value; two services belong to T1 and one to T2.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform",
                "add bus Service T1_SWYM - 'Service CEnv' T1 'Service URL' http://swym "
                        + "'Service Credentials' swymott:swym.ott:OLD",
                "add bus Service T1_GLOBE - 'Service CEnv' T1 'Service Credentials' globeott:globe.ott:KEEP",
                "add bus Service T2_SWYM - 'Service CEnv' T2 'Service Credentials' swymott:swym.ott:OTHER");
        mql.write("otts.properties", "swym.ott=NEW\n");

        mql.mql("execute program MyAppsUpdateOTT -i otts.properties -t T1");

        assertEquals(mql.err, 0, mql.exit);
        // Only the value after the last colon changes, and the other attributes stay.
        assertEquals("swymott:swym.ott:NEW", attribute(mql, "Service", "T1_SWYM", "Service Credentials"));
        assertEquals("http://swym", attribute(mql, "Service", "T1_SWYM", "Service URL"));
        // A T1 service whose property is absent from the file keeps its value, and T2 is untouched
        // because -t selects T1.
        assertEquals("globeott:globe.ott:KEEP", attribute(mql, "Service", "T1_GLOBE", "Service Credentials"));
        assertEquals("swymott:swym.ott:OTHER", attribute(mql, "Service", "T2_SWYM", "Service Credentials"));

        mql.write("otts.properties", "space.ott=SP\n");
        // A file without swym.ott fails with exit 1.
        mql.mql("execute program MyAppsUpdateOTT -i otts.properties -t T1");
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("Missing swym OTT"));
    }

    @Test
    public void customRoleIconComputesGreyIconsOfAuthorizedRoles() throws Exception {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // Two pixels with different colours and alpha are encoded as PNG and then as Base64 to
        // become R1's icon.
        image.setRGB(0, 0, 0xffff0000);
        image.setRGB(1, 0, 0x800000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        MqlRunner mql = new MqlRunner();
        // OTHER is not a platform; R1 has a valid icon, R2 text that is not an image, and R3 no
        // icon; only R1 and R2 are authorized on T1.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform",
                "add bus ComputingEnvironment OTHER - 'CEnv Type' Other",
                "add bus RoleDefinition R1 - 'Role Icon' " + Base64.getEncoder().encodeToString(png.toByteArray()),
                "add bus RoleDefinition R2 - 'Role Icon' notanimage", "add bus RoleDefinition R3 -",
                "add connection AuthorizedRoleOn from ComputingEnvironment T1 - to RoleDefinition R1 -",
                "add connection AuthorizedRoleOn from ComputingEnvironment T1 - to RoleDefinition R2 -");

        mql.mql("execute program MyAppsCustomRoleIcon -e T1");

        assertEquals(mql.err, 0, mql.exit);
        assertTrue(mql.out.contains("R1: icon found, grayscale icon not found, grayscale icon computed, "
                + "role updated [OK]"));
        assertTrue(mql.out.contains("R2: icon found, grayscale icon not found, grayscale icon computation error [KO]"));
        // The grey icon is stored as Base64 PNG and read back the same way.
        BufferedImage grey = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(attribute(mql, "RoleDefinition", "R1", "Role Icon Disabled"))));
        for (int x = 0; x < 2; x++) {
            int argb = grey.getRGB(x, 0);
            // Each grey pixel needs equal red, green and blue bytes and the source alpha; for
            // 0x800000ff, >>> 24 gives 0x80, which is 128.
            assertEquals(argb & 0xff, (argb >> 8) & 0xff);
            assertEquals(argb & 0xff, (argb >> 16) & 0xff);
            assertEquals(image.getRGB(x, 0) >>> 24, argb >>> 24);
        }

        // Without -e every role is checked: R1's new grey icon matches the stored one, and R3,
        // authorized nowhere, is still listed.
        mql.mql("execute program MyAppsCustomRoleIcon");
        assertEquals(mql.err, 0, mql.exit);
        assertTrue(mql.out.contains("R1: icon found, grayscale icon found, grayscale icon computed, "
                + "match existing grayscale icon [OK]"));
        assertTrue(mql.out.contains("R3: no icon found [OK]"));

        mql.mql("execute program MyAppsCustomRoleIcon -e T1 -r R3");
        // R3 is not authorized on T1, so naming it fails with exit 1, and naming an environment
        // that is not a platform fails as well.
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("Role R3 does not exist on platform T1"));
        mql.mql("execute program MyAppsCustomRoleIcon -e OTHER");
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("Environment OTHER is not a platform"));
    }

    @Test
    public void selfExperienceGrantsTheOrderedProducts() throws Exception {
        MqlRunner mql = new MqlRunner();
        // The platform is reached through OI1, and both ordered products exist.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform 'CEnv Online Instance' OI1",
                "add product IFW", "add product CSV");
        mql.write("order.xml", ORDER);
        // dsx.xml sets dsxmode and points at an instance with no platform, yet the job still exits
        // 0.
        mql.write("dsx.xml", ORDER.replace("false", "true").replace("OI1", "NOPE"));
        // The root is order instead of orders, so the run reports a parsing error.
        mql.write("bad.xml", "<order/>");

        // Both commands run in one process, so the output ends with the query result.
        mql.mql("execute program MyAppsSelfExperience -f order.xml", "temp query bus UserRole * -");

        assertEquals(mql.err, 0, mql.exit);
        // Each trigram becomes a role named product-user-tenant, with the tenant T1 found through
        // OI1.
        assertTrue(mql.out.endsWith("UserRole CSV-jdoe-T1 -\nUserRole IFW-jdoe-T1 -\n"));
        assertEquals("jdoe", attribute(mql, "UserRole", "CSV-jdoe-T1", "UserRole Person"));

        mql.mql("execute program MyAppsSelfExperience -f dsx.xml");
        assertEquals(0, mql.exit);
        mql.mql("execute program MyAppsSelfExperience -f bad.xml");
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("parsing error"));
    }

    @Test
    public void selfExperienceGrantsNothingWhenAProductIsUnknown() throws Exception {
        MqlRunner mql = new MqlRunner();
        // Only IFW exists, so CSV, the second ordered product, is unknown.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform 'CEnv Online Instance' OI1",
                "add product IFW");
        mql.write("order.xml", ORDER);

        mql.mql("execute program MyAppsSelfExperience -f order.xml");

        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("Unknown product CSV"));
        // No UserRole remains, not even for IFW, which comes before CSV in the order.
        assertEquals("", mql.check("temp query bus UserRole * -"));
    }

    @Test
    public void consumeOTTMakesTheUserFirstManagerOnce() throws Exception {
        MqlRunner mql = new MqlRunner();
        // The platform starts with OTT1 pending.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform 'CEnv OTT' OTT1");
        mql.write("ott_T1_1.xml", ORDER);

        mql.mql("execute program MyAppsConsumeOTT -f ott_T1_1.xml");

        assertEquals(mql.err, 0, mql.exit);
        assertEquals("jdoe", attribute(mql, "ComputingEnvironment", "T1", "CEnv First Manager"));
        // The order's user becomes first manager and the OTT is emptied, so the helper returns "".
        assertEquals("", attribute(mql, "ComputingEnvironment", "T1", "CEnv OTT"));

        mql.write("ott_T1_1.xml", ORDER.replace("jdoe", "ann"));
        // A second file for the same platform, naming another user, is refused as already
        // consumed, and the first manager stays.
        mql.mql("execute program MyAppsConsumeOTT -f ott_T1_1.xml");
        assertTrue(mql.err.contains("already consumed"));
        assertEquals("jdoe", attribute(mql, "ComputingEnvironment", "T1", "CEnv First Manager"));
    }
}
