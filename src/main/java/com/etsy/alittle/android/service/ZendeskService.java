package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.zendesk.TicketDAO;
import com.etsy.alittle.android.dao.zendesk.TicketFieldsDAO;
import com.etsy.alittle.android.dao.zendesk.TicketFormsDAO;
import com.etsy.alittle.android.entity.zendesk.Ticket;
import com.etsy.alittle.android.entity.zendesk.TicketFields;
import com.etsy.alittle.android.entity.zendesk.TicketForms;

import java.util.HashMap;
import java.util.List;

/**
 * Static facade over three Zendesk DAOs for ticket forms, ticket fields and ticket creation. All
 * three live on one instance that is built the first time any method needs it. Each method
 * forwards its arguments unchanged and gets its result through a DAOCallback.
 */
public class ZendeskService {
	private final TicketFormsDAO ticketFormsDAO;
	private final TicketFieldsDAO ticketFieldsDAO;
	private final TicketDAO ticketDAO;

	private static ZendeskService sInstance = null;

	private ZendeskService() {
		ticketFormsDAO = new TicketFormsDAO();
		ticketFieldsDAO = new TicketFieldsDAO();
		ticketDAO = new TicketDAO();
	}

	/**
	 * Builds the instance lazily on the first call and returns the same one afterwards.
	 */
	private static ZendeskService getInstance() {
		if (null == sInstance) {
			sInstance = new ZendeskService();
		}
		return sInstance;
	}

	public static void getTicketFields(DAOCallback<TicketFields> callback) {
		ZendeskService.getInstance().ticketFieldsDAO.get(callback);
	}

	public static void getTicketForms(DAOCallback<TicketForms> callback) {
		ZendeskService.getInstance().ticketFormsDAO.get(callback);
	}

	/**
	 * Passes all nine arguments to TicketDAO.create in the same order. The custom fields map is
	 * keyed by Integer ids, and the created Ticket comes back through the callback.
	 */
	public static void createTicket(Integer tmpTicketFormId, List<Integer> tmpCollaboratorIds, String tmpSubject,
									String tmpDescription, HashMap<Integer, String> tmpCustomFields, List<String> tmpTags,
									String tmpEmail, String tmpUsername, DAOCallback<Ticket> callback) {
		ZendeskService.getInstance().ticketDAO.create(
				tmpTicketFormId,
				tmpCollaboratorIds,
				tmpSubject,
				tmpDescription,
				tmpCustomFields,
				tmpTags,
				tmpEmail,
				tmpUsername,
				callback
		);
	}
}
