/*
 * Static facade over an OrderDAO for single orders and an OrdersDAO for paged lists, both created
 * with the class. Each method forwards its arguments and callback to one DAO. getOrdersHitsPerPage
 * exposes the list page size for callers paging through getOrders.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.order.OrderDAO;
import com.etsy.alittle.android.dao.order.OrdersDAO;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.order.Orders;

import java.util.HashMap;

public class OrderService {

    private static final OrderService INSTANCE = new OrderService();

    private final OrderDAO mOrderDAO;
    private final OrdersDAO mOrdersDAO;

    private OrderService() {
        mOrderDAO = new OrderDAO();
        mOrdersDAO = new OrdersDAO();
    }

    public static void getOrder(int orderId, DAOCallback<Order> callback) {
        INSTANCE.mOrderDAO.get(orderId, callback);
    }

    /**
     * The action name and params map go unchanged to OrderDAO.executeAction. The callback receives
     * an Order.
     */
    public static void executeAction(int orderId, String action, HashMap<String, String> params, DAOCallback<Order> callback) {
        INSTANCE.mOrderDAO.executeAction(orderId, action, params, callback);
    }

    public static void getOrders(int page, String type, String state, DAOCallback<Orders> callback) {
        INSTANCE.mOrdersDAO.get(page, type, state, callback);
    }

    public static int getOrdersHitsPerPage() {
        return INSTANCE.mOrdersDAO.getHitsPerPage();
    }

}
