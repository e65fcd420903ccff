/*
 * Stand-in for the maker's multi-language library (com.mr2app.multilan), which no registry serves. Written from
 * this app's calls only: it translates the app's own (Persian) texts into the language the user chose, with the word
 * lists the sync stored from the server in pref "pref_languages".
 */
package com.mr2app.multilan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mr2app.multilan.model.Language;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class Translator {
    public static final String PREF_LANGUAGES = "pref_languages";
    private final Language language;

    /** languageIndex counts the server's languages from 1; any other value leaves texts as they are. */
    public Translator(Context context, int languageIndex) {
        List<Language> languages = getLanguages(context);
        language = languageIndex >= 1 && languageIndex <= languages.size() ? languages.get(languageIndex - 1) : null;
    }

    public static List<Language> getLanguages(Context context) {
        List<Language> languages = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getApplicationContext().getSharedPreferences("tickets", Context.MODE_PRIVATE)
                    .getString(PREF_LANGUAGES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                languages.add(new Language(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languages;
    }

    public String translate(String text) {
        return language == null || text == null ? text : language.getWord(text);
    }

    public void translateViews(View root) {
        translateView(root);
    }

    public void translate(View root) {
        translateView(root);
    }

    public void applyTo(View root) {
        translateView(root);
    }

    /** Translates the text and hint of every TextView under root. */
    public void translateView(View root) {
        if (language == null) {
            return;
        }
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            textView.setText(translate(textView.getText().toString()));
            if (textView.getHint() != null) {
                textView.setHint(translate(textView.getHint().toString()));
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                translateView(group.getChildAt(i));
            }
        }
    }
}
