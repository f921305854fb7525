package se.elvavia.android.helpers;

import android.content.Context;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON files bundled in the app's assets.
 */
public class JSONAssetHelper {

    /**
     * A missing or unreadable file is reported as a JSONException, like malformed content.
     */
    public static JSONObject loadJSONFromAsset(Context context, String fileName) throws JSONException {
        try (InputStream in = context.getAssets().open(fileName)) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException("Cannot read asset " + fileName + ": " + e.getMessage());
        }
    }
}
