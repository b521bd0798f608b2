/*
 * Handles the numbered panel actions a client sends for its vanity skill and answers each one with
 * a snapshot of the panel state. The actions edit the skill's stored VanityData: creations,
 * equipped slots, templates, the forge queue, spells and the passive. handle reads the shared tag
 * fields, records the vanity modes' cooldowns, dispatches on the action code, then trims, restores
 * cooldowns and syncs when something changed, and finally sends a snapshot. Feedback is queued per
 * player UUID in two static concurrent maps: a dialogue line and a notice. sendSnapshot removes
 * both, so each is delivered at most once. Creating, editing, restoring a template and saving a
 * template all go through the same duplicate, buildability and design checks.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.network.play2client.VanitySnapshotPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side handling of the client's vanity panel actions, plus the snapshot the panel reads
 * ({@link VanitySnapshotPacket}).
 */
public final class VanityActions {
    private VanityActions() {}

    /**
     * Action codes as they arrive from the client. OPEN has no case in handle, so it falls to
     * default, changes nothing, and only gets a snapshot; any unknown code is treated the same
     * way. The two mining codes are handled before the skill lookup.
     */
    public static final int OPEN = 0;
    public static final int CREATE = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int EQUIP = 4;
    public static final int UNEQUIP = 5;
    public static final int SAVE_TEMPLATE = 6;
    public static final int RESTORE_TEMPLATE = 7;
    public static final int DELETE_TEMPLATE = 8;
    public static final int MODIFY_SUBMODE = 9;
    public static final int MODIFY_SKILL = 10;
    public static final int CANCEL_JOB = 11;
    public static final int INSCRIBE_SPELL = 12;
    public static final int DELETE_SPELL = 13;
    public static final int DISCARD_CUSTOM = 14;
    public static final int MINING_OPEN = 15;
    public static final int MINING_SELECT = 16;
    /** Equip (or, with an empty id, unequip) the single passive. */
    public static final int EQUIP_PASSIVE = 17;

    /**
     * A queued message: an already-translated {@link Component}, sent as an encoded
     * component tag ({@code ComponentSerialization.CODEC}) on the next snapshot.
     */
    private record Line(Component text, boolean bad) {}

    /** The ego's dialogue line for the panel (consumed by the next snapshot). */
    private static final Map<UUID, Line> LINES = new ConcurrentHashMap<>();
    /** The most recent action notice (error / result), shown as an action-bar toast. */
    private static final Map<UUID, Line> NOTICES = new ConcurrentHashMap<>();

