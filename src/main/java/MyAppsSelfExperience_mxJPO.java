/*
 * Processes orders from the XML file given with -f. OrderServices parses the file with DOM, then
 * processes the orders against the mql context unless the parsed content is in dsx mode. Returns 0
 * on success and 1 on a parse or processing failure, calling pcs.lap with a label at each stage.
 */
import com.dassault_systemes.i3dx.appsmodel.util.PCS;
import com.dassault_systemes.i3dx.appsservices.order.IOrderService;
import com.dassault_systemes.i3dx.appsservices.order.OrderServices;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MyAppsSelfExperience_mxJPO {

	private final Logger logger = LoggerFactory.getLogger(MyAppsSelfExperience_mxJPO.class);
	private IOrderService orderServices;
	private final PCS pcs = new PCS("jpo-selfexp");

	/**
	 * Main method invoked from mql
	 */
	public int mxMain(Context context, String[] args) {
		pcs.lap("mxMain");

		int i = 0;
		String xmlInFile = null;
		while (i < args.length) {
			String arg = args[i++];
			switch (arg) {
			case "-f":
				if (i < args.length) {
					xmlInFile = args[i++].trim();
				} else {
					System.err.println("Parameter -f requires one argument");
					return 1;
				}
				break;
			}
		}

		try {
			orderServices = new OrderServices();
			// A false parse result and a parser exception both return 1.
			if (!orderServices.domParse(new File(xmlInFile))) {
				logger.error("Error: parsing error");
				return 1;
			}
			pcs.lap("parse");

			// In dsx mode the orders are not processed, and the final "done" lap and log are
			// skipped.
			if (orderServices.isDsxmode()) {
				return 0;
			}

			if (!orderServices.processOrders(context)) {
				logger.error("Error: process order error");
				return 1;
			}

			pcs.lap("orders");

		} catch (ParserConfigurationException | SAXException | IOException e) {
			logger.error("ERROR: parsing error", e);
			return 1;
		}
		this.pcs.lap("done").log();
		return 0;
	}
}
