package com.mivanix.tickets.Act;

import android.content.Intent;
import android.os.Bundle;

import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.LanguageAdapter;
import com.mr2app.multilan.Translator;

/**
 * The server's languages. A tap stores the language's place in the list (from 1) in "pref_language" and opens the main
 * screen afresh, so every screen shows its texts in that language.
 */
public class Act_Lang extends Act_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.lay_pfile_lan));
        recyclerView.setAdapter(new LanguageAdapter(context, R.layout.cell_adp_lan, Translator.getLanguages(context)));
    }

    @Override
    protected void onItemClick(int position) {
        prefs.putInt("pref_language", position + 1);
        startActivity(new Intent(context, Act_Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
