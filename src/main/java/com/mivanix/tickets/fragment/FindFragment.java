/*
 * Searches tickets on the server by the text the user types and shows the results in a paged list.
 * A search button tap with at least three characters clears the list, resets to page one and calls
 * loadTickets. When scrolling stops at the bottom, the scroll listener asks for the next page only
 * if the previous response filled a whole page. loadTickets appends each parsed page to the
 * tickets list, which the adapter from setupAdapter was given, and advances page. The static
 * fields initialCount, pageSize, pageCount and isLoading gate these loads and are shared by every
 * instance of the fragment.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Act.Act_ShowTickets;
import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.TicketAdapter2;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.api.TicketParser;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.rey.material.widget.ProgressView;
import com.mr2app.multilan.Translator;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FindFragment extends Fragment {

    View rootView;
    LinearLayoutManager layoutManager;
    EditText searchEdit;
    Button searchButton;
    TextView alarmText;
    RecyclerView recyclerView;
    ProgressView progressView;
    TicketAdapter2 ticketAdapter;
    Context context;
    Typeface typeface;
    List<Ticket> tickets = new ArrayList<>();
    /**
     * Next page number to request; reset to 1 by each new search and incremented after each parsed
     * response.
     */
    public int page = 1;
    /**
     * Holds the size of the last parsed page. Its starting 10 differs from pageSize, so no scroll
     * load can pass the check before the first response.
     */
    private static int initialCount = 10;
    /**
     * Items asked for per request, and compared with initialCount to tell whether a full page came
     * back.
     */
    private static int pageSize = 30;
    private static int pageCount = 0;
    /**
     * This starts true, so no scroll-triggered load happens until the first response, or its
     * failure, sets it false.
     */
    private static boolean isLoading = true;
    private int lastItemCount;
    AppPreferences prefs;
    AppSettings appSetting;

    private void initViews() {

        typeface = AppPreferences.getTypeface(context);
        searchEdit = (EditText) rootView.findViewById(R.id.frg_find_edtfind);
        searchButton = (Button) rootView.findViewById(R.id.frg_find_btnfind);
        alarmText = (TextView) rootView.findViewById(R.id.frg_find_txtalarm);
        searchEdit.setTypeface(typeface);
        searchButton.setTypeface(typeface);
        alarmText.setTypeface(typeface);

        recyclerView =  rootView.findViewById(R.id.frg_find_lstview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        progressView = (ProgressView) rootView.findViewById(R.id.frg_find_pview);
        RtlHelper rtlHelper = new RtlHelper(context);
        // Text direction of the input and the empty-result message follows RtlHelper rather than
        // the layout defaults.
        if (rtlHelper.isRtl()) {
            searchEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
            alarmText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        else
        {
            searchEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
            alarmText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    private void setListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fewer than three characters shows a short toast and sends no request.
                if (searchEdit.getText().length() < 3) {
                    Toast.makeText(context, "عبارت جست و جو کوتاه است", Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing in place keeps the list the adapter was given, so old results
                    // disappear before the new first page arrives.
                    tickets.removeAll(tickets);
                    ticketAdapter.notifyDataSetChanged();
                    page = 1;
                    progressView.start();
                    alarmText.setVisibility(View.GONE);
                    loadTickets();
                    // Hides the keyboard so the results can be seen; this runs right after
                    // loadTickets is called, not when its response comes back.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context,
                new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The tapped ticket is passed to Act_ShowTickets as JSON under
                        // "ext_json_tickets".
                        startActivity(new Intent(context, Act_ShowTickets.class)
                                .putExtra("ext_json_tickets", tickets.get(position).toJson())
                        );
                    }
                }));


        // Loads the next page once scrolling stops at the end of the list
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                lastItemCount = ticketAdapter.getItemCount();
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // All checks must hold: scrolling has stopped, the last item is fully visible, and
                // the last response had exactly pageSize items. For example, a page of 30 gives 30
                // - 30 = 0 and the next page loads, while a page of 12 gives 18 and paging stops.
                // isLoading is set before the call so later idle events wait for the response.
                if (newState == RecyclerView.SCROLL_STATE_IDLE  && (lastCompletelyVisibleItemPosition >= lastItemCount - 1) &&
                        pageCount < 2 && pageSize - initialCount == 0 && isLoading == false) {
                    isLoading = true;
                    loadTickets();
                }
            }

        });

    }

    private void loadTickets() {
        // Sends the current page number, pageSize, an empty string and the current search text, so
        // a later page uses whatever text is in the box at scroll time.
        ApiRequest request = new ApiRequest(context, ApiUrls.ticketsUrl() , ApiUrls.buildTicketParams(page, pageSize, "" ,searchEdit.getText().toString()), false);
        request.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onSuccess(String jsonResult, int mCode) {
                // The spinner stops before parsing, so it also stops when parsing fails.
                progressView.stop();
                try {
                    List<Ticket> mTicks = TicketParser.parseTickets(jsonResult);
                    // Recording the page size here is what lets the scroll listener decide whether
                    // another page may exist.
                    initialCount = mTicks.size();
                    tickets.addAll(mTicks);
                    isLoading = false;
                    page++;
                    ticketAdapter.notifyDataSetChanged();
                    // The message shows only when the whole list is empty, not when a later page
                    // comes back empty.
                    if (tickets.size() == 0) {
                        alarmText.setVisibility(View.VISIBLE);
                    } else {
                        alarmText.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // A parse failure still clears isLoading so a later scroll can try again, and
                    // shows the server error text; page is not advanced.
                    e.printStackTrace();
                    isLoading = false;
                    Toast.makeText(context, context.getResources().getString(R.string.internet_error) + "\n" + context.getResources().getString(R.string.ErrorServer), Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onSuccess(String jsonResult, int mCode, CustomDialog mDialog) {

            }

            @Override
            public void onError(Exception error, int mCode) {
                // Connection errors likewise clear isLoading and stop the spinner, leaving page
                // unchanged so the same page is requested again.
                isLoading = false;
                progressView.stop();
                Toast.makeText(context, context.getResources().getString(R.string.internet_error) + "\n" + context.getResources().getString(R.string.ErrorConnection), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error, int mCode, CustomDialog mDialog) {

            }
        };
        request.execute();
    }

    private void setupAdapter() {
        // The adapter gets the tickets list itself; loadTickets and the search button change that
        // list and then notify.
        ticketAdapter = new TicketAdapter2(context, R.layout.cell_adp_ticket, tickets);
        recyclerView.setAdapter(ticketAdapter);
    }
    private void applyColors() {
        // Settings store colors without the leading '#', so it is added here. Color.parseColor
        // throws IllegalArgumentException on a value it cannot read.
        searchButton.setTextColor(Color.parseColor("#" + appSetting.getValue(AppSettings.BUTTON_TEXT_COLOR)));
        searchButton.setBackgroundColor(Color.parseColor("#" + appSetting.getValue(AppSettings.BUTTON_BG_COLOR)));

    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_main_find, container, false);
        context = getActivity();
        prefs = new AppPreferences(context);
        // A built-in JSON settings string is used when "pref_setting" is missing.
        appSetting = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        Translator translator = new Translator(context, prefs.getInt("pref_language", 1));
        translator.translateView(rootView);

        // initViews must run first because setupAdapter needs the recycler view. setupAdapter must
        // come before setListeners, since both listeners reach ticketAdapter.
        initViews();
        setupAdapter();
        setListeners();
        applyColors();
        return rootView;
    }
}
