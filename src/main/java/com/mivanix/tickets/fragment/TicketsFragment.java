/*
 * Lists tickets in pages from the server, filtered by the stored state and category choices, and
 * lets the user change those filters. onCreateView runs initViews, refresh and setListeners in
 * that order: refresh needs the views, and the swipe and scroll listeners use the adapter that
 * refresh creates. Refresh resets the list and asks for page 1; scrolling near the end asks for
 * the next page while the last page came back full. The static loading flag and the latestRequest
 * callback keep one answer in charge at a time. Filter screens report back through
 * onActivityResult, which passes changes to the host callback.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mivanix.fab_pro.FloatingActionButton;
import com.mivanix.fab_pro.FloatingActionMenu;
import com.mivanix.tickets.Act.Act_FilterTicket;
import com.mivanix.tickets.Act.Act_Filter_Cat;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_Select_Filter;
import com.mivanix.tickets.Act.Act_Select_State;
import com.mivanix.tickets.Act.Act_ShowTickets;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.TicketAdapter2;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.api.TicketParser;
import com.mivanix.tickets.blog.ActFilter;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.DrawableBuilder;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.Custom.SpacingItemDecoration;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.state.State;
import com.mivanix.tickets.state.StateRepository;
import com.mivanix.tickets.style.FabStyler;
import com.mr2app.multilan.Translator;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the paged ticket list for the selected category and state filter. The host listener is
 * passed through the constructor; when the system recreates the fragment with the no-argument
 * one, Act_Main hands the listener on.
 */
@SuppressLint("ValidFragment")
public class TicketsFragment extends Fragment {


    View rootView;
    AppPreferences prefs;
    Translator translator;
    Context context;
    TicketAdapter2 adapter;
    /**
     * Size of the last page received; it is static, so it is shared by all instances and outlives
     * the fragment. More pages are asked for only while it equals pageSize. Its starting value 30
     * lets the first scroll check pass before any answer.
     */
    private static int lastPageSize = 30;
    /**
     * Number of tickets asked for per request, sent with page in the request parameters.
     */
    private static int pageSize = 30;
    /**
     * True while a page is asked for, so scrolling cannot request another meanwhile. It starts
     * true, refresh sets it, and the answer or its failure clears it.
     */
    private static boolean loading = true;
    /** The callback of the last request sent; only its answer changes the list. */
    private ApiRequest.ServerResponseCallback latestRequest;
    Typeface typeface;
    AppSettings settings;
    /**
     * Shared with the adapter, which is built on this same list; it is always cleared in place so
     * the adapter keeps seeing it.
     */
    List<Ticket> tickets;
    LinearLayoutManager layoutManager;
    private int totalCount;
    /**
     * Next page to ask for; refresh and a swipe reset it to 1, and each parsed answer adds one, so
     * after two answers it is 3.
     */
    public int page = 1;
    String categoryName;
    private FloatingActionMenu fabMenu;
    RtlHelper rtlHelper;

    //views
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    private Snackbar snackbar;
    TextView emptyText, filterText, categoryText;
    ProgressView progressView;
    /**
     * May be null on a recreated fragment until Act_Main sets it; onActivityResult calls it
     * directly.
     */
    public Act_Main.RefreshListener callback;

    @SuppressLint("ValidFragment")
    public TicketsFragment(Act_Main.RefreshListener listener) {
        tickets = new ArrayList<>();
        callback = listener;
    }

    /** For the system, which recreates the fragment; Act_Main hands it the callback. */
    public TicketsFragment() {
        // Chained so the ticket list is created on this path too.
        this(null);
    }

