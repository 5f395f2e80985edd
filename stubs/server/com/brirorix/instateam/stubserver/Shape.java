// Stand-in for the app's backend server (part of StubServer): fits stored records to the response models.
package com.brirorix.instateam.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend server (part of StubServer): fits stored records to the response
 * classes the app parses with Gson. Each value is converted to its field's type (numbers, booleans,
 * lists, maps, nested models; names from @SerializedName) and one that can't be is left out, so
 * an answer always parses. A response class is read by reflection from the app's model package.
 */
final class Shape {
    private Shape() {}

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    static Class<?> model(String simpleName) {
        try {
            return Class.forName("com.brirorix.instateam.model." + simpleName, false, Shape.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    static Type listOf(String simpleName) {
        Class<?> c = model(simpleName);
        return c == null ? null : new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return new Type[] {c};
            }

            public Type getRawType() {
                return List.class;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }

    static Class<?> raw(Type t) {
        if (t instanceof Class<?> c) return c;
        if (t instanceof ParameterizedType p) return raw(p.getRawType());
        if (t instanceof GenericArrayType g) return java.lang.reflect.Array.newInstance(raw(g.getGenericComponentType()), 0).getClass();
        if (t instanceof WildcardType w) return raw(w.getUpperBounds()[0]);
        return Object.class;
    }

    static Type typeArgument(Type t, int i) {
        if (t instanceof ParameterizedType p && p.getActualTypeArguments().length > i) return p.getActualTypeArguments()[i];
        if (t instanceof Class<?> c && c.isArray()) return c.getComponentType();
        if (t instanceof GenericArrayType g) return g.getGenericComponentType();
        return Object.class;
    }

    static boolean isList(Class<?> c) {
        return Collection.class.isAssignableFrom(c) || c.isArray();
    }

    static boolean isModel(Class<?> c) {
        return !c.isPrimitive() && !c.isArray() && !c.isEnum() && !c.getName().startsWith("java.")
            && !c.getName().startsWith("com.google.gson.");
    }

    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> x = k; x != null && x != Object.class; x = x.getSuperclass()) {
                try {
                    for (Field f : x.getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) out.add(f);
                    }
                } catch (Throwable e) {
                    System.err.println("[stub-server] fields of " + x.getName() + " not readable: " + e);
                }
            }
            return out;
        });
    }

    static String name(Field f) {
        SerializedName s = f.getAnnotation(SerializedName.class);
        return s != null ? s.value() : f.getName();
    }

    /** The list field that holds records of a kind: the one named after it, else the first of models. */
    static Field listField(Class<?> responseClass, String kind) {
        String kindName = kind.substring(kind.lastIndexOf('/') + 1).toLowerCase();
        Field first = null, firstModel = null;
        for (Field f : fields(responseClass)) {
            if (!isList(f.getType())) continue;
            if (!kindName.isEmpty() && name(f).toLowerCase().startsWith(kindName)) return f;
            if (first == null) first = f;
            if (firstModel == null && isModel(raw(typeArgument(f.getGenericType(), 0)))) firstModel = f;
        }
        return firstModel != null ? firstModel : first;
    }

    static boolean named(Field f, String kind) {
        String kindName = kind.substring(kind.lastIndexOf('/') + 1).toLowerCase();
        return !kindName.isEmpty() && (name(f).equalsIgnoreCase(kindName) || name(f).equalsIgnoreCase(kindName + "s"));
    }

    /** The object field that holds one record: the one named after the kind, else the only model field. */
    static Field objectField(Class<?> responseClass, String kind) {
        Field only = null;
        int n = 0;
        for (Field f : fields(responseClass)) {
            if (!isModel(f.getType()) || name(f).equals("error")) continue;
            if (named(f, kind)) return f;
            only = f;
            n++;
        }
        return n == 1 ? only : null;
    }

    /**
     * A success answer of class responseClass: a list goes in the kind's list field; a record goes in its
     * object field unless it already has the response's own field names, then field by field.
     * Lists and maps left unset answer empty.
     */
    static JsonObject answer(Class<?> responseClass, String kind, JsonElement data) {
        JsonObject out = StubServer.ok();
        if (responseClass == null) {
            if (data.isJsonObject()) StubServer.merge(out, data.getAsJsonObject());
            return out;
        }
        if (data.isJsonArray()) {
            Field f = listField(responseClass, kind);
            if (f != null) add(out, f, data);
        } else if (data.isJsonObject()) {
            JsonObject o = data.getAsJsonObject();
            Field recordField = objectField(responseClass, kind);
            boolean own = false; // data already carries fields of the response itself
            for (Field f : fields(responseClass)) own |= f != recordField && !name(f).equals("status") && o.has(name(f));
            if (recordField != null && !o.has(name(recordField)) && (!own || named(recordField, kind))) {
                add(out, recordField, o);
            } else {
                for (Field f : fields(responseClass)) if (o.has(name(f)) && !name(f).equals("status")) add(out, f, o.get(name(f)));
            }
        }
        for (Field f : fields(responseClass)) {
            if (out.has(name(f))) continue;
            if (isList(f.getType())) out.add(name(f), new JsonArray());
            else if (Map.class.isAssignableFrom(f.getType())) out.add(name(f), new JsonObject());
        }
        out.addProperty("status", 200);
        return out;
    }

    private static void add(JsonObject out, Field f, JsonElement v) {
        JsonElement s = shape(v, f.getGenericType());
        if (s != null) out.add(name(f), s);
    }

    /** v converted to type t, or null where it can't be. */
    static JsonElement shape(JsonElement v, Type t) {
        if (v == null || v.isJsonNull()) return null;
        if (t == null) return v;
        Class<?> c = raw(t);
        if (c == Object.class || JsonElement.class.isAssignableFrom(c)) return v;
        if (c == String.class || c == CharSequence.class) {
            return new JsonPrimitive(v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        if (c == boolean.class || c == Boolean.class) {
            if (!v.isJsonPrimitive()) return null;
            String s = v.getAsString().trim();
            return s.equalsIgnoreCase("true") || s.equals("1") ? new JsonPrimitive(true)
                : s.equalsIgnoreCase("false") || s.equals("0") ? new JsonPrimitive(false) : null;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!v.isJsonPrimitive() || c == char.class) return null;
            try {
                BigDecimal d = new BigDecimal(v.getAsString().trim());
                boolean whole = c == int.class || c == Integer.class || c == long.class || c == Long.class
                    || c == short.class || c == Short.class || c == byte.class || c == Byte.class;
                return whole ? new JsonPrimitive(d.longValue()) : new JsonPrimitive(d.doubleValue());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (c.isEnum()) return v.isJsonPrimitive() ? v : null;
        if (isList(c)) {
            Type e = typeArgument(t, 0);
            JsonArray in;
            if (v.isJsonArray()) {
                in = v.getAsJsonArray();
            } else {
                in = new JsonArray();
                String s = v.isJsonPrimitive() ? v.getAsString().trim() : "";
                if (s.startsWith("[")) {
                    return shape(parse(s), t);
                } else if (v.isJsonPrimitive() && raw(e) == String.class) {
                    for (String x : s.split(",")) if (!x.trim().isEmpty()) in.add(x.trim());
                } else if (!s.isEmpty() || v.isJsonObject()) {
                    in.add(v);
                }
            }
            JsonArray out = new JsonArray();
            for (JsonElement x : in) {
                JsonElement s = shape(x, e);
                if (s != null) out.add(s);
            }
            return out;
        }
        if (Map.class.isAssignableFrom(c)) {
            if (!v.isJsonObject()) return null;
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> en : v.getAsJsonObject().entrySet()) {
                JsonElement s = shape(en.getValue(), typeArgument(t, 1));
                if (s != null) out.add(en.getKey(), s);
            }
            return out;
        }
        if (!isModel(c)) return null;
        JsonElement j = v.isJsonPrimitive() && v.getAsString().trim().startsWith("{") ? parse(v.getAsString()) : v;
        if (!j.isJsonObject()) return null;
        JsonObject o = j.getAsJsonObject();
        JsonObject out = new JsonObject();
        for (Field f : fields(c)) {
            JsonElement x = o.get(name(f));
            if (x == null) x = o.get(f.getName());
            JsonElement s = shape(x, f.getGenericType());
            if (s != null) out.add(name(f), s);
        }
        return out;
    }

    private static JsonElement parse(String s) {
        try {
            return JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }
}
