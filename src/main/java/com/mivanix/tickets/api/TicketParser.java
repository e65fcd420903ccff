package com.mivanix.tickets.api;

import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.model.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the server's ticket and login answers.
 */
public class TicketParser {

    /** A JSON array of tickets, as the ticket list and the user's own tickets answer. */
    public static List<Ticket> parseTickets(String response) throws JSONException {
        return Ticket.fromJsonList(response);
    }

    public static Ticket parseTicket(String json) throws JSONException {
        return new Ticket(new JSONObject(json));
    }

    /** The login JSON stored in "pref_info_login". */
    public static LoginInfo parseUser(String loginJson) throws JSONException {
        return new LoginInfo(new JSONObject(loginJson));
    }
}