    private void initViews() {
        //getsetting
        String _json_setting = prefs.getString("pref_setting", "");
        settings = new AppSettings(_json_setting);
        typeface = AppPreferences.getTypeface(context);


        fabMenu = rootView.findViewById(R.id.frg_tickets_fab_menu);
        recyclerView = rootView.findViewById(R.id.frg_tickets_lstview);
        // The remaining calls are view caching and spacing only; they don't change which tickets
        // are shown.
        recyclerView.addItemDecoration(new SpacingItemDecoration(4, 4, 2, 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        filterText = rootView.findViewById(R.id.frg_tickets_txt_filter);
        filterText.setTypeface(typeface);
        categoryText = rootView.findViewById(R.id.frg_tickets_txt_cat);
        categoryText.setTypeface(typeface);

        emptyText = rootView.findViewById(R.id.frg_tickets_txtalarm);
        emptyText.setTypeface(typeface);
        translator.applyTo(emptyText);


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_tickets_sw);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        progressView = rootView.findViewById(R.id.frg_tickets_pview);
        progressView.start();

        // The empty-list message follows the app's text direction, not the text's own.
        if (new RtlHelper(context).isRtl()) {
            emptyText.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            emptyText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        if (settings.getBoolean(AppSettings.SHOW_STATE_FILTER, false)) {
            filterText.setVisibility(View.VISIBLE);
        } else {
            filterText.setVisibility(View.GONE);
        }
        // check filter has item or not
        StateRepository repo = new StateRepository(context);
        repo.open();
        List<State> tempState = repo.select("");
        repo.close();
        // Checked after the setting so that an empty state table hides the label even when the
        // setting turns it on.
        if (tempState.size() == 0) {
            filterText.setVisibility(View.GONE);
        }

        // The category label depends only on its setting, with no check for stored categories.
        if (settings.getBoolean(AppSettings.SHOW_CATEGORY_FILTER, false)) {
            categoryText.setVisibility(View.VISIBLE);
        } else {
            categoryText.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared in place so the adapter's list is emptied too; notifyDataSetChanged then
                // redraws it empty before the new request.
                tickets.removeAll(tickets);
                // Cleared and checked again at once, so a pull always sends page 1 even while
                // another request is pending; that earlier answer is then dropped because
                // latestRequest no longer matches it.
                loading = false;
                page = 1;
                adapter.notifyDataSetChanged();
                if (!loading) {
                    loading = true;
                    loadTickets(true);
                }

            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down slides the menu off the bottom by its height plus 50 pixels;
                // scrolling up, or no vertical movement, brings it back.
                if (dy > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        fabMenu.animate()
                                .translationY(fabMenu.getHeight() + 50)
                                .setInterpolator(new AccelerateInterpolator(2));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        fabMenu.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2));
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Called on every scroll-state change, so the count is read fresh from the adapter
                // each time.
                totalCount = adapter.getItemCount();
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // a full last page means more tickets may follow
                if (!recyclerView.canScrollVertically(1)
                        && pageSize - lastPageSize == 0) {
                    Log.i("Place", "Last");
                    // Shows the spinner when the list can't scroll further and the last page was
                    // full; only an answer to a request turns it off again.
                    swipeRefresh.setRefreshing(true);
                }
                // Example: with 30 tickets shown, positions run 0 to 29; once position 14 is fully
                // visible, 14 + 15 = 29 reaches 29 and page 2 is asked for. If the last answer
                // held 12, lastPageSize is 12 and no more pages are asked for. With no fully
                // visible item the position is -1, so a list of 15 or fewer tickets qualifies at
                // once.
                if (lastVisibleItem + 15 >= totalCount - 1 && pageSize - lastPageSize == 0 && !loading) {
                    Log.i("Place", "Req");
                    loading = true;
                    loadTickets(false);
                }

            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions index tickets directly because the adapter shows that same list.
                startActivity(new Intent(context, Act_ShowTickets.class)
                        .putExtra("ext_json_tickets", tickets.get(position).toJson()));
            }
        }));
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Answered in onActivityResult under request code 100; the category screen below
                // uses 101.
                startActivityForResult(new Intent(context, Act_Select_State.class), 100);
            }
        });
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivityForResult(new Intent(context, Act_Filter_Cat.class), 101);
            }
        });


    }

    private void setupFabMenu() {
        fabMenu.setVisibility(View.VISIBLE);
        // Buttons are removed first because refresh calls this again, and each call adds its
        // buttons anew.
        fabMenu.removeAllMenuButtons();
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The menu's gravity is mirrored between right-to-left and left-to-right layouts.
        if (rtlHelper.isRtl()) {
            labelParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            fabMenu.setLayoutParams(labelParams);
            fabMenu.setLabelPosition(0);
            fabMenu.setOpenDirection(0);
        } else {
            labelParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            fabMenu.setLayoutParams(labelParams);
            fabMenu.setLabelPosition(1);
            fabMenu.setOpenDirection(0);
        }


        FloatingActionButton fabBlog = new FloatingActionButton(context);
        DrawableBuilder builder = DrawableBuilder.create(context);
        // Colours are stored as hex without a leading "#"; Color.parseColor throws
        // IllegalArgumentException on a value it can't parse.
        builder.setColor("#" + settings.getValue(AppSettings.BUTTON_TEXT_COLOR));
        builder.setIcon(R.drawable.ic_book_opened_filled_reading_tool);
        builder.apply();
        fabBlog.setImageDrawable(builder.getDrawable());


        fabBlog.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabBlog.setColorPressed(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabBlog.setColorNormal(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabBlog.setLabelText(context.getResources().getString(R.string.blog));
        fabBlog.setShowShadow(true);
        fabMenu.setButtonSpacing(5);
        fabBlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                CategoryDb _cat_Rep = new CategoryDb(context);
                _cat_Rep.open();
                // Looked up again at click time, so the blog screen uses the category selected
                // then, not when the menu was built; nothing opens if no row matches.
                List<Category> _list = _cat_Rep.select("id_cat = " + prefs.getString("pref_category_selected", "-2"));
                _cat_Rep.close();
                if (_list.size() > 0) {
                    Intent intent = new Intent(context, ActFilter.class);
                    intent.putExtra("cat_id", _list.get(0).getBlogCategoryId());
                    startActivity(intent);
                }

            }
        });


        FloatingActionButton fabFilter = new FloatingActionButton(context);
        DrawableBuilder builderb = DrawableBuilder.create(context);
        builderb.setColor("#" + settings.getValue(AppSettings.BUTTON_TEXT_COLOR));
        builderb.setIcon(R.drawable.ic_filter_tool_black_shape);
        builderb.apply();
        fabFilter.setImageDrawable(builderb.getDrawable());

        fabFilter.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabFilter.setColorPressed(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabFilter.setColorNormal(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabFilter.setLabelText(context.getResources().getString(R.string.filter));
        fabFilter.setShowShadow(true);
        fabMenu.setButtonSpacing(5);
        fabFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answered in onActivityResult under request code 9, which forwards the chosen
                // meta filter.
                startActivityForResult(new Intent(context, Act_Select_Filter.class)
                        .putExtra("ext_catid", prefs.getString("pref_category_selected", "-2")), 9);
                fabMenu.close(true);
            }
        });


        CategoryDb _cat_Rep = new CategoryDb(context);
        _cat_Rep.open();
        List<Category> _list = _cat_Rep.select("id_cat = " + prefs.getString("pref_category_selected", "-2"));
        _cat_Rep.close();
        // Stays empty when the selected category has no row, which leaves out every blog option
        // below.
        String _tag = "";
        if (_list.size() > 0) {
            _tag = _list.get(0).getBlogCategoryId();
        }
        fabMenu.setMenuButtonColorNormal(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)));
        fabMenu.setMenuButtonColorPressed(Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR)) + 1000);
        // Four cases: a blog category together with the category filter enabled and a specific
        // category selected gives a menu with both buttons; only a blog category makes the main
        // button open the blog; only the filter makes it open the filter screen; neither hides the
        // menu.
        if (!_tag.equals("") && settings.getBoolean(AppSettings.SHOW_CATEGORY_FILTER, false)
                && !prefs.getString("pref_category_selected", "-2")
                .equals("-1")
        ) {
            fabMenu.addMenuButton(fabBlog);
            fabMenu.addMenuButton(fabFilter);
            // Clears any direct action an earlier call may have set, so the main button is left
            // without one.
            fabMenu.setOnMenuButtonClickListener(null);
            ImageView icon = fabMenu.getMenuIconView();
            DrawableBuilder builderx = DrawableBuilder.create(context);
            builderx.setColor("#" + settings.getValue(AppSettings.BUTTON_TEXT_COLOR));
            // Recolours whatever icon the menu button already shows, using the settings' text
            // colour.
            builderx.setIcon(fabMenu.getMenuIconView().getDrawable());
            builderx.apply();
            icon.setImageDrawable(builderx.getDrawable());
        } else if (!_tag.equals("")) {
            ImageView icon = fabMenu.getMenuIconView();
            DrawableBuilder builderx = DrawableBuilder.create(context);
            builderx.setColor("#" + settings.getValue(AppSettings.BUTTON_TEXT_COLOR));
            builderx.setIcon(R.drawable.ic_book_opened_filled_reading_tool);
            builderx.apply();
            icon.setImageDrawable(builderx.getDrawable());

            fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CategoryDb _cat_Rep = new CategoryDb(context);
                    _cat_Rep.open();
                    List<Category> _list = _cat_Rep.select("id_cat = " + prefs.getString("pref_category_selected", "-2"));
                    _cat_Rep.close();
                    if (_list.size() > 0) {
                        Intent intent = new Intent(context, ActFilter.class);
                        intent.putExtra("cat_id", _list.get(0).getBlogCategoryId());
                        startActivity(intent);

                    }
                }
            });
        } else if (settings.getBoolean(AppSettings.SHOW_CATEGORY_FILTER, false) && !prefs.getString("pref_category_selected", "-2").equals("-1")) {
            ImageView icon = fabMenu.getMenuIconView();
            DrawableBuilder builderx = DrawableBuilder.create(context);
            builderx.setColor("#" + settings.getValue(AppSettings.BUTTON_TEXT_COLOR));
            builderx.setIcon(R.drawable.ic_filter_tool_black_shape);
            builderx.apply();
            icon.setImageDrawable(builderx.getDrawable());

            fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(context, Act_Select_Filter.class)
                            .putExtra("ext_catid", prefs.getString("pref_category_selected", "-2")), 9);
                }
            });
        } else {
            fabMenu.setVisibility(View.GONE);
        }


        fabMenu.setClosedOnTouchOutside(true);
        FabStyler.apply(context, fabMenu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Stores the chosen state under the key that refresh and loadTickets read; the
                // host then decides how to reload.
                prefs.putString("pref_filter_selected", data.getExtras().getString("state"));
                callback.onFilterChanged();


            }
        }
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                callback.onRefresh();
            }
        }
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Parsed and written back out, so text that isn't valid JSON is printed and no
                    // screen is started.
                    JSONObject obj_Meta = new JSONObject(data.getExtras().getString("meta_filter"));
                    startActivity(new Intent(context, Act_FilterTicket.class)
                            .putExtra(Act_FilterTicket.EXTRA_META_FILTER, obj_Meta.toString())
                            .putExtra(Act_FilterTicket.EXTRA_CATEGORY_ID, prefs.getString("pref_category_selected", "-2")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_main_tickets, container, false);
        context = getActivity();
        prefs = new AppPreferences(context);
        // Language number 1 is the default used when none is stored, the same default the other
        // translators here use.
        translator = new Translator(getActivity(), prefs.getInt("pref_language", 1));
        rtlHelper = new RtlHelper(context);
        // Order matters: refresh uses views found in initViews, and setListeners uses the adapter
        // refresh creates.
        initViews();
        refresh();
        setListeners();


        return rootView;
    }

    public void refresh() {
        setupFabMenu();
        emptyText.setVisibility(View.GONE);
        String _tmp_filter = prefs.getString("pref_filter_selected", "-1");
        // An empty stored state means no filter, and "-1" that none was chosen yet; both are
        // shown with the all-states label.
        if (_tmp_filter.equals("") || _tmp_filter.equals("-1")) {
            _tmp_filter = context.getResources().getString(R.string.all_state);
        }
        // Built as "title:state", with both parts passed through the translator.
        filterText.setText(String.format("%s%s%s", translator.translate(settings.getString(AppSettings.STATE_FILTER_TITLE, "")),
                ":", translator.translate(_tmp_filter)));
        categoryName = prefs.getString("pref_category_selected", "");
        // "-1" shows the all-states label; any other value is looked up as a category id and
        // replaced by its name, and an id with no row is shown as it is.
        if (categoryName.equals("-1")) {
            categoryName = translator.translate(getResources().getString(R.string.all_state));
        } else {
            CategoryDb _catRep = new CategoryDb(context);
            _catRep.open();
            List<Category> _list = _catRep.select("id_cat = " + categoryName);
            _catRep.close();
            if (_list.size() > 0) {
                categoryName = _list.get(0).getName();
            }
        }

        categoryText.setText(String.format("%s%s%s", translator.translate(getResources().getString(R.string.category)),
                ":", categoryName));


        // Resets list, page and flag before a new adapter is attached, so scrolling cannot ask for
        // a later page before page 1 answers.
        tickets.removeAll(tickets);
        page = 1;
        loading = true;
        adapter = new TicketAdapter2(context, R.layout.cell_adp_ticket,
                tickets);
        recyclerView.setAdapter(adapter);
        // An indefinite loading message anchored to the activity's drawer layout, with translated
        // and styled text.
        snackbar = Snackbar
                .make(getActivity().findViewById(R.id.main_drawer_layout), getActivity().getResources().getString(R.string.loading), Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        TextView txt_snack_bar = (TextView) sbView.findViewById(R.id.snackbar_text);
        Translator _tr = new Translator(getActivity(), prefs.getInt("pref_language", 1));
        _tr.applyTo(txt_snack_bar);
        txt_snack_bar.setTypeface(typeface);
        // Text alignment exists from API 17; older systems centre the text with gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            txt_snack_bar.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        } else {
            txt_snack_bar.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        loadTickets(true);

    }


    public static TicketsFragment newInstance(Act_Main.RefreshListener listener) {
        return new TicketsFragment(listener);
    }


    private void loadTickets(boolean refresh) {
        // A first-page load shows the spinner, a follow-on page doesn't; every answer turns it
        // off.
        swipeRefresh.setRefreshing(refresh);
        JSONObject obj_temp = new JSONObject();
        try {
            // The state key comes from the settings, and "-1" is sent when no state was chosen.
            obj_temp.put(settings.getString(AppSettings.STATE_FILTER_KEY, ""), prefs.getString("pref_filter_selected", "-1"));
            // Category is sent only when categoryName isn't the translated all-states label, which
            // refresh sets for the stored value "-1"; then only the state filter is sent.
            if (!categoryName.trim().equals(translator.translate(getResources().getString(R.string.all_state)))) {
                obj_temp.put("category", prefs.getString("pref_category_selected", ""));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends page and pageSize, so page 2 with 30 asks for the second batch of 30.
        ApiRequest request = new ApiRequest(context, ApiUrls.ticketsUrl(), ApiUrls.ticketParams(page, pageSize,
                obj_temp), false);
        request.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onError(Exception ex, int code) {
                // An answer to a request that a pull or refresh has since replaced is dropped.
                if (latestRequest != this) {
                    return;
                }
                // On a network error, page and the list are left as they were, and scrolling may
                // ask again.
                loading = false;
                progressView.stop();
                swipeRefresh.setRefreshing(false);
                android.widget.Toast.makeText(context,
                        new Translator(context, prefs.getInt("pref_language", 1))
                                .translate(context.getResources().getString(R.string.internet_error)) + "\n"
                                + new Translator(context, prefs.getInt("pref_language", 1))
                                .translate(context.getResources().getString(R.string.offline_mode)),
                        android.widget.Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response, int statuseCode) {
                // Same check as in onError: only the most recently sent request may change the
                // list.
                if (latestRequest != this) {
                    return;
                }
                progressView.stop();
                swipeRefresh.setRefreshing(false);


                try {
                    List<Ticket> temp = TicketParser.parseTickets(response);
                    // Example: an answer of 30 keeps lastPageSize equal to pageSize and further
                    // paging allowed; an answer of 12 stops it.
                    lastPageSize = temp.size();
                    // Appended, not replaced, so pages accumulate until a refresh or pull clears
                    // the list.
                    tickets.addAll(temp);
                    loading = false;
                    page++;
                    adapter.notifyDataSetChanged();
                    // The empty message appears only when the whole list is empty, not when a
                    // later page comes back empty.
                    if (tickets.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure clears the flag but leaves page unchanged, so the next
                    // scroll asks for the same page again.
                    loading = false;
                    android.widget.Toast.makeText(context,
                            new Translator(context, prefs.getInt("pref_language", 1))
                                    .translate(context.getResources().getString(R.string.internet_error)) + "\n"
                                    + new Translator(context, prefs.getInt("pref_language", 1))
                                    .translate(context.getResources().getString(R.string.ErrorServer)),
                            android.widget.Toast.LENGTH_SHORT).show();
                }

            }

            // The dialog-carrying variants are empty, so this request gets nothing from them.
            @Override
            public void onSuccess(String response, int statuseCode, CustomDialog csDialog) {

            }

            @Override
            public void onError(Exception ex, int code, CustomDialog _dialog) {

            }
        };
        // Recorded before execute so the check in both callbacks already matches, however soon the
        // answer arrives.
        latestRequest = request.callback;
        request.execute();

    }

}
