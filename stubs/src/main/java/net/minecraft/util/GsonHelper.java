// Stand-in for Minecraft's GsonHelper: typed reads from gson JSON objects.
package net.minecraft.util;

import com.google.gson.*;
import java.io.Reader;

public class GsonHelper {
    private static JsonElement req(JsonObject o, String k) { if (!o.has(k)) throw new JsonSyntaxException("Missing " + k); return o.get(k); }
    public static String getAsString(JsonObject o, String k) { return convertToString(req(o, k), k); }
    public static String getAsString(JsonObject o, String k, String d) { return o.has(k) ? convertToString(o.get(k), k) : d; }
    public static String convertToString(JsonElement e, String k) { if (e.isJsonPrimitive()) return e.getAsString(); throw new JsonSyntaxException("Expected " + k + " to be a string"); }
    /**
     * The number and boolean reads here skip the game's type check, so a value of the wrong kind
     * fails with whatever the gson accessor throws rather than JsonSyntaxException.
     */
    public static int getAsInt(JsonObject o, String k) { return req(o, k).getAsInt(); }
    public static int getAsInt(JsonObject o, String k, int d) { return o.has(k) ? o.get(k).getAsInt() : d; }
    public static double getAsDouble(JsonObject o, String k) { return req(o, k).getAsDouble(); }
    public static double getAsDouble(JsonObject o, String k, double d) { return o.has(k) ? o.get(k).getAsDouble() : d; }
    public static float getAsFloat(JsonObject o, String k) { return req(o, k).getAsFloat(); }
    public static float getAsFloat(JsonObject o, String k, float d) { return o.has(k) ? o.get(k).getAsFloat() : d; }
    public static float convertToFloat(JsonElement e, String k) { if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsFloat(); throw new JsonSyntaxException("Expected " + k + " to be a float"); }
    public static boolean getAsBoolean(JsonObject o, String k) { return req(o, k).getAsBoolean(); }
    public static boolean getAsBoolean(JsonObject o, String k, boolean d) { return o.has(k) ? o.get(k).getAsBoolean() : d; }
    public static JsonArray getAsJsonArray(JsonObject o, String k) { JsonElement e = req(o, k); if (e.isJsonArray()) return e.getAsJsonArray(); throw new JsonSyntaxException("Expected " + k + " to be a JsonArray"); }
    public static JsonArray getAsJsonArray(JsonObject o, String k, JsonArray d) { return o.has(k) ? getAsJsonArray(o, k) : d; }
    public static JsonObject getAsJsonObject(JsonObject o, String k) { JsonElement e = req(o, k); if (e.isJsonObject()) return e.getAsJsonObject(); throw new JsonSyntaxException("Expected " + k + " to be a JsonObject"); }
    public static JsonObject getAsJsonObject(JsonObject o, String k, JsonObject d) { return o.has(k) ? getAsJsonObject(o, k) : d; }
    public static <T> T fromJson(Gson gson, Reader reader, Class<T> type) { return gson.fromJson(reader, type); }
    public static JsonObject parse(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
}
