/*
 * Server-side handler for an operator title editor: handle checks permission level 2, normalizes
 * the id and dispatches to create or save, delete, or grant and revoke. Create and save parse the
 * JSON payload through TitleRegistry.parseDefinition, run validate, then register the title, store
 * its JSON in TitleCustomData and sync online players. Every reply, success or failure, sends the
 * requester one TitleEditorSnapshotPacket holding all titles and online players, plus an optional
 * selection and a result message key. loadSaved reads the persisted JSON back into TitleRegistry.
 */
package com.github.ixrotro.trnightmare.feature.title;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.network.play2client.TitleEditorSnapshotPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TitleEditor {
    /**
     * Action codes read by handle; grant and revoke share one path that expects a player UUID as
     * payload.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_SAVE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_GRANT = 3;
    public static final int ACTION_REVOKE = 4;

    /**
     * Limits enforced by validate: name and text lengths, category length, and the largest size of
     * each list in a title.
     */
    public static final int MAX_NAME = 64;
    public static final int MAX_TEXT = 256;
    public static final int MAX_CATEGORY = 32;
    public static final int MAX_ROWS = 8;

    /**
     * Failure key prefix; fail appends a code such as exists, giving
     * trnightmare.title.editor.error.exists.
     */
    private static final String ERROR = "trnightmare.title.editor.error.";

    private TitleEditor() {
    }

    /**
     * Sends the current snapshot with the open flag set and no message or selection.
     */
    public static void open(ServerPlayer player) {
        send(player, true, null, null, "", true);
    }

    public static void handle(ServerPlayer player, int action, String rawId, String payload) {
        // Requests from players below permission level 2 are dropped without any reply.
        if (!player.hasPermissions(2))
            return;

        ResourceLocation id = parseId(rawId);
        if (id == null) {
            // An unusable id is reported before the action is looked at, so every action needs a
            // valid id.
            fail(player, "id", rawId);
            return;
        }

        // An unknown action code matches no case and sends nothing back.
        switch (action) {
            case ACTION_CREATE -> save(player, id, payload, true);
            case ACTION_SAVE -> save(player, id, payload, false);
            case ACTION_DELETE -> delete(player, id);
            case ACTION_GRANT, ACTION_REVOKE -> holder(player, id, payload, action == ACTION_GRANT);
        }
    }

    // Ids without a namespace fall back to the mod's own namespace.
    private static @Nullable ResourceLocation parseId(String raw) {
        // Trim and lowercase first, so " Hero " and "hero" both become trnightmare:hero.
        String id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // An empty id or one with nothing after its colon is rejected.
        if (id.isEmpty() || id.endsWith(":"))
            return null;
        return ResourceLocation.tryParse(id.contains(":") ? id : "trnightmare:" + id);
    }

    private static void save(ServerPlayer player, ResourceLocation id, String payload, boolean creating) {
        // Create needs an unused id; save works only on runtime titles, reporting builtin when the
        // id exists but is not runtime and missing otherwise.
        boolean exists = TitleRegistry.get(id).isPresent();
        if (creating && exists) {
            fail(player, "exists", id.toString());
            return;
        }
        if (!creating && !TitleRegistry.isRuntimeTitle(id)) {
            fail(player, exists ? "builtin" : "missing", id.toString());
            return;
        }

        TitleDefinition title;
        try {
            // Any runtime exception from parsing, including a payload that is not a JSON object,
            // becomes a parse error carrying its message or an empty string.
            title = TitleRegistry.parseDefinition(id, JsonParser.parseString(payload).getAsJsonObject());
        } catch (RuntimeException ex) {
            fail(player, "parse", ex.getMessage() == null ? "" : ex.getMessage());
            return;
        }

        // validate returns the first problem as an error code and argument, or null when the title
        // passes.
        String[] problem = validate(title);
        if (problem != null) {
            fail(player, problem[0], problem[1]);
            return;
        }

        store(player.getServer(), title);
        send(player, false, id.toString(), "trnightmare.title.editor.saved", id.toString(), true);
    }

    /**
     * Registers the title, persists its JSON form, then calls TitleAPI.syncPlayer for each online
     * player.
     */
    private static void store(MinecraftServer server, TitleDefinition title) {
        TitleRegistry.registerRuntimeTitle(title);
        TitleCustomData.get(server).put(title.id(), TitleJson.toJson(title).toString());
        for (ServerPlayer online : server.getPlayerList().getPlayers())
            TitleAPI.syncPlayer(online);
    }

    /**
     * Refuses anything that is not a runtime title. Online players lose the title before it leaves
     * the registry, the saved JSON and the world holder data; returns whether it was deleted.
     */
    public static boolean delete(MinecraftServer server, ResourceLocation id) {
        if (!TitleRegistry.isRuntimeTitle(id))
            return false;
        for (ServerPlayer online : server.getPlayerList().getPlayers())
            TitleAPI.revoke(online, id);
        TitleRegistry.removeRuntimeTitle(id);
        TitleCustomData.get(server).remove(id);
        TitleWorldData.get(server.overworld()).releaseAll(id);
        return true;
    }

    private static void delete(ServerPlayer player, ResourceLocation id) {
        if (!delete(player.getServer(), id)) {
            // Same builtin or missing distinction as in save.
            fail(player, TitleRegistry.get(id).isPresent() ? "builtin" : "missing", id.toString());
            return;
        }
        // An empty Select string is sent here, not null, so the tag carries a Select entry after a
        // delete.
        send(player, false, "", "trnightmare.title.editor.deleted", id.toString(), true);
    }

    /**
     * Grants or revokes the title for one online player named by UUID in the payload; the id must
     * exist but may be builtin.
     */
    private static void holder(ServerPlayer player, ResourceLocation id, String payload, boolean grant) {
        if (TitleRegistry.get(id).isEmpty()) {
            fail(player, "missing", id.toString());
            return;
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(payload);
        } catch (IllegalArgumentException ex) {
            fail(player, "player", payload);
            return;
        }

        ServerPlayer target = player.getServer().getPlayerList().getPlayer(uuid);
        // A well-formed UUID of a player who is not online fails the same way as a malformed one.
        if (target == null) {
            fail(player, "player", payload);
            return;
        }

        String name = target.getGameProfile().getName();
        // A false result from grant or revoke is reported with that code and the player's name.
        if (grant ? !TitleAPI.grant(target, id, false) : !TitleAPI.revoke(target, id)) {
            fail(player, grant ? "grant" : "revoke", name);
            return;
        }

        send(player, false, null, grant ? "trnightmare.title.editor.granted" : "trnightmare.title.editor.revoked",
                name, true);
    }

    /**
     * Checks run in a fixed order and the first failure wins, so a blank name is reported before a
     * bad color.
     */
    private static @Nullable String[] validate(TitleDefinition title) {
        if (title.name().isBlank() || title.name().length() > MAX_NAME)
            return new String[]{"name", String.valueOf(MAX_NAME)};
        // Description, acquisition and category overflow all report the text code with MAX_TEXT as
        // argument.
        if (title.description().length() > MAX_TEXT || title.acquisition().length() > MAX_TEXT
                || title.type().length() > MAX_CATEGORY)
            return new String[]{"text", String.valueOf(MAX_TEXT)};
        if (!validColor(title.style().color()))
            return new String[]{"color", title.style().color()};

        TitleBenefits benefits = title.benefits();
        // Benefit numbers must be finite and not below 0; NaN, infinity or -0.5 fail with the
        // number code.
        for (double value : new double[]{benefits.passiveEpRatio(), benefits.damageMultiplier(),
                benefits.experienceMultiplier(), benefits.damageReductionMultiplier(), benefits.healthRegenPerSecond()}) {
            if (!Double.isFinite(value) || value < 0.0)
                return new String[]{"number", String.valueOf(value)};
        }
        // Each list is capped at MAX_ROWS separately, so 8 stats and 8 requirements can exist
        // together.
        if (benefits.statIncreases().size() > MAX_ROWS || benefits.skillRewards().size() > MAX_ROWS
                || benefits.passiveEffects().size() > MAX_ROWS || title.requirements().size() > MAX_ROWS)
            return new String[]{"rows", String.valueOf(MAX_ROWS)};

        for (TitleStatIncrease stat : benefits.statIncreases()) {
            if (!BuiltInRegistries.ATTRIBUTE.containsKey(stat.attribute()))
                return new String[]{"attribute", stat.attribute().toString()};
            // Stat amounts only need to be finite, so negative amounts pass.
            if (!Double.isFinite(stat.amount()))
                return new String[]{"number", String.valueOf(stat.amount())};
        }
        for (ResourceLocation skill : benefits.skillRewards())
            if (SkillAPI.getSkillRegistry().get(skill) == null)
                return new String[]{"skill", skill.toString()};
        for (ResourceLocation effect : benefits.passiveEffects())
            if (!BuiltInRegistries.MOB_EFFECT.containsKey(effect))
                return new String[]{"effect", effect.toString()};

        // Targets and exclusions must match TitleRequirementSpecs.TARGET_TYPES exactly, with no
        // trimming or case change.
        for (String target : benefits.targetTypes())
            if (!TitleRequirementSpecs.TARGET_TYPES.contains(target))
                return new String[]{"target", target};
        for (String target : benefits.exclusions())
            if (!TitleRequirementSpecs.TARGET_TYPES.contains(target))
                return new String[]{"target", target};
        for (TitleRequirement requirement : title.requirements()) {
            String[] problem = validate(requirement);
            if (problem != null)
                return problem;
        }
        return null;
    }

    private static @Nullable String[] validate(TitleRequirement requirement) {
        // A type without a spec passes only if TitleAPI.knownRequirement accepts it, and its
        // parameters are then not checked.
        TitleRequirementSpecs.Spec spec = TitleRequirementSpecs.of(requirement.type());
        if (spec == null)
            return TitleAPI.knownRequirement(requirement.type()) ? null
                    : new String[]{"requirement", requirement.type()};
        for (TitleRequirementSpecs.Param param : spec.params()) {
            // Every declared parameter is required; a blank value fails with type and key, an
            // invalid one with type and value.
            String value = requirement.parameter(param.key());
            if (value.isBlank())
                return new String[]{"param", requirement.type() + ": " + param.key()};
            if (!validParam(param.kind(), value))
                return new String[]{"param", requirement.type() + ": " + value};
        }
        return null;
    }

    private static boolean validParam(TitleRequirementSpecs.Kind kind, String value) {
        try {
            return switch (kind) {
                // INT values are trimmed and must be 0 or more; " 5 " passes, "-1" fails.
                case INT -> Integer.parseInt(value.trim()) >= 0;
                case NUMBER -> Double.isFinite(Double.parseDouble(value.trim()));
                case TEXT -> true;
                // TARGET values are matched untrimmed, unlike the numeric kinds.
                case TARGET -> TitleRequirementSpecs.TARGET_TYPES.contains(value);
                // Registry kinds pass only when the text parses as an id and the matching
                // registry, or TitleRegistry for TITLE, knows it.
                case SKILL -> registered(value, id -> SkillAPI.getSkillRegistry().get(id) != null);
                case EFFECT -> registered(value, BuiltInRegistries.MOB_EFFECT::containsKey);
                case ATTRIBUTE -> registered(value, BuiltInRegistries.ATTRIBUTE::containsKey);
                case TITLE -> registered(value, id -> TitleRegistry.get(id).isPresent());
            };
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static boolean registered(String value, Predicate<ResourceLocation> check) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id != null && check.test(id);
    }

    /**
     * Blank means no color. Otherwise accepts # with exactly six hex digits, or a ChatFormatting
     * name after lowercasing and turning spaces into underscores, so "Dark Red" becomes dark_red,
     * plus the spelling grey.
     */
    private static boolean validColor(String color) {
        if (color.isBlank())
            return true;
        if (color.startsWith("#"))
            return color.matches("#[0-9a-fA-F]{6}");
        return ChatFormatting.getByName(color.toLowerCase(Locale.ROOT).replace(' ', '_')) != null
                || "grey".equalsIgnoreCase(color);
    }

    private static void fail(ServerPlayer player, String error, String argument) {
        // Failures send a fresh snapshot with Ok false and no Select entry.
        send(player, false, null, ERROR + error, argument, false);
    }

    private static void send(ServerPlayer player, boolean open, @Nullable String select,
                             @Nullable String message, String argument, boolean ok) {
        // Each reply rebuilds the full snapshot; Select and the message fields are added only when
        // given, and Message, Argument and Ok are written together.
        CompoundTag tag = snapshot(player);
        if (select != null)
            tag.putString("Select", select);
        if (message != null) {
            tag.putString("Message", message);
            tag.putString("Argument", argument);
            tag.putBoolean("Ok", ok);
        }
        PacketDistributor.sendToPlayer(player, new TitleEditorSnapshotPacket(open, tag));
    }

    /**
     * Lists every registered title with its id, JSON form, runtime flag and holder count, then
     * every online player with UUID, name and owned title ids.
     */
    private static CompoundTag snapshot(ServerPlayer viewer) {
        MinecraftServer server = viewer.getServer();
        CompoundTag tag = new CompoundTag();
        ListTag titles = new ListTag();
        for (TitleDefinition title : TitleRegistry.all()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", title.id().toString());
            entry.putString("Json", TitleJson.toJson(title).toString());
            entry.putBoolean("Custom", TitleRegistry.isRuntimeTitle(title.id()));
            entry.putInt("Holders", TitleAPI.holderCount(viewer, title.id()));
            titles.add(entry);
        }
        tag.put("Titles", titles);

        ListTag players = new ListTag();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", online.getUUID());
            entry.putString("Name", online.getGameProfile().getName());
            ListTag owned = new ListTag();
            TitleAPI.owned(online).forEach(id -> owned.add(StringTag.valueOf(id.toString())));
            entry.put("Owned", owned);
            players.add(entry);
        }
        tag.put("Players", players);
        return tag;
    }

    /**
     * Re-registers each saved custom title; an entry that fails to parse is logged and skipped but
     * stays in the saved data. Only parseDefinition runs here, not validate.
     */
    public static void loadSaved(MinecraftServer server) {
        for (Map.Entry<ResourceLocation, String> entry : TitleCustomData.get(server).titles().entrySet()) {
            try {
                JsonObject json = JsonParser.parseString(entry.getValue()).getAsJsonObject();
                TitleRegistry.registerRuntimeTitle(TitleRegistry.parseDefinition(entry.getKey(), json));
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.warn("Skipping invalid custom title {}", entry.getKey(), ex);
            }
        }
    }
}
