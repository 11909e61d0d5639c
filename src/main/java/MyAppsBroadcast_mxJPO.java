/*
 * Broadcasts data to platforms through Broadcast. mxMain parses -v, -d, -e and -u, turns the
 * comma-separated platform and user id lists into sets with csvToSet, creates the working
 * directory, and waits for the broadcast to finish before returning. -d is required, while -e and
 * -u are optional and become empty sets when absent. Returns 0 on success and 1 on a bad option or
 * an I/O or interrupt failure.
 */
import com.dassault_systemes.i3dx.appsservices.broadcast.Broadcast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;

/**
 * Command line program broadcasting data to platforms, using the given directory as working directory.
 * @see com.dassault_systemes.i3dx.appsservices.broadcast.Broadcast
 */
public class MyAppsBroadcast_mxJPO {

   /**
    * When true, log prints to standard output; otherwise log messages are dropped.
    */
   private boolean verbose = false;
   private String directory;
   private String platformids;
   private String userids;
   
   private void log(String msg) {
      if (verbose) {
         System.out.println(msg);
      }
   }
   
   @SuppressWarnings("nls")
   public int mxMain(Context context, String args[]) {
      // All four fields are reset so that each mxMain call depends only on its own arguments.
      verbose = false;
      directory = null;
      platformids = null;
      userids=null;
      
      // Unknown tokens are skipped. A value option consumes the next token, and returns 1 when no
      // token is left.
      for (int i = 0; i < args.length;) {

         switch (args[i++]) {
            case "-v": // verbose
               verbose = true;
               log("Verbose mode enabled");
               break;
            case "-d": // data directory
               if (i < args.length) {
                  directory = args[i++].trim();
               } else {
                  System.err.println("Parameter -d requires one argument");
                  return 1;
               }               
               break;
            case "-e": // platform ids
               if (i < args.length) {
                  platformids = args[i++].trim();
               } else {
                  System.err.println("Parameter -e requires one argument");
                  return 1;
               }               
               break;
            case "-u": // user ids
               if (i < args.length) {
                  userids = args[i++].trim();
               } else {
                  System.err.println("Parameter -u requires one argument");
                  return 1;
               }               
               break;   
         }
      }
      
      if (directory == null) {
         System.err.println("Parameter -d <directory> required");
         return 1;
      }

      Set<String> setOfUserids= new HashSet<String>();
      if (userids != null && !userids.isEmpty()){
    	  setOfUserids = csvToSet(userids);
      }
      
      Set<String> setOfPlatformids= new HashSet<String>();
      if (platformids != null && !platformids.isEmpty()){
    	  setOfPlatformids = csvToSet(platformids);
      }

      
      try {
          File outputDirectory = new File(directory);
          // mkdirs also creates missing parents and its result is not checked; Broadcast receives
          // the directory's canonical path, whose lookup can throw IOException.
          outputDirectory.mkdirs();
          Broadcast broadcast = new Broadcast(setOfPlatformids, setOfUserids, outputDirectory.getCanonicalPath());
          broadcast.start();

          // join blocks until the broadcast finishes, so the success message and the 0 come only
          // after it completes; an interrupt while waiting returns 1.
          broadcast.join();


      } catch (IOException | InterruptedException e) {
         System.err.println("ERROR: cannot broadcast data to platform " + platformids); //$NON-NLS-1$
         System.err.println(e.getClass().getName() + " in MyAppsBroadcast: " + e.getMessage());         
         return 1;
      }
      log("Sucessfully broadcasted data on platform " + platformids);

      return 0;
   }
   
   /**
    * Convert a comma-separated values (CSV) string to a set of strings.
    *
    * @param strCSV to be converted.
    * @return Set<String> of CSV values.
    */
   public static Set<String> csvToSet(String strCSV) {
	   Set<String> stringSet= new HashSet<String>();
       String strCSVItem = null;
       if (strCSV != null && !strCSV.isEmpty()) 
       {
           // StringTokenizer skips empty tokens and the set drops duplicates, so "a,,b,a" gives
           // {a, b}. Tokens are not trimmed, so "a, b" gives "a" and " b". Null or empty input
           // returns an empty set.
           StringTokenizer stCSVItems = new StringTokenizer(strCSV, ",");
           while (stCSVItems.hasMoreTokens()) {
               strCSVItem = stCSVItems.nextToken();
               if (strCSVItem != null && !strCSVItem.isEmpty()) {
            	   stringSet.add(strCSVItem);
               }
           }
       }
       return stringSet;
    
   }

}
