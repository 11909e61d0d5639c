/*
 * Registers a 3DCompass user-update trigger URL with 3DPassport through DSPassportServicesSOAP.
 * mxMain reads -v, -u <trigger url>, -p <WSDL endpoint> and -f <status file>, and requires -u and
 * -p. Once the registration is attempted, status() records the outcome in the optional file before
 * the method returns. Exit code 0 means the registration returned true.
 */
import com.dassault_systemes.i3dx.appsservices.DSPassportServicesSOAP;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import matrix.db.Context;

public class MyAppsRegister3DPassport_mxJPO {

	private boolean verbose = false;

	private void log(String str) {
		if (verbose) {
			System.out.println(str);
		}
	}

	private String myapps_url;
	private String passport_url;
	private String output_file;

	public int mxMain(Context context, String[] args) {
		// Reset so that a reused instance does not keep arguments from an earlier call.
		verbose = false;
		myapps_url = null;
		passport_url = null;
		output_file = null;

		int i = 0;
		while (i < args.length) {
			String arg = args[i++];
			switch (arg) {
				case "-v":
					verbose = true;
					log("Verbose mode enabled");
					break;
				case "-u":
					if (i < args.length) {
						myapps_url = args[i++].trim();
					} else {
						System.err.println("Parameter -u requires one argument");
						return 1;
					}
					break;
				case "-p":
					if (i < args.length) {
						passport_url = args[i++].trim();
					} else {
						System.err.println("Parameter -p requires one argument");
						return 1;
					}
					break;
				case "-f":
					if (i < args.length) {
						output_file = args[i++].trim();
					} else {
						System.err.println("Parameter -f requires one argument");
						return 1;
					}
					break;
			}
		}

		if (myapps_url == null) {
			System.err.println("Parameter -u <3DCompass_user_update_trigger_url> required");
			return 1;
		}

		if (passport_url == null) {
			System.err.println("Parameter -p <3DPassport_WSDL_endpoint> required");
			return 1;
		}

		// Appends a username query parameter holding a placeholder token, e.g. "-u X" yields
		// "X?username=###_username_###".
		myapps_url += "?username=###_username_###";

		log("3DCompass user update trigger url is " + myapps_url);
		log("3DPassport WSDL endpoint is " + passport_url);
                
		try {
			// A false return and a thrown exception are both reported as failure, with
			// status(false) written first.
			if (!new DSPassportServicesSOAP(context, passport_url).registerUserUpdateTrigger(myapps_url)) {
				status(false);
				System.err.println("ERROR: cannot register 3DCompass user update trigger url in 3DPassport");
				return 1;
			}
		} catch(Exception e) {
			status(false);
			System.err.println("ERROR: cannot register 3DCompass user update trigger url in 3DPassport");
			System.err.println(e.getClass().getName() + " in MyAppsRegister3DPassport: " + e.getMessage());
			return 1;
		}
		log("Sucessfully registered 3DCompass user update trigger url in 3DPassport");
		status(true);
		return 0;
	}

	private void status(boolean success) {
		// Writes nothing when -f was not given or was empty; a write error is printed but does not
		// change the exit code.
		if ((output_file != null) && (!output_file.isEmpty())) {
			// The file is overwritten with a UTF-8 INFO section, e.g. "SUCCESS=true".
			try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output_file), "UTF-8"))) {
				w.write("[INFO]\nSUCCESS=" + (success?"true":"false") + "\n");
			} catch(IOException e) {
				System.err.println("Unable to register status in file " + output_file);
				System.err.println(e.getMessage());
			}
		}
	}

}
