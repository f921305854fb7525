package se.elvavia.android.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Suggests places for the typed text from the Places service, within the bounds and the filter
 * given, for an AutoCompleteTextView. An item shows the prediction's description; its place id
 * fetches the place's details. Nothing is suggested while the client is not connected.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> {

    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();

    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;

    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's own thread, so the service can be waited for.
                FilterResults results = new FilterResults();
                List<PlaceAutocomplete> found = constraint == null
                        ? new ArrayList<PlaceAutocomplete>() : getAutocomplete(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setNotifyOnChange(false);
                clear();
                addAll((List<PlaceAutocomplete>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private List<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        List<PlaceAutocomplete> found = new ArrayList<>();
        if (!mGoogleApiClient.isConnected()) {
            return found;
        }
        AutocompletePredictionBuffer predictions = Places.GeoDataApi.getAutocompletePredictions(
                mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter).await(60, TimeUnit.SECONDS);
        if (predictions.getStatus().isSuccess()) {
            for (AutocompletePrediction prediction : predictions) {
                found.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
            }
        } else {
            Log.e(TAG, "place predictions failed for " + constraint);
        }
        // The buffer holds the service's rows until it is released.
        predictions.release();
        return found;
    }

    /** One suggestion: the place's id and its description, which the text field shows. */
    public static class PlaceAutocomplete {
        public final CharSequence placeId;
        public final CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
