package com.dassault_systemes.i3dx.appsservices.order;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;

import org.xml.sax.SAXException;

/**
 * Reads an order file and grants its products.
 */
public interface IOrderService {

    /**
     * Parses the order file.
     * @return false when its root is not "orders"
     */
    boolean domParse(File file) throws ParserConfigurationException, SAXException, IOException;

    List<Order> getOrders();

    boolean isDsxmode();

    /**
     * Grants the products of the orders to their users, in one transaction.
     * @return false when a platform is missing or a grant fails: nothing is granted then
     */
    boolean processOrders(Context context);
}
