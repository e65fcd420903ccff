package com.mivanix.tickets.Act;

import android.os.Bundle;

import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.CategoryAdapter;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the category the tickets are filtered by, walking the tree one level at a time as Act_Select_Cat does. The
 * first row of each level, "all", picks the level's parent (at the top, all categories: "-1"); a category with no
 * children picks itself. The pick is stored in "pref_category_selected" and the screen ends with RESULT_OK.
 */
public class Act_Filter_Cat extends Act_Base {

    CategoryAdapter adapter;
    List<Category> categories = new ArrayList<>();
    /** The category whose children are listed; 0 is the top level. */
    int parentId;
    /** The parent of parentId, the level back goes to. */
    int upId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CategoryAdapter(context, R.layout.cell_adp_cats, categories);
        adapter.showPrice = false;
        recyclerView.setAdapter(adapter);
        showLevel(0);
    }

    @Override
    public void onBackPressed() {
        if (parentId == 0) {
            super.onBackPressed();
        } else {
            showLevel(upId);
        }
    }

    @Override
    protected void onItemClick(int position) {
        if (position == 0) {
            choose(parentId == 0 ? "-1" : String.valueOf(parentId));
        } else if (!showLevel(categories.get(position).getId())) {
            choose(String.valueOf(categories.get(position).getId()));
        }
    }

    /** Lists the children of parent after the "all" row; false, with nothing changed, when it has none. */
    private boolean showLevel(int parent) {
        CategoryDb categoryDb = new CategoryDb(context);
        categoryDb.open();
        List<Category> children = categoryDb.select("parent = " + parent);
        List<Category> found = categoryDb.select("id_cat = " + parent);
        categoryDb.close();
        if (children.isEmpty() && parent != 0) {
            return false;
        }
        parentId = parent;
        upId = found.isEmpty() ? 0 : found.get(0).getParentId();
        setTitleText(found.isEmpty() ? getString(R.string.category) : found.get(0).getName());
        categories.clear();
        // Id -1 has no children, so the adapter shows no chevron on the "all" row.
        categories.add(new Category(-1, parent, getString(R.string.all_state), "", ""));
        categories.addAll(children);
        adapter.notifyDataSetChanged();
        return true;
    }

    private void choose(String categoryId) {
        prefs.putString("pref_category_selected", categoryId);
        setResult(RESULT_OK);
        finish();
    }
}
