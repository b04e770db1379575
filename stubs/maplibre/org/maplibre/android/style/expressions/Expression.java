// A plain stand-in for the MapLibre renderer's style expressions; it draws nothing.
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.Objects;
import org.maplibre.geojson.Feature;

/** Java, so that Kotlin can import the builders one by one, as with the real class. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) { return new Expression("get", key); }
    public static Expression literal(Object value) { return new Expression("literal", value); }
    public static Expression eq(Expression a, Expression b) { return new Expression("==", a, b); }
    public static Expression eq(Expression a, String b) { return eq(a, literal(b)); }

    /** The value for one feature, by which the map's queries apply a layer's filter. */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "get":
                JsonElement e = feature.getProperty((String) arguments[0]);
                if (e == null || !e.isJsonPrimitive()) return null;
                JsonPrimitive p = e.getAsJsonPrimitive();
                if (p.isNumber()) return p.getAsDouble();
                return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
            case "==":
                Object a = ((Expression) arguments[0]).evaluate(feature);
                Object b = ((Expression) arguments[1]).evaluate(feature);
                // Numbers compare by value, as JSON numbers do.
                return a instanceof Number && b instanceof Number
                    ? ((Number) a).doubleValue() == ((Number) b).doubleValue() : Objects.equals(a, b);
            default:
                return arguments[0];
        }
    }
}
