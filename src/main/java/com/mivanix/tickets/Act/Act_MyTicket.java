package com.mivanix.tickets.Act;

import android.content.Intent;
import android.os.Bundle;

import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.model.Ticket;

/**
 * The logged-in user's own tickets, whatever their status, from the server. A tap opens the ticket for editing, and a
 * saved edit reloads the list.
 */
public class Act_MyTicket extends Act_TicketList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.lay_pfile_myticket));
        loadTickets();
    }

    private void loadTickets() {
        request(ApiUrls.myTicketsUrl(), ApiUrls.userParams(getLogin().getToken()));
    }

    @Override
    protected void onItemClick(int position) {
        Ticket ticket = tickets.get(position);
        startActivityForResult(new Intent(context, Act_Edit_Tikets.class)
                .putExtra(Act_Edit_Tikets.EXTRA_TICKETS_JSON, ticket.toJson())
                .putExtra("ext_cateid", String.valueOf(ticket.getCategoryId())), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadTickets();
        }
    }
}
