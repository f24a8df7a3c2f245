/*
 * Turns a value into a JSON request body with Gson. convert casts its argument to T and passes it
 * to serialize, which writes it through the given TypeAdapter into an in-memory buffer as UTF-8
 * and wraps the bytes with a JSON media type.
 */
package app.network.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements Converter {
    /**
     * Declares UTF-8, which matches the encoding the writer in serialize uses for the bytes.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        return serialize((T) value);
    }

    public RequestBody serialize(T value) throws IOException {
        Buffer buffer = new Buffer();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF8);
        // newJsonWriter applies the Gson instance's own settings to the writer, such as null
        // handling and HTML escaping.
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the OutputStreamWriter, so every encoded byte reaches the buffer before
        // readByteString copies it out; without this, part of the JSON could be missing.
        jsonWriter.close();
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
