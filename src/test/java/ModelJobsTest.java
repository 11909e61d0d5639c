/*
 * Each test seeds a new database through MqlRunner.check, which throws if any seeding command
 * fails. It then runs one stored program through mql and checks the exit code, the error output
 * and later query results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** DeleteTenant and MigrationProduct, run as users do. */
public class ModelJobsTest {

    @Test
    public void deleteTenantRemovesWhatBelongsToTheTenantOnly() throws Exception {
        MqlRunner mql = new MqlRunner();
        // Two platforms, so deletion can be checked per tenant: T1 owns two services, two roles
        // and an authorized application; T2 owns one service and one role.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform",
                "add bus ComputingEnvironment T2 - 'CEnv Type' Platform",
                "add bus Service T1_SPACE - 'Service CEnv' T1", "add bus Service T1_SWYM - 'Service CEnv' T1",
                "add bus Service T2_SPACE - 'Service CEnv' T2",
                "add bus UserRole IFW-jdoe-T1 - 'UserRole CEnv' T1 'UserRole Product' IFW",
                "add bus UserRole CSV-ann-T1 - 'UserRole CEnv' T1 'UserRole Product' CSV",
                "add bus UserRole IFW-jdoe-T2 - 'UserRole CEnv' T2 'UserRole Product' IFW",
                "add bus Application APP1 -", "add product APP1", "add product IFW",
                "add connection AuthorizedAppOn from ComputingEnvironment T1 - to Application APP1 -");

        mql.mql("execute program MyAppsDeleteTenant T1");

        // The error output is used as the assertion message, so a failing run shows why the
        // program exited non-zero.
        assertEquals(mql.err, 0, mql.exit);
        // The query lists every business object, so any leftover of T1, including the linked
        // Application, would break the equality.
        assertEquals("ComputingEnvironment T2 -\nService T2_SPACE -\nUserRole IFW-jdoe-T2 -\n",
                mql.check("temp query bus * * *"));
        // The product named like the application authorized on T1 is removed, while IFW is kept.
        assertEquals("IFW\n", mql.check("list product *"));

        // Deleting the same tenant again has to fail with exit code 1 and name the missing tenant.
        mql.mql("execute program MyAppsDeleteTenant T1");
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("Tenant does not exist"));
    }

    @Test
    public void migrationProductTurnsLegacyAssignmentsIntoUserRoles() throws Exception {
        MqlRunner mql = new MqlRunner();
        // The person holds CSV twice, once on the platform T1 and once on an instance with no
        // ComputingEnvironment; the second person holds nothing.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform", "add product CSV", "add person jdoe",
                "modify person jdoe add product CSV onlineinstance T1 casualhour 40",
                "modify person jdoe add product CSV onlineinstance GONE casualhour 10", "add person ann");

        mql.mql("execute program MyAppsMigrationProduct", "temp query bus UserRole * - select "
                + "attribute[UserRole Person] attribute[UserRole Casual Hour]");

        assertEquals(mql.err, 0, mql.exit);
        // Only the T1 assignment becomes a UserRole, keeping its 40 casual hours; endsWith leaves
        // any earlier program output unchecked.
        assertTrue(mql.out.endsWith("UserRole CSV-jdoe-T1 -\n    attribute[UserRole Person] = jdoe\n"
                + "    attribute[UserRole Casual Hour] = 40\n"));
        // Neither person prints a product, so every legacy assignment has been removed, including
        // the one on the unknown instance.
        assertEquals("person ann\nperson jdoe\n",
                mql.check("list person * select onlineinstance.casualhour.product"));
    }
}
