/*
 * Creates a Gson per call that maps snake_case keys onto camelCase fields, for example
 * tracking_url onto trackingUrl. Empty input gives null.
 */
package json;

import com.apk.app13.model.ConfigResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

public final class JsonParser {
    public ConfigResponse parse(String json) {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(json, ConfigResponse.class);
    }
}
