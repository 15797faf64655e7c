/*
 * Converts between JSON text and objects with one shared Jackson mapper, printing errors instead
 * of throwing them.
 */
package app.storage;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils implements Serializable {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Builds a List-of-cls type so elements become cls rather than maps; any exception, including
     * from malformed text, yields an empty list.
     */
    public static <T> List<T> fromJsonList(String value, Class<T> cls) {
        JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, cls);
        try {
            return mapper.readValue(value, type);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns null when serialization throws, so callers must handle a null result.
     */
    public static String toJson(Object item) {
        String result = null;
        try {
            result = mapper.writeValueAsString(item);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
