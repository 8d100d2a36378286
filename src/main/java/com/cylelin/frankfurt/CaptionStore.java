package com.cylelin.frankfurt;

import android.content.Context;
import android.text.Html;

import java.util.HashMap;
import java.util.Map;

/** The app's one store of caption display text, made once per caption from its HTML markup. */
public class CaptionStore {
    private static CaptionStore instance;
    private final Map<String, CharSequence> captions = new HashMap<String, CharSequence>();

    public static synchronized CaptionStore getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionStore();
        }
        return instance;
    }

    public CharSequence getCaption(String caption) {
        CharSequence text = captions.get(caption);
        if (text == null) {
            text = Html.fromHtml(caption);
            captions.put(caption, text);
        }
        return text;
    }
}
