package com.google.android.gms.location.places;

/** Stands in for Play services' AutocompleteFilter; the app passes none, so it has no members. */
public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
