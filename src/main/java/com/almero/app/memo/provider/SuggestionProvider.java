package com.almero.app.memo.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries of MemoList for its SearchView suggestions.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.almero.app.notepad.SuggestionProvider";

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
	}
}
