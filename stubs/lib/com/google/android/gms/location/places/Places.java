package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/** Stands in for Play services' Places: the entry to the place data service. */
public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