    /** The component as an NBT tag, resolved against the player's registry access; falls back to its plain string. */
    public static Tag encode(Component c, Player player) {
        // The component is encoded through the registry-aware NBT context. If encoding fails, the
        // fallback is a StringTag of the flattened text, which keeps the words but drops styling
        // and structure.
        net.minecraft.core.HolderLookup.Provider registries = player.registryAccess();
        return ComponentSerialization.CODEC
            .encodeStart(registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), c)
            .result().orElse(net.minecraft.nbt.StringTag.valueOf(c.getString()));
    }

    /** Decodes a tag back into a Component; an unparsable tag passes through literally. */
    public static Component decode(@org.jetbrains.annotations.Nullable Tag bytes, net.minecraft.core.HolderLookup.Provider registries) {
        // A null tag gives an empty component. A tag that fails to parse, such as encode's
        // StringTag fallback, comes back as a literal of its string, so the text still
        // round-trips.
        if (bytes == null) return Component.empty();
        return ComponentSerialization.CODEC
            .parse(registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), bytes)
            .result().orElse(Component.literal(bytes.getAsString()));
    }

    /** Queues a translated dialogue line for the next snapshot, replacing any pending one. */
    private static void line(ServerPlayer player, Component component, boolean bad) {
        // Only one line is held per player, so a later line in the same action overwrites an
        // earlier one before the snapshot is sent.
        LINES.put(player.getUUID(), new Line(component, bad));
    }

    /** Drops the queued dialogue/notice lines. */
    public static void forget(UUID player) {
        // The maps are static and keyed by UUID, so a pending entry stays until a snapshot
        // consumes it or this method is called.
        LINES.remove(player);
        NOTICES.remove(player);
    }

    /** Queues a translated notice and flashes it once in the action bar. */
    public static void notice(ServerPlayer player, Component component, boolean bad) {
        // The component is copied before styling, so the queued copy keeps its own style. The
        // second argument puts the message in the action bar, red when bad and light purple
        // otherwise.
        player.displayClientMessage(component.copy().withStyle(bad ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE), true);
        NOTICES.put(player.getUUID(), new Line(component, bad));
    }

    /** A duplicate refusal — the ego argues on the panel. */
    public static void refuse(ServerPlayer player, @org.jetbrains.annotations.Nullable VanityData.Source dupe) {
        // With no duplicate source known, the ego names it as "?".
        Component said = VanityEgo.say(player, "refuse", dupe == null ? Component.literal("?") : dupe.name());
        line(player, said, true);
    }

    /**
     * If the action is a mining action, VanityMining handles it. Otherwise, when there is no
     * vanity skill instance, the method returns without sending anything. In every other case it
     * ends with a snapshot, even for a refused or unknown action.
     */
    public static void handle(ServerPlayer player, int action, CompoundTag tag) {
        if (action == MINING_OPEN) { // the mining panel needs no recreation skill
            VanityMining.sendSnapshot(player, false);
            return;
        }
        if (action == MINING_SELECT) {
            VanityMining.select(player, tag.getString("skill"));
            VanityMining.sendSnapshot(player, false);
            return;
        }
        ManasSkillInstance instance = VanityHelper.any(player);
        // A player without an AbstractVanitySkill instance gets no snapshot, unlike the mining
        // actions above.
        if (instance == null || !(instance.getSkill() instanceof AbstractVanitySkill skill)) return;
        VanityTier tier = skill.tier(instance, player);
        VanityData data = VanityData.of(instance);
        // Every name is clipped right here.
        String name = SpellDesign.clean(tag.getString("name"), 32).trim();
        // Every field is read whatever the action. Missing keys read as empty compounds, an empty
        // string or 0, so an action sent without an index targets entry 0.
        VanityComponents.Set5 c = VanityComponents.Set5.load(tag.getCompound("c"));
        VanityDesign design = VanityDesign.load(tag.getCompound("d"), c.formValue());
        String id = tag.getString("id");
        int index = tag.getInt("index");
        // Only the default case clears this flag. A refused create or a full equip bar still runs
        // the trim, cooldown restore and sync below.
        boolean changed = true;
        // The vanity modes' cooldowns are put back after the action.
        Map<CompoundTag, Integer> cooldowns = cooldowns(instance);
        switch (action) {
            case CREATE -> create(player, data, tier, name, c, design, false);
            case UPDATE -> update(player, data, tier, id, name, c, design);
            case DELETE -> {
                ListTag creations = data.creations();
                // Every creation with a matching id is removed, and the id is also dropped from
                // the equipped slots so no slot points at a missing creation.
                creations.removeIf(t -> ((CompoundTag) t).getString("id").equals(id));
                List<String> slots = new ArrayList<>(data.equipped());
                slots.remove(id);
                data.setEquipped(slots);
            }
            case EQUIP -> {
                List<String> slots = new ArrayList<>(data.equipped());
                // EQUIP needs an existing creation that is not already equipped. When the slots
                // are full, for example 3 equipped with tier.equipSlots() at 3, the method sends a
                // notice and breaks without changing the slots.
                if (data.creation(id) != null && !slots.contains(id)) {
                    if (slots.size() >= tier.equipSlots()) {
                        notice(player, Component.translatable("trnightmare.vanity.error.slots", tier.equipSlots()), true);
                        break;
                    }
                    slots.add(id);
                    data.setEquipped(slots);
                    // The ego comments on an equip only about half the time.
                    if (player.getRandom().nextFloat() < 0.5f) // reactions, not every time
                        line(player, VanityEgo.say(player, "equip", data.creation(id).getString("name")), false);
                }
            }
            case UNEQUIP -> {
                List<String> slots = new ArrayList<>(data.equipped());
                slots.remove(id);
                data.setEquipped(slots);
            }
            case SAVE_TEMPLATE -> saveTemplate(player, data, tier, id, name, c, design);
            case RESTORE_TEMPLATE -> {
                ListTag templates = data.templates();
                CompoundTag creation = data.creation(id);
                // A restore needs a valid template index and an existing target creation. The
                // template name replaces the creation's name only when reshape accepts the new
                // body.
                if (index >= 0 && index < templates.size() && creation != null) {
                    CompoundTag template = templates.getCompound(index);
                    VanityComponents.Set5 restored = VanityComponents.Set5.load(template.getCompound("c"));
                    VanityDesign restoredDesign = VanityDesign.load(template.getCompound("d"), restored.formValue());
                    if (reshape(player, data, tier, creation, restored, restoredDesign)) {
                        creation.putString("name", template.getString("name"));
                        line(player, VanityEgo.say(player, "template_restore", template.getString("name")), false);
                    }
                }
            }
            case DELETE_TEMPLATE -> {
                ListTag templates = data.templates();
                if (index >= 0 && index < templates.size()) templates.remove(index);
            }
            // Forging is only queued at the vainglory tier. A blank submode name becomes an auto
            // name here, while MODIFY_SKILL passes the name through unchanged.
            case MODIFY_SUBMODE -> { // Vainglory only
                if (tier.vainglory())
                    VanityForge.queueSubmode(player, instance, data, tag.getString("source"),
                        name.isBlank() ? VanityComponents.autoName(c) : name, c, design);
            }
            case MODIFY_SKILL -> {
                if (tier.vainglory())
                    VanityForge.queueSkill(player, instance, data, tag.getString("skill"), name, c);
            }
            case CANCEL_JOB -> {
                ListTag queue = data.queue();
                if (index >= 0 && index < queue.size()) {
                    queue.remove(index);
                    // Only removing the head job zeroes the next head's start. Removing a later
                    // job leaves the running job's timing untouched.
                    if (index == 0 && !queue.isEmpty()) queue.getCompound(0).putLong("start", 0L);
                }
            }
            case INSCRIBE_SPELL -> {
                // A spell is inscribed through create with the spell flag set, so it passes the
                // same validation as a creation.
                if (tier.vainglory()) create(player, data, tier, name, c, design, true);
            }
            case DELETE_SPELL -> {
                ListTag spells = data.spells();
                if (index >= 0 && index < spells.size()) spells.remove(index);
            }
            case DISCARD_CUSTOM -> data.setCustom(null);
            case EQUIP_PASSIVE -> {
                // An empty id, or the id already equipped, clears the passive, so the same request
                // toggles it off. Any other id must name a known passive that this tier can use.
                if (id.isEmpty() || id.equals(data.equippedPassive())) {
                    data.setEquippedPassive(""); // tapping the equipped one unequips it
                } else if (VanityPassives.get(id) != null && data.passiveUsable(id, tier.vainglory())) {
                    data.setEquippedPassive(id);
                    line(player, VanityEgo.say(player, "passive_equip", VanityPassives.get(id).name()), false);
                } else {
                    notice(player, Component.translatable("trnightmare.vanity.passive.locked"), true);
                }
            }
            // Unknown codes, and OPEN, leave the data untouched and skip the trim and sync.
            default -> changed = false;
        }
        if (changed) {
            VanityHelper.trimEquipped(skill, instance, player, data);
            // The cooldowns are restored after trimming, so they are written against the mode list
            // as it stands once trimming is done. The sync comes last so it carries the final
            // state.
            restoreCooldowns(instance, cooldowns);
            VanityHelper.sync(instance, player);
        }
        // A snapshot is sent for every action that reaches this point, which also delivers any
        // line or notice queued above.
        sendSnapshot(player, false);
    }

    /** A design rejection: the ego refuses in its own voice, the problem reads out. */
    public static void rejectDesign(ServerPlayer player, Component problem) {
        // The ego line and the specific problem are queued together; the problem is also flashed
        // in the action bar.
        line(player, VanityEgo.say(player, "design_reject"), true);
        notice(player, problem.copy(), true);
    }

    /** Shared acceptance rules for ANY finished body — duplicate → argue, insufficient →
     * lock, unusable design → reject in the ego's voice. Returns true when the body may exist. */
    private static boolean validate(ServerPlayer player, VanityData data, VanityTier tier,
                                    VanityComponents.Set5 c, @org.jetbrains.annotations.Nullable String origin, VanityDesign design) {
        // The checks run in a fixed order: duplicate source, then buildability for the tier's
        // vainglory flag, origin and power cap, then design problems. The first failure queues its
        // feedback and stops the rest.
        VanityData.Source twin = data.matchingSource(c);
        if (twin != null) { refuse(player, twin); return false; }
        if (!data.buildable(c, tier.vainglory(), origin, tier.powerCap())) {
            line(player, VanityEgo.line(player, "locked"), true);
            notice(player, Component.translatable("trnightmare.vanity.error.locked"), true);
            return false;
        }
        Component problem = design.problem(c, data, origin, tier.vainglory());
        if (problem != null) {
            rejectDesign(player, problem);
            return false;
        }
        return true;
    }

    private static void create(ServerPlayer player, VanityData data, VanityTier tier, String name,
                               VanityComponents.Set5 c, VanityDesign design, boolean spell) {
        // Validation runs before the held-form and capacity checks, so a duplicate or locked body
        // is refused even when storage is full.
        if (!validate(player, data, tier, c, null, design)) return;
        String finalName = name.isBlank() ? VanityComponents.autoName(c) : name;
        if (spell && c.formValue().held()) { // a held form cannot be inscribed as a spell
            notice(player, Component.translatable("trnightmare.vanity.error.spell_held"), true);
            return;
        }
        if (spell) {
            // The spell capacity comes from the tier. The creation capacity comes from config,
            // floored at 1, so a maxCreations of 0 still allows one creation.
            if (data.spells().size() >= tier.customSpells()) {
                notice(player, Component.translatable("trnightmare.vanity.error.spells", tier.customSpells()), true);
                return;
            }
            // Spells and creations are built by the same VanityData.creation call with the same
            // flag and empty string; they differ only in which list receives them.
            data.spells().add(VanityData.creation(finalName, c, design, false, ""));
            line(player, VanityEgo.say(player, "spell", finalName), false);
        } else {
            int cap = Math.max(1, VanityConfig.get().maxCreations);
            if (data.creations().size() >= cap) {
                notice(player, Component.translatable("trnightmare.vanity.error.creations", cap), true);
                return;
            }
            data.creations().add(VanityData.creation(finalName, c, design, false, ""));
            line(player, VanityEgo.say(player, "create", finalName), false);
        }
        // The ego admires only after a successful store, since every failure above returns before
        // this line.
        VanityEgo.admire(player);
    }

    private static void update(ServerPlayer player, VanityData data, VanityTier tier, String id, String name,
                               VanityComponents.Set5 c, VanityDesign design) {
        // An unknown id is ignored without feedback.
        CompoundTag creation = data.creation(id);
        if (creation == null) return;
        if (!reshape(player, data, tier, creation, c, design)) return;
        if (!name.isBlank()) creation.putString("name", name);
        line(player, VanityEgo.say(player, "edit", creation.getString("name")), false);
    }

    /** Reshape a stored creation to a new body (edit or template restore) — re-validated. */
    private static boolean reshape(ServerPlayer player, VanityData data, VanityTier tier,
                                   CompoundTag creation, VanityComponents.Set5 c, VanityDesign design) {
        // An empty stored origin is passed to validate as null, the same as for a new creation.
        String origin = creation.getString("origin");
        // Forged bodies keep their components; the server refuses a change to them.
        if (creation.getBoolean("mod")
            && !VanityComponents.Set5.load(creation.getCompound("c")).equals(c)) {
            notice(player, Component.translatable("trnightmare.vanity.error.forged"), true);
            return false;
        }
        // The components and design are written only after every check passes, so a refused edit
        // leaves the stored creation as it was.
        if (!validate(player, data, tier, c, origin.isEmpty() ? null : origin, design)) return false;
        creation.put("c", c.save());
        VanityData.putDesign(creation, design);
        return true;
    }

    /** Each vanity mode's cooldown, keyed by its entry's tag. */
    private static Map<CompoundTag, Integer> cooldowns(ManasSkillInstance instance) {
        // The identity map matches keys by reference, so only the same tag objects returned by
        // VanityModes.entries match later. Two entries with equal content still count separately.
        // Mode i's cooldown is read at slot baseModes plus i.
        Map<CompoundTag, Integer> out = new java.util.IdentityHashMap<>();
        List<VanityModes.Entry> entries = VanityModes.entries(instance);
        for (int i = 0; i < entries.size(); i++)
            out.put(entries.get(i).tag(), instance.getCoolDown(
                com.github.ixrotro.trnightmare.ability.skill.unique.vanity.AbstractVanitySkill.baseModes(instance) + i));
        return out;
    }

    /** Puts each vanity mode's cooldown back where {@link #cooldowns} found it; modes with no known entry get 0. */
    private static void restoreCooldowns(ManasSkillInstance instance, Map<CompoundTag, Integer> before) {
        List<VanityModes.Entry> entries = VanityModes.entries(instance);
        // The loop runs over the larger of the old and new counts. If there were 3 modes before
        // and 2 now, the third slot is set to 0; an entry whose tag was not captured also gets 0.
        int count = Math.max(before.size(), entries.size());
        for (int i = 0; i < count; i++) {
            int was = i < entries.size() ? before.getOrDefault(entries.get(i).tag(), 0) : 0;
            int mode = com.github.ixrotro.trnightmare.ability.skill.unique.vanity.AbstractVanitySkill.baseModes(instance) + i;
            // A cooldown is only written when it differs from the current value.
            if (instance.getCoolDown(mode) != was) instance.setCoolDown(was, mode);
        }
    }

    private static void saveTemplate(ServerPlayer player, VanityData data, VanityTier tier, String id,
                                     String name, VanityComponents.Set5 c, VanityDesign design) {
        // Save-as-template works from an existing creation as well as from an unsaved buffer.
        // Either way the same guards hold.
        CompoundTag from = id.isEmpty() ? null : data.creation(id);
        VanityComponents.Set5 body = from != null ? VanityComponents.Set5.load(from.getCompound("c")) : c;
        VanityDesign bodyDesign = from != null ? VanityDesign.of(from) : design;
        String bodyName = from != null ? from.getString("name")
            : (name.isBlank() ? com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityComponents.autoName(c) : name);
        VanityData.Source twin = data.matchingSource(body);
        if (twin != null) { refuse(player, twin); return; }
        // The duplicate check applies to both sources. The full validation runs only for the
        // buffer, because an existing creation already passed it when it was stored.
        if (from == null && !validate(player, data, tier, body, null, bodyDesign)) return;
        // The capacity is checked before payment, so a full template list costs nothing.
        if (data.templates().size() >= tier.templates()) {
            notice(player, Component.translatable("trnightmare.vanity.error.templates", tier.templates()), true);
            return;
        }
        double cost = VanityConfig.get().templateSaveCost;
        // The surplus is spent only after all checks pass. If it cannot be paid, the ego complains
        // with the cost rounded, for example 2.5 becomes 3, and nothing is saved.
        if (!data.spendSurplus(cost)) {
            line(player, VanityEgo.say(player, "template_poor", Math.round(cost)), true);
            return;
        }
        CompoundTag template = new CompoundTag();
        template.putString("name", bodyName);
        template.put("c", body.save());
        VanityData.putDesign(template, bodyDesign);
        data.templates().add(template);
        line(player, VanityEgo.say(player, "template_save", bodyName, Math.round(cost)), false);
        VanityEgo.admire(player);
    }

    /** Pushes the full panel state to the client (and opens the panel when asked). */
    public static void sendSnapshot(ServerPlayer player, boolean open) {
        // Equipped slots are trimmed before the data is copied, so the client never receives slots
        // beyond what the trim keeps.
        ManasSkillInstance instance = VanityHelper.any(player);
        if (instance == null || !(instance.getSkill() instanceof AbstractVanitySkill skill)) return;
        VanityTier tier = skill.tier(instance, player);
        VanityData data = VanityData.of(instance);
        VanityHelper.trimEquipped(skill, instance, player, data);
        VanityConfig cfg = VanityConfig.get();
        CompoundTag tag = new CompoundTag();
        // The root is copied so the packet tag does not share mutable state with the skill's
        // stored data.
        tag.put("data", data.root().copy());
        tag.putBoolean("vainglory", tier.vainglory());
        tag.putBoolean("luzbel", tier.luzbel());
        tag.putBoolean("mastered", tier.mastered());
        tag.putInt("slots", tier.equipSlots());
        tag.putInt("templateCap", tier.templates());
        tag.putInt("powerCap", tier.powerCap());
        tag.putInt("spellCap", tier.customSpells());
        tag.putInt("customCap", tier.customSkillModes());
        tag.putInt("threshold", cfg.miningComponentThreshold);
        tag.putInt("unlocked", data.unlockedComponents());
        tag.putInt("complete", data.completeSources());
        tag.putInt("evolveNeed", cfg.evolutionSources);
        tag.putDouble("saveCost", cfg.templateSaveCost);
        tag.putDouble("powerBonus", cfg.instabilityPowerBonus);
        // The configured maximums are scaled by the tier, so a misfireMax of 0.2 with a scale of
        // 0.5 sends 0.1.
        tag.putDouble("misfireMax", cfg.misfireMax * tier.misfireScale());
        tag.putDouble("backfireMax", cfg.backfireMax * tier.misfireScale());
        tag.putInt("queueCap", cfg.vainglory.queueSize);
        if (tier.vainglory()) {
            // For each queued job, the copy gets progress and time left computed from the current
            // game time, leaving the stored jobs unchanged.
            long now = player.level().getGameTime();
            tag.putInt("modTicks", VanityForge.duration(instance, player, 1)); // per-mode base
            ListTag queue = new ListTag();
            for (Tag t : data.queue()) {
                CompoundTag job = ((CompoundTag) t).copy();
                job.putFloat("progress", VanityForge.progress(job, now));
                job.putLong("left", VanityForge.left(job, now));
                queue.add(job);
            }
            tag.put("queue", queue);
            // Eligible bases: skill → {total, complete}; list only fully complete ones.
            Map<String, int[]> skills = new LinkedHashMap<>();
            // Sources are counted per skill id in first-seen order.
            for (VanityData.Source src : data.sources()) {
                int[] counts = skills.computeIfAbsent(src.skillId(), k -> new int[2]);
                counts[0]++;
                if (src.complete()) counts[1]++;
            }
            ListTag forge = new ListTag();
            for (Map.Entry<String, int[]> e : skills.entrySet()) {
                // A skill is listed only when all its sources are complete. A skill with 2 of 3
                // complete is skipped, while 3 of 3 gives a row with modes 3 and that duration.
                if (e.getValue()[0] != e.getValue()[1]) continue;
                CompoundTag row = new CompoundTag();
                row.putString("skill", e.getKey());
                row.putInt("modes", e.getValue()[0]);
                row.putInt("ticks", VanityForge.duration(instance, player, e.getValue()[0]));
                forge.add(row);
            }
            tag.put("forge", forge);
        }
        // A pending dialogue line and notice ride this snapshot once, as encoded components.
        Line line = LINES.remove(player.getUUID());
        if (line != null) {
            tag.put("ego", encode(line.text(), player));
            tag.putBoolean("egoBad", line.bad());
            tag.put("speaker", encode(VanityEgo.speaker(player, instance.getDisplayName()), player));
        }
        Line notice = NOTICES.remove(player.getUUID());
        if (notice != null) {
            tag.put("notice", encode(notice.text(), player));
            tag.putBoolean("noticeBad", notice.bad());
        }
        // The snapshot packet is sent to this player only, with the open flag passed through.
        PacketDistributor.sendToPlayer(player, new VanitySnapshotPacket(0, open, tag));
    }
}
