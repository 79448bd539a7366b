package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.address.AddressDAO;
import com.etsy.alittle.android.dao.address.AddressesDAO;
import com.etsy.alittle.android.dao.empty.EmptiesDAO;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.address.Addresses;
import com.etsy.alittle.android.entity.common.Empties;

/**
 * Singleton front for the current user's address endpoints; each call only hands off to a DAO.
 */
public class AddressService {
    private static final AddressService INSTANCE = new AddressService();
    private final EmptiesDAO mEmptiesDAO = new EmptiesDAO();
    private final AddressDAO mAddressDAO = new AddressDAO();
    private final AddressesDAO mAddressesDAO = new AddressesDAO();

    private AddressService() {
    }

    /**
     * To retrieve a list of address of the current user
     *
     * @param callback : The callback used by the DAOManager
     */
    public static void get(DAOCallback<Addresses> callback) {
        INSTANCE.mAddressesDAO.get(callback);
    }

    /**
     * Add an address to the current user
     *
     * @param address:  The new address
     * @param callback: The callback
     */
    public static void add(Address address, DAOCallback<Address> callback) {
        INSTANCE.mAddressDAO.add(address, callback);
    }

    /**
     * Update an existing address for the current user.
     *
     * @param address:  The address to update (address id has to be set)
     * @param callback: The callback
     */
    public static void update(Address address, DAOCallback<Address> callback) {
        // The address id has to be set, since it identifies which stored address is changed.
        INSTANCE.mAddressDAO.update(address, callback);
    }

    /**
     * To delete an existing address
     *
     * @param addressId: The address id to delete
     * @param callback:  The callback
     */
    public static void delete(int addressId, DAOCallback<Empties> callback) {
        // Deletion goes through the empties DAO, as the response has no body to map; the callback
        // receives Empties.
        INSTANCE.mEmptiesDAO.deleteAddress(addressId, callback);
    }
}
