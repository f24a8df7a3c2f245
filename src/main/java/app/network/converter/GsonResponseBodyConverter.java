/*
 * Reads a JSON response body into a value of type T with Gson. convert wraps the body's character
 * stream in a reader set up by the Gson instance, lets the TypeAdapter parse it, and closes the
 * body whether parsing returns or throws.
 */
package app.network.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import okhttp3.ResponseBody;
import retrofit2.Converter;

import java.io.IOException;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // charStream decodes the bytes with the charset from the body's content type and falls
        // back to UTF-8 when none is given.
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            return adapter.read(jsonReader);
        } finally {
            // Closing in finally releases the response body even when read throws on malformed
            // JSON.
            value.close();
        }
    }
}
