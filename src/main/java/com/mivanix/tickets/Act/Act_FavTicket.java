package com.mivanix.tickets.Act;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.TicketAdapter;
import com.mivanix.tickets.model.Ticket;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The tickets the heart on a ticket saved in "pref_info_fav". They are read again on every return, so a ticket whose
 * heart was taken off leaves the list. They are copies from when the heart was tapped, so they are listed in TicketAdapter
 * rows, whose tap opens the ticket fresh from the server by its id (Act_MainAds).
 */
public class Act_FavTicket extends Act_TicketList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.lay_pfile_fav));
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return new TicketAdapter(context, R.layout.cell_adp_ticket, tickets);
    }

    /** TicketAdapter's own row click opens the ticket. */
    @Override
    protected void onItemClick(int position) {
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
