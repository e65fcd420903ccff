/*
 * Shows one level of a category tree from the local CategoryDb and lets the user walk down it.
 * onCreateView reads settings and the language, then initViews picks a list or two-column grid,
 * loadCategories fills the list with the children of parentId and sets the header text, and
 * setListeners handles taps. A tap on a category that has children swaps the shown list for those
 * children and reports the id to the Act_Main listener. A tap on a category without children opens
 * Act_FilterTicket for it. The categories list is shared by the click handler and whichever
 * adapter matches the layout.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Act.Act_FilterTicket;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.CategoryAdapter;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.db.CategoryDb;
import com.mr2app.multilan.Translator;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class CategoryFragment extends Fragment {

    Context context;
    View rootView;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    Typeface textTypeface, iconTypeface;
    List<Category> categories = new ArrayList<>();
    AppPreferences prefs;
    AppSettings settings;
    Boolean isGridLayout = false;
    /**
     * Told the id of each tapped category that has children; null when the no-argument constructor
     * is used.
     */
    public Act_Main.CategorySelectListener listener;
    /**
     * Id whose children are shown first; the no-argument constructor sets it to "0".
     */
    String parentId;
    TextView menuText, menuIconText;
    CategoryAdapter categoryAdapter;
    CategoryAdapter gridCategoryAdapter;
    Translator translator;
    String selectedParentId;


    public CategoryFragment(Act_Main.CategorySelectListener listener, String parentId) {
        this.listener = listener;
        this.parentId = parentId;
    }

    /** For the system, which recreates the fragment at the top level; Act_Main hands it the listener. */
    public CategoryFragment() {
        this(null, "0");
    }

    private void initViews() {

        textTypeface = AppPreferences.getTypeface(context);
        iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font/fontawesome-webfont.ttf");
        menuText = (TextView) rootView.findViewById(R.id.frg_cats_txt_menu);
        menuText.setTypeface(textTypeface);
        menuIconText = (TextView) rootView.findViewById(R.id.frg_cats_img_menu);
        menuIconText.setTypeface(iconTypeface);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.frg_cat_lstview_cat);
        recyclerView.setNestedScrollingEnabled(false);
        // Layout style from settings: "1" = list, "2" = grid
        if (settings.getString(AppSettings.CATEGORY_LAYOUT, "1").equals("1")) {
            isGridLayout = false;
        } else if (settings.getString(AppSettings.CATEGORY_LAYOUT, "1").equals("2")) {
            isGridLayout = true;
        }
        if (isGridLayout) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerView.setLayoutManager(layoutManager);
        }
        else
        {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    private void setListeners() {
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context,
                new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {

                        selectedParentId = String.valueOf(categories.get(position).getId());

                        CategoryDb categoryDb = new CategoryDb(context);
                        categoryDb.open();
                        // Children of the tapped row are looked up before anything changes, and
                        // their count decides between opening the filter screen and going one
                        // level down.
                        List<Category> childs = categoryDb.select("parent = " + categories.get(position).getId());
                        categoryDb.close();

                        if (childs.size() == 0) {
                            Intent intent = new Intent(getActivity(), Act_FilterTicket.class);
                            intent.putExtra(Act_FilterTicket.EXTRA_CATEGORY_ID, String.valueOf(categories.get(position).getId()));
                            startActivity(intent);
                        } else {
                            // Name and id are read from the tapped row before the list is cleared
                            // below, since after the swap that position holds a child.
                            menuText.setText(translator.translate(categories.get(position).getName()));
                            listener.onCategorySelected(categories.get(position).getId());


                            // The list is emptied and refilled rather than reassigned because the
                            // adapter from loadCategories was given this same list object. Only
                            // the adapter for the current layout was created, so only that one is
                            // notified.
                            categories.removeAll(categories);
                            categories.addAll(childs);
                            if (isGridLayout) {
                                gridCategoryAdapter.notifyDataSetChanged();
                            } else {
                                categoryAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }));
    }

    public void loadCategories(String category) {


        // Both queries run on one open connection: the children of the given id, and the row for
        // the id itself, which titles the header.
        CategoryDb categoryDb = new CategoryDb(context);
        categoryDb.open();
        categories = categoryDb.select("parent = " + category);
        List<Category> currentCategory = categoryDb.select("id_cat = " + category);
        categoryDb.close();
        // A new adapter is built on each call over the freshly selected list, using the grid or
        // list cell layout. That list is the one the click handler later clears and refills.
        if (isGridLayout) {
            gridCategoryAdapter = new CategoryAdapter(context, R.layout.cell_adp_cats_t2, categories);
            recyclerView.setAdapter(gridCategoryAdapter);
        } else {
            categoryAdapter = new CategoryAdapter(context, R.layout.cell_adp_cats, categories);
            recyclerView.setAdapter(categoryAdapter);
        }

        // When no row has that id, for example a start id with no row of its own, the header falls
        // back to the default menu string.
        if(currentCategory.size()>0)
            menuText.setText(translator.translate(currentCategory.get(0).getName()));
        else
            menuText.setText(translator.translate(getResources().getString(R.string.frg_cat_txt_menu)));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_main_cats, container, false);
        context = getActivity();
        prefs = new AppPreferences(context);
        settings = new AppSettings(prefs.getString("pref_setting", ""));

        translator= new Translator(context,prefs.getInt("pref_language",1));
        translator.translateView(rootView);


        // Order matters: settings and translator must exist before initViews reads the layout
        // choice, and initViews must set up the recycler view and header before loadCategories
        // fills them.
        initViews();
        loadCategories(parentId);
        setListeners();

        return rootView;
    }
}
