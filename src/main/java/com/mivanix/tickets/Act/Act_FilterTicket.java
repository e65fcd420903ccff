package com.mivanix.tickets.Act;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.api.TicketParser;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.model.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * The tickets of the category EXTRA_CATEGORY_ID (a category id), in the chosen state, narrowed by the field filters of
 * EXTRA_META_FILTER (the JSON object Act_Select_Filter returns) when given. Pages of PAGE_SIZE load from the server
 * while the list is scrolled to its end after a full page.
 */
public class Act_FilterTicket extends Act_TicketList {
    public static final String EXTRA_CATEGORY_ID = "ext_category_id";
    public static final String EXTRA_META_FILTER = "ext_meta_filter";
    static final int PAGE_SIZE = 30;

    JSONObject filter;
    int page = 1;
    int lastPageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
        CategoryDb categoryDb = new CategoryDb(context);
        categoryDb.open();
        List<Category> found = categoryDb.select("id_cat = " + categoryId);
        categoryDb.close();
        setTitleText(found.size() > 0 ? found.get(0).getName() : getString(R.string.category));
        filter = new JSONObject();
        try {
            // The state and the category as the tickets tab sends them, then the field filters by field key; a field
            // filter on the state's key wins over the state chosen for the whole app.
            filter.put(settings.getString(AppSettings.STATE_FILTER_KEY, ""), prefs.getString("pref_filter_selected", "-1"));
            filter.put("category", categoryId);
            String metaFilter = getIntent().getStringExtra(EXTRA_META_FILTER);
            JSONObject fieldFilters = new JSONObject(metaFilter == null ? "{}" : metaFilter);
            for (Iterator<String> keys = fieldFilters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                filter.put(key, fieldFilters.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !view.canScrollVertically(1) && lastPageSize == PAGE_SIZE) {
                    loadPage();
                }
            }
        });
        loadPage();
    }

    private void loadPage() {
        request(ApiUrls.ticketsUrl(), ApiUrls.ticketParams(page, PAGE_SIZE, filter));
    }

    @Override
    protected void onResponse(String response) throws JSONException {
        List<Ticket> found = TicketParser.parseTickets(response);
        lastPageSize = found.size();
        page++;
        showTickets(found, false);
    }
}
