/*
 * Consumes a tenant's first-manager OTT. mxMain takes the order XML path from -f, derives the
 * tenant id from the file name, and parses the order with OrderServices. When the first order
 * names a user id, that id and the tenant id go to FirstManagerServices.autoConsumeFirstManager.
 * Named laps are recorded on pcs at each stage and logged only when the run succeeds; the run
 * returns 1 on a bad option or a parse failure, and 0 otherwise, including when no user id is
 * found.
 */
import com.dassault_systemes.i3dx.appsmodel.util.PCS;
import com.dassault_systemes.i3dx.appsservices.FirstManagerServices;
import com.dassault_systemes.i3dx.appsservices.order.IOrderService;
import com.dassault_systemes.i3dx.appsservices.order.OrderServices;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MyAppsConsumeOTT_mxJPO {
    private IOrderService orderServices;
    private final Logger logger = LoggerFactory.getLogger(MyAppsConsumeOTT_mxJPO.class);
    private final PCS pcs = new PCS("jpo-consumeOTT");
    
    public int mxMain(Context context, String[] args) {
        pcs.lap("mxMain");
        String orderFile = null;
        
        for (int i = 0; i < args.length;) {
           switch (args[i++]) {
              case "-f":  // input order xml file containing the Admin ID
                 if (i < args.length) {
                    orderFile = args[i++].trim();
                 } else {
                    System.err.println("Parameter -f requires one argument");
                    return 1;
                 }
                 break;
           }
        }
        
        // Extract tenantId from the file name, second part separated by "_"
        String[] tenant = orderFile.split("_");
        // The whole path string is split on "_", and the second part is taken: "order_T1_x.xml"
        // gives "T1".
        String tenantId = tenant[1];
       
        logger.debug("Consume OTT on tenant [{}]",tenantId);
        

        try {
            
            orderServices = new OrderServices();        
            // domParse returning false ends the run with 1 before any OTT is consumed; parser
            // setup, SAX and I/O errors are caught below with the same result.
            if (!orderServices.domParse(new File(orderFile))) {
                logger.error("Error: parsing error");
                return 1;
            }
            pcs.lap("parse");
            
            // Only the first order is consulted; an empty order list or a missing or empty user id
            // skips consumption and still returns 0.
            if (!orderServices.getOrders().isEmpty() && orderServices.getOrders().get(0).getUserid() != null && !orderServices.getOrders().get(0).getUserid().isEmpty()){
                logger.debug("Consume OTT with adminID [{}]",orderServices.getOrders().get(0).getUserid());
                FirstManagerServices.autoConsumeFirstManager(orderServices.getOrders().get(0).getUserid(), tenantId);

            }

            pcs.lap("consumeOTT");

        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.error("ERROR: parsing error {}",  e);            
            return 1;
        }
        // log is reached only on success; the error paths return without logging the laps.
        pcs.lap("done").log();
        return 0;
    }

}
