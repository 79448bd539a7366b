package com.etsy.alittle.android.listener;

/**
 * Listener called when no suggestion is found
 */
public abstract class OnNoSuggestionListener {
    /**
     * Variant with no search term.
     */
    public abstract void onNoSuggestion();
    /**
     * Variant that receives the term that found nothing.
     */
    public abstract void onNoSuggestion(String term);
}
