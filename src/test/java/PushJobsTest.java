/*
 * Checks the push jobs end to end against a ServiceStub HTTP server that is started once for the
 * class on a free port and records each request it receives. Each expected request is the method
 * and path with its query on one line, followed by the body, so one string comparison checks a
 * whole push. Before each test, setUp clears that record and seeds a fresh database whose services
 * point at the stub, so a test sees only its own requests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OnPremiseSynchro, PushUsers, Broadcast, UsersDump, PushDump and Register3DPassport, run as users do,
 * against ServiceStub on a free port of this machine.
 */
public class PushJobsTest {

    /**
     * Shared by every test; the class-level start and stop bracket them all.
     */
    private static HttpServer stub;
    private static String url;
    private MqlRunner mql;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the base URL.
        stub = ServiceStub.start(0);
        url = "http://127.0.0.1:" + stub.getAddress().getPort();
    }

    @AfterClass
    public static void stopStub() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        stub.stop(0);
    }

    /** Platform T1: jdoe has IFW and CSV, ann has IFW; T1_SPACE is synchronized, T1_GLOBE is not. */
    private static MqlRunner seed(String serviceUrl) throws Exception {
        MqlRunner mql = new MqlRunner();
        // T1_SPACE carries credentials and synchro type 2, while T1_GLOBE has none and type 3; the
        // expected requests go only to T1_SPACE, carrying ?ev6ott=OTT1.
        mql.check("add bus ComputingEnvironment T1 - 'CEnv Type' Platform",
                "add bus Service T1_SPACE - 'Service CEnv' T1 'Service URL' " + serviceUrl + "/space "
                        + "'Service Synchro' synchro 'Service Credentials' ev6ott:space.ott:OTT1 "
                        + "'Service Synchro Type' 2",
                "add bus Service T1_GLOBE - 'Service CEnv' T1 'Service URL' " + serviceUrl + "/globe "
                        + "'Service Synchro' synchro 'Service Synchro Type' 3",
                "add bus Person jdoe -", "add bus Person ann -",
                "add bus UserRole IFW-jdoe-T1 - 'UserRole Person' jdoe 'UserRole CEnv' T1 'UserRole Product' IFW "
                        + "'UserRole Casual Hour' 0",
                "add bus UserRole CSV-jdoe-T1 - 'UserRole Person' jdoe 'UserRole CEnv' T1 'UserRole Product' CSV "
                        + "'UserRole Casual Hour' 40",
                "add bus UserRole IFW-ann-T1 - 'UserRole Person' ann 'UserRole CEnv' T1 'UserRole Product' IFW "
                        + "'UserRole Casual Hour' 0");
        return mql;
    }

    private static List<String> received() {
        // The copy is taken while holding the list's monitor, and assertions then read the copy
        // instead of the live list.
        synchronized (ServiceStub.RECEIVED) {
            return new ArrayList<>(ServiceStub.RECEIVED);
        }
    }

    @Before
    public void setUp() throws Exception {
        // RECEIVED is static, so it is cleared before seeding to keep requests from an earlier
        // test out of this one.
        ServiceStub.RECEIVED.clear();
        mql = seed(url);
    }

    @Test
    public void onPremiseSynchroPushesEachUserToTheSynchronizedServices() throws Exception {
        mql.java("OnPremiseSynchro", "-login", "creator", "-pwd", "x");

        assertEquals(0, mql.exit);
        // Each output line gives a user, a status code and a message; 0 ok is expected for both
        // seeded users.
        assertTrue(mql.out.contains("jdoe 0 ok"));
        assertTrue(mql.out.contains("ann 0 ok"));
        // Products are sorted, CSV before IFW, and T1_GLOBE receives nothing, so exactly two
        // requests arrive.
        assertTrue(received().contains("POST /space/synchro?ev6ott=OTT1\njdoe;CSV,IFW\n"));
        assertTrue(received().contains("POST /space/synchro?ev6ott=OTT1\nann;IFW\n"));
        assertEquals(2, received().size());

        // With -users, only the listed ids are handled, and an unknown id is reported with -2.
        mql.java("OnPremiseSynchro", "-login", "creator", "-pwd", "x", "-users", "jdoe,nobody");
        assertTrue(mql.out.contains("jdoe 0 ok"));
        assertTrue(mql.out.contains("nobody -2 user does not exist"));

        // Without -login the job prints its usage and exits with 255.
        mql.java("OnPremiseSynchro", "-pwd", "x");
        assertEquals(255, mql.exit);
        assertTrue(mql.out.contains("OnPremiseSynchro usage"));
    }

    @Test
    public void onPremiseSynchroReportsAServiceThatCannotBeReached() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so pushes
        // to it cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MqlRunner closed = seed("http://127.0.0.1:" + closedPort);

        closed.java("OnPremiseSynchro", "-login", "creator", "-pwd", "x", "-users", "jdoe");

        // A failed push is reported for that user as -1 synchro error.
        assertTrue(closed.out.contains("jdoe -1 synchro error"));
    }

    @Test
    public void pushUsersPushesThePerson() throws Exception {
        mql.mql("execute program PushUsers -method pushPerson jdoe",
                "execute program PushUsers -method updatePerson ann");

        assertEquals(mql.err, 0, mql.exit);
        // The order of the list shows that the two pushes ran in command order.
        assertEquals("[POST /space/synchro?ev6ott=OTT1\njdoe;CSV,IFW\n, POST /space/synchro?ev6ott=OTT1\nann;IFW\n]",
                received().toString());
    }

    @Test
    public void broadcastWritesAndPushesTheUsersOfThePlatform() throws Exception {
        // -e names one existing and one unknown platform and -u restricts the run to one user; the
        // unknown platform is only reported, and the exit code stays 0.
        mql.mql("execute program MyAppsBroadcast -d out -e T1,NOPE -u jdoe -v");

        assertEquals(mql.err, 0, mql.exit);
        // One file per platform, named after it, is written in the -d directory, and the same line
        // is pushed.
        assertEquals("jdoe;CSV,IFW\n", mql.read("out/T1.txt"));
        assertEquals("[POST /space/synchro?ev6ott=OTT1\njdoe;CSV,IFW\n]", received().toString());
        assertTrue(mql.err.contains("Platform NOPE does not exist"));

        mql.mql("execute program MyAppsBroadcast -d all");
        // Without -u, every user of T1 is written, sorted by user id.
        assertEquals("ann;IFW\njdoe;CSV,IFW\n", mql.read("all/T1.txt"));

        mql.mql("execute program MyAppsBroadcast -e T1");
        assertEquals(1, mql.exit);
        // A run without -d fails with exit 1.
        assertTrue(mql.err.contains("Parameter -d <directory> required"));
    }

    @Test
    public void usersDumpAndPushDumpWriteTheirLines() throws Exception {
        mql.mql("execute program MyAppsUsersDump -o users.txt", "execute program MyAppsPushDump -o push.txt");

        assertEquals(mql.err, 0, mql.exit);
        // The users dump has one line per role, as user;tenant;product;casual hours, sorted by
        // user and then by product.
        assertEquals("ann;T1;IFW;0\njdoe;T1;CSV;40\njdoe;T1;IFW;0\n", mql.read("users.txt"));
        // The push dump has one line per synchronized service and user: the service name, its full
        // push URL and the user's sorted products.
        assertEquals("T1_SPACE;" + url + "/space/synchro?ev6ott=OTT1;ann;IFW\n"
                + "T1_SPACE;" + url + "/space/synchro?ev6ott=OTT1;jdoe;CSV,IFW\n", mql.read("push.txt"));
        // Both dumps only write files, so the stub receives no request.
        assertTrue(received().isEmpty());

        mql.mql("execute program MyAppsUsersDump");
        assertEquals(1, mql.exit);
        assertTrue(mql.err.contains("Parameter -o <output_file> required"));
    }

    @Test
    public void register3DPassportRegistersTheTriggerAndWritesTheStatus() throws Exception {
        // -u is the trigger URL, -p the WSDL endpoint and -f the status file written afterwards.
        mql.mql("execute program MyAppsRegister3DPassport -u " + url + "/trigger -p " + url
                + "/passport?wsdl -f status.txt -v");

        assertEquals(mql.err, 0, mql.exit);
        assertEquals("[INFO]\nSUCCESS=true\n", mql.read("status.txt"));
        String request = received().get(0);
        // The registration is the first request and is posted to the endpoint path without its
        // ?wsdl query.
        assertTrue(request.startsWith("POST /passport\n"));
        // The trigger URL is sent with a username placeholder appended as its query.
        assertTrue(request.contains("<url>" + url + "/trigger?username=###_username_###</url>"));

        // An ftp trigger URL fails with exit 1, but a status file is still written, this time with
        // SUCCESS=false.
        mql.mql("execute program MyAppsRegister3DPassport -u ftp://trigger -p " + url + "/passport -f status.txt");
        assertEquals(1, mql.exit);
        assertEquals("[INFO]\nSUCCESS=false\n", mql.read("status.txt"));

        mql.mql("execute program MyAppsRegister3DPassport -u " + url + "/trigger -f status.txt");
        assertEquals(1, mql.exit);
        // A run without -p fails before anything is sent.
        assertTrue(mql.err.contains("Parameter -p <3DPassport_WSDL_endpoint> required"));
    }
}
