/*
 * Reads JSON into raw maps and writes objects as pretty-printed JSON through one shared Gson; both
 * stream methods close the stream they are given.
 */
package dorriria.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class JSONUtil {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Map readMap(String json) {
        // Gson gives nested objects as maps and every JSON number as a Double.
        return GSON.fromJson(json, Map.class);
    }

    public static Map readMap(Reader reader) {
        try (Reader r = reader) {
            return GSON.fromJson(r, Map.class);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    public static void writeObject(Writer writer, Object o) throws IOException {
        try (Writer w = writer) {
            GSON.toJson(o, w);
        } catch (JsonIOException e) {
            // Unwraps Gson's wrapper so callers see the underlying IOException.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        }
    }
}
