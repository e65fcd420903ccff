package com.mivanix.tickets.Act;

import android.os.Bundle;

import com.mivanix.tickets.R;
import com.mivanix.tickets.model.Ticket;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The tickets the heart on a ticket saved in "pref_info_fav". They are read again on every return, so a ticket whose
 * heart was taken off leaves the list.
 */
public class Act_FavTicket extends Act_TicketList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.lay_pfile_fav));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            showTickets(Ticket.fromJsonList(prefs.getString("pref_info_fav", "[]")), true);
        } catch (JSONException e) {
            showTickets(new ArrayList<>(), true);
        }
    }
}
