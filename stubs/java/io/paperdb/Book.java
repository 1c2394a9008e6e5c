// Stand-in for the Paper library (which no registry serves), written for this app's calls.
package io.paperdb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One book: each key is a JSON file holding the value with its class name, and each element of a
 * collection or map with its own, so a value reads back as the class it was written as (an
 * ArrayList of models reads back as an ArrayList of those models). Objects go through Gson; a joda
 * DateTime keeps its instant and zone.
 */
public class Book {
    private static final Object LOCK = new Object();
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (value, type, context) -> {
                JsonObject json = new JsonObject();
                json.addProperty("millis", value.getMillis());
                json.addProperty("zone", value.getZone().getID());
                return json;
            })
            .registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, context) ->
                    new DateTime(json.getAsJsonObject().get("millis").getAsLong(),
                            DateTimeZone.forID(json.getAsJsonObject().get("zone").getAsString())))
            .serializeSpecialFloatingPointValues()
            .create();

    private final File dir;

    Book(File dir) {
        this.dir = dir;
    }

    /** Stores value (null included) under key, replacing what was there. */
    public <T> Book write(String key, T value) {
        // A null value is encoded and stored here and reads back as null, where Paper refuses to
        // write null root values with a PaperDbException.
        String json = encode(value).toString();
        synchronized (LOCK) {
            File file = file(key);
            File temporary = new File(dir, file.getName() + ".tmp");
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("can't make " + dir);
                }
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                    writer.write(json);
                }
                if (!temporary.renameTo(file)) {
                    throw new IOException("can't replace " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Paper can't write " + key, e);
            }
        }
        return this;
    }

    /** The value stored under key, or null if there is none. */
    public <T> T read(String key) {
        return read(key, null);
    }

    /** The value stored under key, or defaultValue if there is none. */
    @SuppressWarnings("unchecked")
    public <T> T read(String key, T defaultValue) {
        synchronized (LOCK) {
            File file = file(key);
            if (!file.isFile()) {
                return defaultValue;
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                return (T) decode(JsonParser.parseReader(reader));
            } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                // Any failure to read or rebuild the value surfaces here as IllegalStateException;
                // Paper reports read failures as PaperDbException.
                throw new IllegalStateException("Paper can't read " + key, e);
            }
        }
    }

    public Book delete(String key) {
        synchronized (LOCK) {
            file(key).delete();
        }
        return this;
    }

    /** Removes the book with all its keys. */
    public void destroy() {
        synchronized (LOCK) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    private File file(String key) {
        try {
            // Keys are stored as URL-encoded .json files holding JSON, where Paper writes each key
            // as a Kryo-serialized .pt file.
            return new File(dir, URLEncoder.encode(key, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonElement encode(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("class", value.getClass().getName());
        if (value instanceof Collection) {
            JsonArray items = new JsonArray();
            for (Object item : (Collection<?>) value) {
                items.add(encode(item));
            }
            json.add("items", items);
        } else if (value instanceof Map) {
            JsonArray entries = new JsonArray();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                JsonArray pair = new JsonArray();
                pair.add(encode(entry.getKey()));
                pair.add(encode(entry.getValue()));
                entries.add(pair);
            }
            json.add("entries", entries);
        } else {
            json.add("value", GSON.toJsonTree(value));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object decode(JsonElement element) throws ReflectiveOperationException {
        if (element.isJsonNull()) {
            return null;
        }
        JsonObject json = element.getAsJsonObject();
        Class<?> type = Class.forName(json.get("class").getAsString(), false, Book.class.getClassLoader());
        if (json.has("items")) {
            Collection<Object> collection = (Collection<Object>) newInstance(type,
                    Set.class.isAssignableFrom(type) ? LinkedHashSet.class : ArrayList.class);
            for (JsonElement item : json.getAsJsonArray("items")) {
                collection.add(decode(item));
            }
            return collection;
        }
        if (json.has("entries")) {
            Map<Object, Object> map = (Map<Object, Object>) newInstance(type, LinkedHashMap.class);
            for (JsonElement entry : json.getAsJsonArray("entries")) {
                JsonArray pair = entry.getAsJsonArray();
                map.put(decode(pair.get(0)), decode(pair.get(1)));
            }
            return map;
        }
        return GSON.fromJson(json.get("value"), type);
    }

    /** A new empty instance of the written class, or of the fallback if that class has no public no-argument constructor. */
    private static Object newInstance(Class<?> type, Class<?> fallback) throws ReflectiveOperationException {
        try {
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return fallback.getConstructor().newInstance();
        }
    }
}
