// Stand-in for Minecraft's Component: a piece of chat text with style and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.*;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import java.util.List;

public interface Component extends FormattedText, com.mojang.brigadier.Message {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();
    @Override default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
    @Override default <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> c, Style parent) {
        Style style = getStyle().applyTo(parent);
        java.util.Optional<T> r = c.accept(style, getContents().text());
        if (r.isPresent()) return r;
        for (Component sib : getSiblings()) { r = sib.visit(c, style); if (r.isPresent()) return r; }
        return java.util.Optional.empty();
    }
    @Override default <T> java.util.Optional<T> visit(FormattedText.ContentConsumer<T> c) { return visit((st, t) -> c.accept(t), Style.EMPTY); }
    default String getString(int max) { String s = getString(); return s.length() > max ? s.substring(0, max) : s; }
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }
    default MutableComponent copy() {
        MutableComponent m = plainCopy().setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }
    default FormattedCharSequence getVisualOrderText() {
        java.util.List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        visit((st, t) -> { parts.add(FormattedCharSequence.forward(t, st)); return java.util.Optional.empty(); }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }
    default List<Component> toFlatList() { List<Component> l = new java.util.ArrayList<>(); l.add(plainCopy().setStyle(getStyle())); for (Component c : getSiblings()) l.addAll(c.toFlatList()); return l; }

    static MutableComponent literal(String s) { return MutableComponent.create(new ComponentContents.Literal(s == null ? "null" : s)); }
    static MutableComponent empty() { return MutableComponent.create(ComponentContents.EMPTY); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0])); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
    static MutableComponent keybind(String name) { return MutableComponent.create(new ComponentContents.Keybind(name)); }

    /** JSON form of components, written and read with gson. */
    class Serializer {
        public static String toJson(Component c, HolderLookup.Provider registries) { return toTree(c).toString(); }
        /**
         * Any parse failure gives null here, while Minecraft's Serializer lets the JSON parse
         * exception propagate.
         */
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null || json.isEmpty()) return null;
            try { return fromTree(JsonParser.parseString(json)); } catch (RuntimeException e) { return null; }
        }
        public static MutableComponent fromJson(JsonElement json, HolderLookup.Provider registries) { return json == null ? null : fromTree(json); }
        /**
         * Writes only contents, colour and the five format flags; click event, hover event,
         * insertion and font are dropped here, though Minecraft's JSON keeps them.
         */
        public static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray a = new JsonArray();
                    for (Object arg : t.getArgs()) a.add(arg instanceof Component ac ? toTree(ac) : new JsonPrimitive(String.valueOf(arg)));
                    o.add("with", a);
                }
            } else if (c.getContents() instanceof ComponentContents.Keybind k) o.addProperty("keybind", k.name());
            else o.addProperty("text", c.getContents().text());
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            if (!c.getSiblings().isEmpty()) { JsonArray a = new JsonArray(); c.getSiblings().forEach(x -> a.add(toTree(x))); o.add("extra", a); }
            return o;
        }
        public static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            // A JSON array becomes an empty component with every element appended, whereas
            // Minecraft makes the first element the parent and appends the rest to it.
            if (e.isJsonArray()) { MutableComponent m = Component.empty(); e.getAsJsonArray().forEach(x -> m.append(fromTree(x))); return m; }
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) { JsonArray a = o.getAsJsonArray("with"); args = new Object[a.size()]; for (int i = 0; i < args.length; i++) args[i] = fromTree(a.get(i)); }
                m = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args));
            } else if (o.has("keybind")) m = Component.keybind(o.get("keybind").getAsString());
            else m = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            m.setStyle(s);
            if (o.has("extra")) o.getAsJsonArray("extra").forEach(x -> m.append(fromTree(x)));
            return m;
        }
    }
}
