/*
 * Builds a new support ticket from the caller's form input and posts it to "/tickets.json" through
 * a ZendeskRequest. Tags are assembled first and normalised, then a TicketDTO is filled with the
 * subject, the description as its comment, the form id, the collaborators, the requester, the tags
 * and the custom fields. The response body is parsed as a Ticket and handed, with any Volley
 * error, to the inherited callback helper together with the caller's DAOCallback.
 */
package com.etsy.alittle.android.dao.zendesk;

import android.os.Build;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dto.zendesk.TicketDTO;
import com.etsy.alittle.android.entity.zendesk.Ticket;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.SharedConfig;
import com.etsy.alittle.android.request.zendesk.ZendeskRequest;
import com.etsy.alittle.android.util.ListUtil;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketDAO extends AbstractDAO<Ticket> {

    private static final String TAG = TicketDAO.class.getSimpleName();

    public TicketDAO() {
        super();
    }

    public void create(
            Integer ticketFormId,
            List<Integer> collaboratorIds,
            String subject,
            String description,
            HashMap<Integer, String> tmpCustomFields,
            List<String> tmpTags,
            String email,
            String username,
            final DAOCallback<Ticket> callback) {

        // Fixed platform tags go first, then any caller tags, then the device and app tags, so the
        // tag order is the same on every ticket.
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("mobile");
        tags.add("android");

        if(tmpTags != null) {
            tags.addAll(tmpTags);
        }

        // The device id, a fixed app version string and the device model are added on every call,
        // so even a null tmpTags list yields five tags.
        tags.add(String.format("android_%s", SharedConfig.buildUniqueId()));
        tags.add(String.format("app_version_%s", "4.6.2"));
        tags.add(Build.MODEL);

        // Every whitespace character in every tag, including caller tags, becomes an underscore;
        // for example a model "Pixel 3 XL" is sent as "Pixel_3_XL" and a tag "order help" as
        // "order_help".
        for(int i = 0; i < tags.size(); i++) {
            tags.set(i, tags.get(i).replaceAll("\\s", "_"));
        }

        final TicketDTO.Ticket.Comment comment = new TicketDTO.Ticket.Comment();
        // A null description, email or username becomes an empty string rather than null in the
        // request body.
        comment.setBody(description == null ? "" : description);

        final TicketDTO ticketRequestDTO = new TicketDTO();
        ticketRequestDTO.setTicket(new TicketDTO.Ticket());
        ticketRequestDTO.getTicket().setSubject(subject);
        ticketRequestDTO.getTicket().setComment(comment);
        ticketRequestDTO.getTicket().setTicketFormId(ticketFormId);

        // Collaborators are set only when the list has entries; a null or empty list leaves the
        // DTO's own value untouched.
        if(!ListUtil.isNullOrEmpty(collaboratorIds)) {
            ticketRequestDTO.getTicket().setCollaboratorIds(collaboratorIds);
        }

        TicketDTO.Ticket.Requester requester = new TicketDTO.Ticket.Requester();
        requester.setEmail(email == null ? "" : email);
        requester.setName(username == null ? "" : username);
        requester.setLocaleId(1);

        ticketRequestDTO.getTicket().setRequester(requester);
        ticketRequestDTO.getTicket().setTags(tags);

        List<TicketDTO.Ticket.CustomField> customFields = new ArrayList<TicketDTO.Ticket.CustomField>();

        if(tmpCustomFields != null) {
            for (Map.Entry<Integer, String> entry : tmpCustomFields.entrySet()) {
                TicketDTO.Ticket.CustomField customField = new TicketDTO.Ticket.CustomField();
                customField.setId(entry.getKey());
                customField.setValue(entry.getValue());

                customFields.add(customField);
            }
        }

        // An empty or null custom-field map sends null instead of an empty list.
        ticketRequestDTO.getTicket().setCustomFields(customFields.isEmpty() ? null : customFields);

        // The source fragment and request priority are taken from the caller's callback, so the
        // request is tied to the same screen and queue priority.
        final ZendeskRequest<Ticket> request = new ZendeskRequest<Ticket>(Request.Method.POST, "/tickets.json", ticketRequestDTO, null, new JacksonRequestCallback<Ticket>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Ticket ticket, int statusCode, VolleyError error) {
                TicketDAO.this.callback(ticket, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                // Tells Jackson to read the response body as a single Ticket.
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Ticket.class);
            }
        });

        executeRequest(request);
    }
}
