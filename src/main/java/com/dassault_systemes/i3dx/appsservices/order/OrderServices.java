/*
 * Reads an XML order file into Order objects, then grants each ordered product to its user inside
 * one read-write platform transaction. domParse fills the orders list and the dsxmode flag, so it
 * has to run before processOrders, which reads that list. processOrders finds the tenant of each
 * online instance, skips blank trigrams and roles the user already holds, and grants the rest. An
 * MQLException from any step aborts the whole transaction, so an order is granted completely or
 * not at all.
 */
package com.dassault_systemes.i3dx.appsservices.order;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.UserRole;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.ProductUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Order file:
 * {@code <orders dsxmode="false"><order customerSite="ACME" userid="jdoe">
 * <license onlineInstance="OI1" products="IFW,CSV"/></order></orders>}
 */
public class OrderServices implements IOrderService {

    private static final Logger logger = LoggerFactory.getLogger(OrderServices.class);

    /**
     * Filled by domParse and read by processOrders; it is never cleared, so a second parse appends
     * its orders after the first's.
     */
    private final List<Order> orders = new ArrayList<>();
    private boolean dsxmode;

    @Override
    public boolean domParse(File file) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejecting any DOCTYPE makes parse throw SAXException for a file that declares one, so no
        // external entity is ever resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        // A root with another name, such as a file that is just <order/>, returns false and leaves
        // the list and flag untouched.
        if (!"orders".equals(root.getTagName())) {
            return false;
        }
        // getAttribute returns an empty string for a missing attribute, which parseBoolean reads
        // as false; only "true", in any case, sets the flag.
        dsxmode = Boolean.parseBoolean(root.getAttribute("dsxmode"));
        // getElementsByTagName searches all descendants in document order, not only direct
        // children of the root.
        NodeList orderNodes = root.getElementsByTagName("order");
        for (int i = 0; i < orderNodes.getLength(); i++) {
            Element orderNode = (Element) orderNodes.item(i);
            Order order = new Order(orderNode.getAttribute("customerSite"), orderNode.getAttribute("userid"));
            NodeList licenseNodes = orderNode.getElementsByTagName("license");
            for (int j = 0; j < licenseNodes.getLength(); j++) {
                Element license = (Element) licenseNodes.item(j);
                // Keys are online instances: a second license for the same instance in one order
                // replaces the first's products but keeps its position in the LinkedHashMap.
                order.getLicenses().put(license.getAttribute("onlineInstance"), license.getAttribute("products"));
            }
            orders.add(order);
        }
        return true;
    }

    @Override
    public List<Order> getOrders() {
        return orders;
    }

    @Override
    public boolean isDsxmode() {
        return dsxmode;
    }

    @Override
    public boolean processOrders(Context context) {
        Matrix matrix = new Matrix(context);
        try {
            // Every grant below runs in this one transaction, so either the commit keeps them all
            // or the abort drops them all.
            matrix.beginTransactionReadWrite();
            try {
                // Environments and products are fetched once, before the loops, and reused for
                // every order.
                List<ComputingEnvironment> environments = ComputingEnvironmentUtil.fetchAll(matrix);
                Map<String, Product> products = ProductUtil.fetchAllCached(matrix);
                for (Order order : orders) {
                    for (Map.Entry<String, String> entry : order.getLicenses().entrySet()) {
                        // Throws when no platform matches the instance, which aborts the whole run
                        // even after earlier orders were granted.
                        String tenant = platformOf(environments, entry.getKey());
                        // For "IFW,,CSV " the split gives "IFW", "" and "CSV ": the empty part is
                        // skipped below and trim removes the trailing space.
                        for (String trigram : entry.getValue().split(",")) {
                            trigram = trigram.trim();
                            // Roles the user already holds on this tenant are skipped, so
                            // rerunning the same order grants nothing twice.
                            if (trigram.isEmpty()
                                    || matrix.exists(new UserRole(trigram, order.getUserid(), tenant))) {
                                continue;
                            }
                            License license = new License(trigram, 0);
                            // hydrate completes the license from the cached product map before the
                            // grant uses it.
                            license.hydrate(products);
                            UserRoleServices.grantProduct(matrix, order.getUserid(), tenant, license);
                        }
                    }
                }
            } catch (MQLException e) {
                logger.error("Cannot process orders: {}", e.getMessage());
                // The abort undoes every grant made so far in this run, so a failure leaves no
                // partial order behind.
                matrix.abort();
                return false;
            }
            // Reached only when every order was processed without an MQLException.
            matrix.commit();
            return true;
        } catch (MatrixException e) {
            // A MatrixException that escapes the inner handler is logged and reported as false,
            // with no abort issued here.
            logger.error("Cannot process orders: {}", e.getMessage());
            return false;
        }
    }

    /** The tenant id of the platform of the online instance. */
    private static String platformOf(List<ComputingEnvironment> environments, String onlineInstance)
            throws MQLException {
        for (ComputingEnvironment environment : environments) {
            // Only environments flagged as platforms can match; the first one whose online
            // instance equals the key wins, and its name serves as the tenant.
            if (environment.isPlatform() && onlineInstance.equals(environment.getOnlineInstance())) {
                return environment.getName();
            }
        }
        // An unknown instance throws instead of returning null, so processOrders fails as a whole.
        throw new MQLException("No platform for online instance " + onlineInstance);
    }
}
