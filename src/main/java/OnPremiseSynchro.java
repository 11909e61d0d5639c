/*
 * Command-line tool that connects to the Matrix database with the given admin login and password
 * and runs UserSynchro.synchronize for users. With no -users list it queries every Person business
 * object and extracts each name from the query output with a regex; with a comma-separated list it
 * checks each name with a query and logs status -2 for names that return nothing. Each user's
 * outcome is logged as 0 or -1, matching the codes printed by usage.
 */
import com.dassault_systemes.i3dx.appsservices.synchro.UserSynchro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class OnPremiseSynchro {

    private final static String format = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * SimpleDateFormat is not thread-safe; log is synchronized, so this shared instance is only
     * used by one thread at a time.
     */
    private final static SimpleDateFormat df = new SimpleDateFormat(format);

    /**
     * The greedy group stops at the last whitespace, so a query line "Person jdoe A" yields user
     * "jdoe" and "Person a b c" yields "a b".
     */
    private final static Pattern person = Pattern.compile("^Person\\s*(?<user>.+)\\s.*$");

    public static synchronized void log(String s) {

        Calendar cal = Calendar.getInstance();
        System.out.println("["+df.format(cal.getTime())+"] OnPremiseSynchro - "+s);

    }

    public static void main(String[] args) {

        boolean verbose = false;

        // Any token starting with "-" is taken as a flag; the text after the dash becomes the key
        // in args_map.
        Pattern arg = Pattern.compile("^-(.*)$");

        Map<String, String> args_map = new HashMap<>();

        // parse command-line
        for(int i=0;i<args.length;i++) {

            String a = args[i];
            Matcher m = arg.matcher(a);
            if (m.find()) {
                String cmd = m.group(1);
                if (cmd.equals("h") || cmd.equals("help") || cmd.equals("?")) {
                    log(usage());
                    System.exit(0);
                } else if (cmd.equals("v") || cmd.equals("verbose")) {
                    verbose = true;
                } else {
                    // argument with value
                    if (++i < args.length){
                        String value = args[i];
                        // Empty values are not stored, so the checks below treat "-users" followed
                        // by "" like an absent option.
                        if (null != value && !value.isEmpty()){
                            args_map.put(cmd, value);
                        }
                    } else {
                        log("Missing value for argument "+cmd);
                    }
                }
            } else {
                // Tokens without a leading dash are only logged and do not stop parsing.
                log("Argument " + a + " is not a valid command");
            }
        }

        // check credentials
        String login = args_map.get("login");
        if (null != login && !(login.isEmpty())) {
            String pwd = args_map.get("pwd");
            if (null != pwd && !(pwd.isEmpty())) {

                boolean ok = false;
                String users = args_map.get("users");

                try {

                    log("Create Matrix context");
                    // The context is built from the login and password only; a failed connect is
                    // caught below and printed.
                    Context context = new Context("");
                    context.setUser(login);
                    context.setPassword(pwd);
                    context.setLocale(new Locale("en-US"));
                    context.setRole("");

                    context.connect();

                    // With no user list, every Person business object in the database is
                    // synchronized.
                    if (null == users || users.isEmpty()) {

                        int ret = 0;

                        log("Synchronizing all users from database");
                        // execute temp query to get all users
                        String mql = "temp query bus $1 $2 $3;";
                        List<String> parms = new ArrayList<String>();
                        parms.add("Person");
                        parms.add("*");
                        parms.add("*");
                        MQLCommand mqlCmd = new MQLCommand();
                        mqlCmd.executeCommand(context, mql, parms);

                        String result = mqlCmd.getResult();
                        String error = mqlCmd.getError();

                        // An MQL error or empty output throws, which skips every user and leads to
                        // the catch below.
                        if (null != error && !error.isEmpty()) throw new Exception("MQL Error: "+error);
                        if (null == result || result.isEmpty()) throw new Exception("No users found");
                        // The query output has one line per Person; lines the pattern does not
                        // match are logged and skipped.
                        String[] userv = result.split("\\n");
                        for(String user:userv) {
                            user = user.trim();
                            Matcher m = person.matcher(user);
                            if (m.matches()) {
                                String pid = m.group("user");
                                log("Synchronizing user "+pid);
                                ok = UserSynchro.synchronize(context, pid);
                                if (ok) log(pid+" 0 ok");
                                else log(pid+" -1 synchro error");
                            } else {
                                log("cannot match line "+user);
                            }
                        }
                        log("DONE");

                    } else {

                        log("Synchronizing given users "+users);
                        // synchronize given users
                        for(String user:users.split(",")) {
                            user = user.trim();
                            log("Synchronizing user "+user);
                            // check that the given user exists
                            String mql = "temp query bus $1 $2 $3;";
                            List<String> parms = new ArrayList<String>();
                            parms.add("Person");
                            parms.add(user);
                            parms.add("*");
                            MQLCommand mqlCmd = new MQLCommand();
                            mqlCmd.executeCommand(context, mql, parms);

                            String result = mqlCmd.getResult();
                            String error = mqlCmd.getError();

                            if (null != error && !error.isEmpty()) throw new Exception("MQL Error: "+error);
                            // An empty query result means no Person with that name, reported as -2
                            // without calling synchronize.
                            if (null == result || result.isEmpty()) {
                                // user does not exist
                                log(user+" -2 user does not exist");
                            } else {
                                // let's do the synchro
                                ok = UserSynchro.synchronize(context, user);
                                if (ok) log(user+" 0 ok");
                                else log(user+" -1 synchro error");
                            }
                        }
                        log("DONE");

                    }
                } catch (Exception e) {
                    // The exception is printed to standard output, after which the process still
                    // exits with status 0.
                    e.printStackTrace(System.out);
                }

                System.exit(0);

            } else {
                log("Argument -pwd is required");
                log(usage());
                // A missing -login or -pwd exits with -1 after printing the usage text.
                System.exit(-1);
            }
        } else {
            log("Argument -login is required");
            log(usage());
            System.exit(-1);
        }

    }


    private static String usage() {
        StringBuilder sb = new StringBuilder();
        sb.append("OnPremiseSynchro usage:\n");
        sb.append("Arguments\n");
        sb.append("---------\n");
        sb.append("  -login      : admin user login\n");
        sb.append("  -pwd        : admin user password\n");
        sb.append("  -users      : csv of users to synchronize\n");
        sb.append("  -(h|help|?) : display this help message\n");
        sb.append("\n");
        sb.append("Status codes\n");
        sb.append("------------\n");
        sb.append("For each user, a status is returned\n");
        sb.append("    0 : synchronization success\n");
        sb.append("   -1 : synchronization error\n");
        sb.append("   -2 : user does not exist\n");
        return sb.toString();
    }

}
