// Stand-in for the 3DEXPERIENCE server (the host mql / matrix API), not the real thing.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

/** The host's mql command: each argument is one MQL command, run in order on one connected context. */
public class Mql {
    public static void main(String[] args) throws Exception {
        Context ctx = new Context("");
        ctx.connect();
        for (String c : args) {
            List<String> w = MQLCommand.words(c, Collections.emptyList());
            if (w.size() > 2 && w.get(0).equalsIgnoreCase("execute") && w.get(1).equalsIgnoreCase("program")) {
                String m = "mxMain";
                int i = 3;
                if (w.size() > 4 && w.get(3).equals("-method")) {
                    m = w.get(4);
                    i = 5;
                }
                int rc;
                try {
                    // The program runs as an already compiled class named after it and found on
                    // the classpath, while the real host runs the program stored in its database.
                    Class<?> k = Class.forName(w.get(2) + "_mxJPO");
                    Object o = k.getConstructor().newInstance();
                    String[] a = w.subList(i, w.size()).toArray(new String[0]);
                    rc = (Integer) k.getMethod(m, Context.class, String[].class).invoke(o, ctx, a);
                } catch (Exception e) {
                    System.err.println("Error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
                    System.exit(1);
                    return;
                }
                if (rc != 0) System.exit(rc);
            } else {
                MQLCommand cmd = new MQLCommand();
                if (!cmd.executeCommand(ctx, c, Collections.emptyList())) {
                    System.err.println("Error: " + cmd.getError());
                    System.exit(1);
                }
                System.out.print(cmd.getResult());
            }
        }
        System.exit(0);
    }
}
