package app.storage;

import b.a.a.c.j;
import b.a.a.c.s;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils implements Serializable {
    private static final s mapper = new s();

    /**
     * Any parse failure returns a new empty list, which callers cannot tell apart from a valid
     * empty array.
     */
    public static <T> List<T> fromJsonList(String value, Class<T> cls) {
        j type = mapper.n().x(List.class, cls);
        try {
            return mapper.o(value, type);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns null when serialization fails.
     */
    public static String toJson(Object item) {
        String result = null;
        try {
            result = mapper.p(item);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
