package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** Stands in for Play services' Place: one of the places the stand-in GeoDataApi knows. */
public final class Place {
    final String id;
    final String name;
    final String address;
    final LatLng latLng;

    Place(String id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }
}
