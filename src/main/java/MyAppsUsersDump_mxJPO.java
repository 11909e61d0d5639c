/*
 * Parses -v and -o from the arguments and hands the output file and the verbose flag to
 * MonitoringServices.userDump, returning its result as the program status.
 */
import com.dassault_systemes.i3dx.appsservices.MonitoringServices;

import matrix.db.Context;

public class MyAppsUsersDump_mxJPO {

  /**
   * Instance state, reset at the start of mxMain so a reused instance does not carry a flag or
   * path from an earlier call.
   */
  private boolean verbose = false;
  private String file = null;

  private void log(String pMessage){
    if (verbose) System.out.println(pMessage);
  }

  public int mxMain(Context context, String[] args) throws Exception {

    verbose = false;
    file = null;

    int idx = 0;
    while (idx < args.length) {
      String item = args[idx++];
      switch (item) {
        case "-v":
          verbose = true;
          // Printed only because verbose has just been set; -v placed after -o still enables
          // logging of the output file.
          log("Verbose mode enabled");
          break;
        case "-o":
          if (idx >= args.length) {
            System.err.println("Parameter -o requires one argument");
            return 1;
          }
          file = args[idx++].trim();
          break;
        default:
          break;
      }
    }
    // -o is required; a missing value or a missing flag both return 1 before the dump is called.
    if (null == file) {
      System.err.println("Parameter -o <output_file> required");
      return 1;
    }

    log("Output file is "+file);

    return MonitoringServices.userDump(context, file, verbose);

  }
}
