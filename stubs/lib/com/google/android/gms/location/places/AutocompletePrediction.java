package com.google.android.gms.location.places;

/** Stands in for Play services' AutocompletePrediction: a place that matches the typed text. */
public final class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.id;
    }

    /** The place's name and address, as the real service describes a prediction. */
    public String getDescription() {
        return place.name + ", " + place.address;
    }
}
