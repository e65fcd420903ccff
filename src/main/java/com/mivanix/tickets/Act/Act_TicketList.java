package com.mivanix.tickets.Act;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.TicketAdapter2;
import com.mivanix.tickets.api.TicketParser;
import com.mivanix.tickets.model.Ticket;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tickets in TicketAdapter2 rows (cell_adp_ticket), as the tickets tab shows them, unless createAdapter says
 * otherwise. A server answer is a JSON array of tickets that replaces the list; a tap opens the ticket.
 */
public abstract class Act_TicketList extends Act_Base {

    protected List<Ticket> tickets = new ArrayList<>();
    protected RecyclerView.Adapter<?> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected RecyclerView.Adapter<?> createAdapter() {
        return new TicketAdapter2(context, R.layout.cell_adp_ticket, tickets);
    }

    /** Shows found after the tickets already listed, or in their place with replace. */
    protected void showTickets(List<Ticket> found, boolean replace) {
        if (replace) {
            tickets.clear();
        }
        tickets.addAll(found);
        adapter.notifyDataSetChanged();
        if (tickets.isEmpty()) {
            toast(text(R.string.lay_no_ticket));
        }
    }

    @Override
    protected void onResponse(String response) throws JSONException {
        showTickets(TicketParser.parseTickets(response), true);
    }

    @Override
    protected void onItemClick(int position) {
        startActivity(new Intent(context, Act_ShowTickets.class)
                .putExtra("ext_json_tickets", tickets.get(position).toJson()));
    }
}
