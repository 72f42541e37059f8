/*
 * Gson adapter factory that handles only Bundle. create returns null for every other type, so Gson
 * keeps looking for another adapter. For Bundle it returns an adapter whose read walks one JSON
 * object key by key and recurses into nested objects. Its write emits a flat object of text
 * values.
 */
package app.settings;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON object into a Bundle: strings, booleans, whole numbers as int (long when too big),
 * other numbers as double and nested objects as Bundles. Arrays and nulls are skipped.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != Bundle.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) throws IOException {
                out.beginObject();
                for (String key : bundle.keySet()) {
                    // Every value is written as its String.valueOf text, so numbers, booleans and
                    // nested Bundles come back from read as strings, and a null value becomes the
                    // text null.
                    out.name(key).value(String.valueOf(bundle.get(key)));
                }
                out.endObject();
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                Bundle bundle = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    JsonToken token = in.peek();
                    if (token == JsonToken.STRING) {
                        bundle.putString(key, in.nextString());
                    } else if (token == JsonToken.BOOLEAN) {
                        bundle.putBoolean(key, in.nextBoolean());
                    } else if (token == JsonToken.NUMBER) {
                        // The number is taken as its raw text so putNumber can choose the
                        // narrowest type instead of going through a double first.
                        putNumber(bundle, key, in.nextString());
                    } else if (token == JsonToken.BEGIN_OBJECT) {
                        // The recursive call consumes the whole nested object, braces included,
                        // before this loop goes on with the next key.
                        bundle.putBundle(key, read(in));
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                return bundle;
            }
        };
    }

    private static void putNumber(Bundle bundle, String key, String number) {
        try {
            long value = Long.parseLong(number);
            // The cast round trip checks the int range: 42 stays an int, 3000000000 becomes a long
            // because (int) gives a different value, and 1.5 or 1e3 fail parseLong and go to
            // putDouble.
            if (value == (int) value) {
                bundle.putInt(key, (int) value);
            } else {
                bundle.putLong(key, value);
            }
        } catch (NumberFormatException e) {
            bundle.putDouble(key, Double.parseDouble(number));
        }
    }
}
