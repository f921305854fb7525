package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for Play services' GeoDataApi, Google's place service, over a small local list of
 * places: a prediction is a place whose name or address holds the typed text (any case) and that
 * lies in the bounds. Calls on a client that is not connected fail, as the real ones do.
 */
public class GeoDataApi {

    private static final List<Place> PLACES = Arrays.asList(
            new Place("p1", "Stockholm Central Station", "Centralplan 15, Stockholm", new LatLng(59.3303, 18.0586)),
            new Place("p2", "Stockholm City Hall", "Hantverkargatan 1, Stockholm", new LatLng(59.3275, 18.0543)),
            new Place("p3", "Gothenburg Central Station", "Drottningtorget 5, Gothenburg", new LatLng(57.7089, 11.9733)),
            new Place("p4", "Malmö Central Station", "Centralplan 10, Malmö", new LatLng(55.6092, 13.0001)),
            new Place("p5", "Uppsala Cathedral", "Domkyrkoplan, Uppsala", new LatLng(59.8581, 17.6339)),
            new Place("p6", "Oslo Central Station", "Jernbanetorget 1, Oslo", new LatLng(59.9111, 10.7528)),
            new Place("p7", "Copenhagen Central Station", "Bernstorffsgade 16, Copenhagen", new LatLng(55.6726, 12.5646)),
            new Place("p8", "London King's Cross", "Euston Road, London", new LatLng(51.5308, -0.1238)));

    GeoDataApi() {
    }

    /**
     * The filter argument is ignored here, whereas Play services restricts results by it.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> found = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (Place p : PLACES) {
            boolean matches = (p.name + " " + p.address).toLowerCase(Locale.ROOT).contains(q);
            // Places outside the bounds are dropped here, whereas Play services only biases
            // results towards the bounds.
            if (matches && (bounds == null || bounds.contains(p.latLng))) {
                found.add(new AutocompletePrediction(p));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(status(client), found));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (Place p : PLACES) {
            if (Arrays.asList(placeIds).contains(p.id)) {
                found.add(p);
            }
        }
        return new PendingResult<>(new PlaceBuffer(status(client), found));
    }

    private static Status status(GoogleApiClient client) {
        return client.isConnected() ? Status.SUCCESS : Status.FAILURE;
    }
}
