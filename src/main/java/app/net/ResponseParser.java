package app.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Defines a parser which parses a JsonObject and transforms it into a {@link CachedResponse}.
*
*/
public interface ResponseParser {
    /**
    * Parses the given jsonObject.
    *
    */
	CachedResponse parse(io.fabric.sdk.android.services.common.k_2 header, JSONObject jsonObject) throws JSONException;
}
