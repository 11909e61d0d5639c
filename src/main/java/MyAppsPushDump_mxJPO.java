import com.dassault_systemes.i3dx.appsservices.MonitoringServices;

import matrix.db.Context;

public class MyAppsPushDump_mxJPO {

	private boolean verbose = false;

	private void log(String str) {
		if (verbose) {
			System.out.println(str);
		}
	}

	private String file;

	public int mxMain(Context context, String[] args) throws Exception {
		// Fields are reset so that values from an earlier call on the same instance are not
		// reused.
		verbose = false;
		file = null;

		int i = 0;
		while (i < args.length) {
			String arg = args[i++];
			switch (arg) {
				case "-v":
					verbose = true;
					log("Verbose mode enabled");
					break;
				case "-o":
					if (i < args.length) {
						file = args[i++].trim();
					} else {
						System.err.println("Parameter -o requires one argument");
						return 1;
					}
					break;
			}
		}

		if (file == null) {
			System.err.println("Parameter -o <output_file> required");
			return 1;
		}
		log("Output file is " + file);

		return MonitoringServices.pushDump(context, file, verbose);
	}

}
