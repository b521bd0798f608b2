// Stand-in for Minecraft's GameRules: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new TreeMap<>(Comparator.comparing(Key::getId));
    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = register("sendCommandFeedback", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = register("announceAdvancements", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = register("fallDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_FIRE_DAMAGE = register("fireDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DROWNING_DAMAGE = register("drowningDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", Category.UPDATES, IntegerValue.create(3));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", Category.PLAYER, IntegerValue.create(10));
    public static final Key<IntegerValue> RULE_SPAWN_CHUNK_RADIUS = register("spawnChunkRadius", Category.MISC, IntegerValue.create(2));
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = register("maxEntityCramming", Category.MOBS, IntegerValue.create(24));

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }
    /** Hands every registered rule to the visitor, in id order. */
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) { GAME_RULE_TYPES.forEach((k, t) -> visit(visitor, k, t)); }
    /**
     * Only visit is called; Minecraft's visitor also gets visitBoolean or visitInteger for each
     * rule, which this stub's visitor lacks.
     */
    @SuppressWarnings("unchecked") private static <T extends Value<T>> void visit(GameRuleTypeVisitor v, Key<?> k, Type<?> t) { v.visit((Key<T>) k, (Type<T>) t); }

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();
    public GameRules() {}
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Rules are made on first read and an unregistered key throws; Minecraft's GameRules fills
        // every rule at construction and returns null for a key it lacks.
        return (T) rules.computeIfAbsent(key, k -> { Type<?> t = GAME_RULE_TYPES.get(k); if (t == null) throw new IllegalArgumentException("Unknown game rule " + k); return t.createRule(); });
    }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public CompoundTag createTag() { CompoundTag t = new CompoundTag(); for (Key<?> k : GAME_RULE_TYPES.keySet()) t.putString(k.getId(), getRule(cast(k)).serialize()); return t; }
    public void loadFromTag(CompoundTag t) { for (Key<?> k : GAME_RULE_TYPES.keySet()) if (t.contains(k.getId())) getRule(cast(k)).deserialize(t.getString(k.getId())); }
    @SuppressWarnings({"unchecked", "rawtypes"}) private static Key cast(Key<?> k) { return k; }
    public GameRules copy() { GameRules g = new GameRules(); g.loadFromTag(createTag()); return g; }

    public static final class Key<T extends Value<T>> {
        final String id; private final Category category;
        public Key(String id, Category category) { this.id = id; this.category = category; }
        public String getId() { return id; }
        public String getDescriptionId() { return "gamerule." + id; }
        public Category getCategory() { return category; }
        public String toString() { return id; }
        public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        public int hashCode() { return id.hashCode(); }
    }
    public static class Type<T extends Value<T>> {
        private final Supplier<ArgumentType<?>> argument;
        private final Function<Type<T>, T> constructor;
        Type(Supplier<ArgumentType<?>> argument, Function<Type<T>, T> constructor) { this.argument = argument; this.constructor = constructor; }
        public RequiredArgumentBuilder<CommandSourceStack, ?> createArgument(String name) { return Commands.argument(name, argument.get()); }
        public T createRule() { return constructor.apply(this); }
    }
    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;
        public Value(Type<T> type) { this.type = type; }
        public abstract String serialize();
        protected abstract void deserialize(String s);
        public abstract int getCommandResult();
        protected abstract void updateFromArgument(CommandContext<CommandSourceStack> ctx, String name);
        /** Sets the rule from the command's argument and tells its listener. */
        public void setFromArgument(CommandContext<CommandSourceStack> ctx, String name) { updateFromArgument(ctx, name); onChanged(ctx.getSource().getServer()); }
        protected void onChanged(MinecraftServer server) {}
        public String toString() { return serialize(); }
    }
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value; private final BiConsumer<MinecraftServer, BooleanValue> callback;
        public BooleanValue(Type<BooleanValue> type, boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) { super(type); this.value = value; this.callback = callback; }
        public static Type<BooleanValue> create(boolean def, BiConsumer<MinecraftServer, BooleanValue> callback) { return new Type<>(BoolArgumentType::bool, t -> new BooleanValue(t, def, callback)); }
        public static Type<BooleanValue> create(boolean def) { return create(def, (s, v) -> {}); }
        public boolean get() { return value; }
        public void set(boolean v, MinecraftServer server) { value = v; onChanged(server); }
        protected void updateFromArgument(CommandContext<CommandSourceStack> ctx, String name) { value = BoolArgumentType.getBool(ctx, name); }
        /**
         * Calls the callback even when server is null; Minecraft's onChanged skips the callback
         * without a server.
         */
        protected void onChanged(MinecraftServer server) { callback.accept(server, this); }
        public String serialize() { return Boolean.toString(value); }
        protected void deserialize(String s) { value = Boolean.parseBoolean(s); }
        public int getCommandResult() { return value ? 1 : 0; }
    }
    public static class IntegerValue extends Value<IntegerValue> {
        private int value; private final BiConsumer<MinecraftServer, IntegerValue> callback;
        public IntegerValue(Type<IntegerValue> type, int value, BiConsumer<MinecraftServer, IntegerValue> callback) { super(type); this.value = value; this.callback = callback; }
        public static Type<IntegerValue> create(int def, BiConsumer<MinecraftServer, IntegerValue> callback) { return new Type<>(IntegerArgumentType::integer, t -> new IntegerValue(t, def, callback)); }
        public static Type<IntegerValue> create(int def) { return create(def, (s, v) -> {}); }
        public int get() { return value; }
        public void set(int v, MinecraftServer server) { value = v; onChanged(server); }
        protected void updateFromArgument(CommandContext<CommandSourceStack> ctx, String name) { value = IntegerArgumentType.getInteger(ctx, name); }
        /**
         * As in BooleanValue, the callback runs even for a null server, unlike Minecraft.
         */
        protected void onChanged(MinecraftServer server) { callback.accept(server, this); }
        public boolean tryDeserialize(String s) { try { value = Integer.parseInt(s); return true; } catch (NumberFormatException e) { return false; } }
        public String serialize() { return Integer.toString(value); }
        /**
         * Unparsable text leaves the old value; Minecraft's deserialize sets 0 instead.
         */
        protected void deserialize(String s) { tryDeserialize(s); }
        public int getCommandResult() { return value; }
    }
    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC; public String getDescriptionId() { return "gamerule.category." + name().toLowerCase(java.util.Locale.ROOT); } }
    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {}
    }
}
