/*
 * A static facade for event data. It lists the events in a category, loads one event, loads the
 * sellers taking part in an event, and fetches a route between two map points. Each call goes to a
 * dedicated DAO that answers through the callback. Unlike its sibling services, it creates its
 * single instance lazily, on first use, through getInstance.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.event.EventDAO;
import com.etsy.alittle.android.dao.event.EventsDAO;
import com.etsy.alittle.android.dao.googlemap.DirectionDAO;
import com.etsy.alittle.android.dao.user.SellersDAO;
import com.etsy.alittle.android.entity.event.Event;
import com.etsy.alittle.android.entity.event.Events;
import com.etsy.alittle.android.entity.googlemap.Direction;
import com.etsy.alittle.android.entity.user.Sellers;
import com.google.android.gms.maps.model.LatLng;

public class EventsService {

    private static EventsService sInstance = null;

    private final EventsDAO mEventsDAO = new EventsDAO();
    private final EventDAO mEventDAO = new EventDAO();
    private final SellersDAO mSellersDAO = new SellersDAO();
    private final DirectionDAO mDirectionDAO = new DirectionDAO();


    private EventsService() {
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call, so
     * all four DAOs are built together once.
     */
    private static EventsService getInstance() {
        if (sInstance == null) {
            sInstance = new EventsService();
        }

        return sInstance;
    }

    /**
     * When onlyActiveEvents is true, the DAO is asked for active events only; the flag is passed
     * through unchanged.
     */
    public static void getEventsByCategory(int eventCategoryId, boolean onlyActiveEvents, DAOCallback<Events> callback) {
        EventsService.getInstance().mEventsDAO.get(eventCategoryId, onlyActiveEvents, callback);
    }

    public static void getEvent(int eventId, DAOCallback<Event> callback) {
        EventsService.getInstance().mEventDAO.get(eventId, callback);
    }

    /**
     * Both points and the travel mode are handed unchanged to the directions DAO. No checks are
     * made here.
     */
    public static void getRouteToEvent(LatLng currentPosition, LatLng eventPosition, Direction.Mode mode, DAOCallback<Direction> callback) {
        EventsService.getInstance().mDirectionDAO.get(currentPosition, eventPosition, mode, callback);
    }

    public static void getEventParticipants(int eventId, DAOCallback<Sellers> callback) {
        EventsService.getInstance().mSellersDAO.getEventParticipants(eventId, callback);
    }
}
