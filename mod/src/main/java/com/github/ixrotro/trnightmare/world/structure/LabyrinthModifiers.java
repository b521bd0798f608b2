/*
 * Enforces per-floor challenge modifiers inside labyrinth structures. Each of floors 1 to 10 gets
 * a bitmask of LabyrinthModifier values, rolled once from the world seed and the labyrinth's
 * origin chunk and then cached in per-level saved data. Callers pass update the player's structure
 * and floor; it builds an Active record on entry, drives hunters and the countdown while the
 * player stays, and leave undoes attribute changes, muted gear, the boss bar and hunters when the
 * floor, dimension or eligibility changes. Skill hooks and NeoForge event handlers read the shared
 * ACTIVE and MUTED maps to refuse casts, hide enchantments and police hunter mobs. Expired timers
 * queue a floor reset in saved data, and the server tick performs it once the floor is empty and
 * loaded; forward progress through changed clears timers and pays out a once-per-floor reward.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-floor modifiers: each floor of a labyrinth may roll one or more
 * challenges. The ruleset is a {@link LabyrinthModifier} bitmask rolled
 * deterministically from the world seed on first use, and it is enforced for
 * the whole time a player is on that floor.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthModifiers {
    /** Modifier id for the magicule-drought regeneration penalty. */
    private static final ResourceLocation DROUGHT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_magicule_drought");
    /** Follow-range bump on labyrinth hunters so they actually find their quarry. */
    private static final ResourceLocation HUNTER_RANGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_hunter_range");
    /** Player NBT compound: {@code key:floor -> ticks remaining} for time-limited floors. */
    private static final String TIMERS_TAG = "trnightmare_labyrinth_timers";
    /** Persistent-data key holding the UUID of the player a hunter was summoned for. */
    private static final String HUNTER_OWNER = "trnightmare_labyrinth_hunter_owner";

    /**
     * Cast categories are single bits, so a set of blocked categories fits in one int:
     * blockedCategories ORs two of them together and locked tests a skill's bit against that set
     * with a bitwise AND.
     */
    private static final int CAT_BATTLEWILL = 0b001;
    private static final int CAT_MAGIC      = 0b010;
    private static final int CAT_SKILL      = 0b100;

    /** Per-player active floor state. */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();
    /** Item stacks whose enchantments are muted, by owning player (Engrave Lock). */
    private static final Map<ItemStack, UUID> MUTED = new ConcurrentHashMap<>();

    /**
     * Never instantiated; all state is static and shared by every player on the server.
     */
    private LabyrinthModifiers() {}

    /** A player's live state on one modified floor. */
    private static final class Active {
        /**
         * Dimension the floor was entered in. update compares it with the player's current
         * dimension, so changing dimension tears the state down.
         */
        final ResourceKey<Level> dimension;
        /**
         * The labyrinth's origin chunk packed into a long. Masks, timers, claims and pending
         * resets are all filed under this same key.
         */
        final long key;
        final int floor;
        final int mask;
        /**
         * Game time at entry. hunt measures elapsed ticks from here to decide how many hunters may
         * exist at once.
         */
        final long enteredAt;
        /**
         * Skill ids sealed for this player on this floor. seal fills it on entry and leave empties
         * it.
         */
        final Set<ResourceLocation> sealed = new HashSet<>();
        /**
         * UUIDs of the hunters summoned for this player. onJoin only lets a tagged hunter into the
         * world when its UUID is in some Active's list.
         */
        final List<UUID> hunters = new ArrayList<>();
        /**
         * Game time before which no new hunter is spawned. Spawns, kills and vanishings all push
         * it later.
         */
        long nextHuntAt;
        /**
         * Full countdown length in ticks. It is the boss bar's denominator, and tick falls back to
         * it when no persisted timer exists.
         */
        int total;
        /**
         * Countdown bar, created only on time-limited floors. It is null otherwise and after
         * leave.
         */
        ServerBossEvent bar;

        Active(ResourceKey<Level> dimension, long key, int floor, int mask, long enteredAt) {
            this.dimension = dimension;
            this.key = key;
            this.floor = floor;
            this.mask = mask;
            this.enteredAt = enteredAt;
        }

        /**
         * Tests one modifier against this floor's rolled mask through LabyrinthModifier.in.
         */
        boolean has(LabyrinthModifier modifier) {
            return modifier.in(mask);
        }
    }

    /**
     * Registers the ManasCore skill hooks and then LabyrinthRules' own hooks. Each skill hook
     * cancels the dispatch with interruptFalse when refuse says so, and passes otherwise.
     */
    public static void registerArchitecturyHooks() {
        // Both fire before the cast resolves.
        SkillEvents.ACTIVATE_SKILL.register((changeable, owner, keyNumber, mode) -> {
            ManasSkillInstance instance = changeable.get();
            // A null instance passes through untouched instead of being refused.
            return instance != null && refuse(owner, instance)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        SkillEvents.TOGGLE_SKILL.register((changeable, owner) -> {
            ManasSkillInstance instance = changeable.get();
            // Turning a skill OFF is always allowed; only switching it on is refused.
            return instance != null && !instance.isToggled() && refuse(owner, instance)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        LabyrinthRules.registerArchitecturyHooks();
    }

    /**
     * Whether this skill is sealed on the player's current floor. Unlike
     * {@link #refuse}, it sends no message.
     */
    public static boolean isSealed(LivingEntity entity, ManasSkillInstance instance) {
        // Cheap exits come first. While no player is on a modified floor the map lookup is
        // skipped, and non-players and client-side entities are never reported as sealed.
        if (ACTIVE.isEmpty() || !(entity instanceof ServerPlayer) || entity.level().isClientSide()) {
            return false;
        }
        Active active = ACTIVE.get(entity.getUUID());
        // Same membership test as refuse's first branch, but silent, so callers can query it every
        // tick without messaging the player.
        return active != null && !active.sealed.isEmpty()
                && active.sealed.contains(instance.getSkillId());
    }

    /** Whether the player's floor forbids engravings (the engrave lock modifier). */
    public static boolean engraveLocked(LivingEntity entity) {
        // Same guard as isSealed: engraving can only be locked for a server player who has live
        // floor state.
        if (ACTIVE.isEmpty() || !(entity instanceof ServerPlayer) || entity.level().isClientSide()) {
            return false;
        }
        Active active = ACTIVE.get(entity.getUUID());
        return active != null && active.has(LabyrinthModifier.ENGRAVE_LOCK);
    }

    /**
     * Classifies a skill by type. Battlewill and Magic subclasses get their own bits, and
     * everything else, including skills that are not Tensura skills, counts as a skill.
     */
    private static int category(ManasSkill skill) {
        if (skill instanceof Battlewill) return CAT_BATTLEWILL;
        if (skill instanceof Magic) return CAT_MAGIC;
        return CAT_SKILL;
    }

    /**
     * Resistance-type Tensura skills count as passive and escape the category locks, but seal can
     * still seal them by id.
     */
    private static boolean passive(ManasSkill skill) {
        return skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.RESISTANCE;
    }

    /** Which cast categories the active modifier currently forbids. */
    private static int blockedCategories(Active active) {
        // Each lock names the one category still allowed and blocks the other two. On a
        // battlewill-lock floor this returns 0b110, so a Magic cast (0b010) ANDs to non-zero and
        // is refused. The checks run in this fixed order, and roll keeps at most one lock per
        // floor.
        if (active.has(LabyrinthModifier.BATTLEWILL_LOCK)) return CAT_MAGIC | CAT_SKILL;
        if (active.has(LabyrinthModifier.MAGIC_LOCK)) return CAT_BATTLEWILL | CAT_SKILL;
        if (active.has(LabyrinthModifier.SKILL_LOCK)) return CAT_BATTLEWILL | CAT_MAGIC;
        return 0;
    }

    /**
     * Returns the first lock modifier, in enum order, that the mask contains. It is used only to
     * name the lock in the refusal message, and it returns null when the floor has no lock.
     */
    private static LabyrinthModifier lockOf(Active active) {
        for (LabyrinthModifier modifier : LabyrinthModifier.values()) {
            if (modifier.isLock() && active.has(modifier)) return modifier;
        }
        return null;
    }

    /** Whether the floor's lock forbids this instance. Resistance skills are exempt. */
    private static boolean locked(Active active, ManasSkillInstance instance) {
        // A skill instance with no skill object is never locked.
        ManasSkill skill = instance.getSkill();
        return skill != null && !passive(skill)
                && (blockedCategories(active) & category(skill)) != 0;
    }

    /**
     * The gate shared by the activate and toggle hooks. Returns true when the
     * dispatch must be cancelled, messaging the player through the action bar.
     */
    private static boolean refuse(LivingEntity owner, ManasSkillInstance instance) {
        // Mirrors isSealed's guard: only a server player with an Active entry can be refused.
        if (ACTIVE.isEmpty() || !(owner instanceof ServerPlayer player) || owner.level().isClientSide()) {
            return false;
        }
        Active active = ACTIVE.get(player.getUUID());
        if (active == null) return false;
        // Seals are checked before locks, so a skill that is both sealed and locked shows the
        // sealed-skill message. The true flag puts the message on the action bar instead of in
        // chat.
        if (active.sealed.contains(instance.getSkillId())) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.labyrinth.modifier.sealed_skill",
                            instance.getDisplayName())
                            .withStyle(LabyrinthModifier.SEALED_SKILLS.color()), true);
            return true;
        }
        if (locked(active, instance)) {
            // If no lock modifier is found, an empty title is used so the translated message still
            // has both arguments.
            LabyrinthModifier lock = lockOf(active);
            player.displayClientMessage(
                    Component.translatable("trnightmare.labyrinth.modifier.blocked",
                            lock == null ? Component.empty() : lock.title(),
                            instance.getDisplayName())
                            .withStyle(ChatFormatting.RED), true);
            return true;
        }
        return false;
    }

    /* ----------------------------------------------------------------------
     *  Rolling
     * -------------------------------------------------------------------- */

    /**
     * The modifier bitmask for one floor of one labyrinth, rolling it on first
     * use and caching it in the level's saved data. The roll depends only on
     * the world seed and the labyrinth's origin chunk.
     */
    public static int mask(ServerLevel level, StructureStart start, int floor) {
        // Floors outside 1 to 10, an invalid structure start, or modifiers disabled in config all
        // give 0, which means an unmodified floor; update treats 0 as nothing to enforce.
        if (floor < 1 || floor > 10
                || !start.isValid() || !LabyrinthConfig.get().modifiersEnabled) {
            return 0;
        }
        // The floor number is the array index, because the cached array has 11 slots with slot 0
        // unused.
        return masks(level, start.getChunkPos().toLong())[floor];
    }

    /** All floors' masks (index 0 unused). */
    public static int[] floorMasks(ServerLevel level, long key) {
        // When modifiers are disabled this returns all zeros without touching saved data, so
        // nothing is rolled or cached.
        if (!LabyrinthConfig.get().modifiersEnabled) return new int[11];
        // Returns a copy so callers cannot change the array cached in saved data.
        return masks(level, key).clone();
    }

    /**
     * Reads the cache, rolls on a miss and marks the data dirty so the roll is saved. A labyrinth
     * that is already cached is not re-rolled when the config changes later.
     */
    private static int[] masks(ServerLevel level, long key) {
        Data data = Data.get(level);
        int[] masks = data.masks.get(key);
        if (masks == null) {
            masks = roll(level.getSeed(), key);
            data.masks.put(key, masks);
            data.setDirty();
        }
        return masks;
    }

    /**
     * Per-floor array list in the "clamp to last" idiom: a one-element list is
     * a flat value for every floor, a short list climbs and then flattens.
     */
    private static int count(List<? extends Number> values, int floor, int fallback) {
        // A missing or empty list gives the fallback for every floor.
        if (values == null || values.isEmpty()) return fallback;
        // Clamps the index to the last entry. With [1, 2, 3], floor 1 reads 1, floor 3 reads 3,
        // and floor 7 still reads 3. Negative values become 0 and null entries give the fallback.
        Number value = values.get(Math.min(values.size() - 1, floor - 1));
        return value == null ? fallback : Math.max(0, value.intValue());
    }

    /**
     * Config weight of one modifier on one floor, or zero below that modifier's minimum floor.
     */
    private static int weight(LabyrinthModifier modifier, int floor, LabyrinthConfig config) {
        int raw;
        int minimum;
        switch (modifier) {
            case MAGICULE_DROUGHT -> { raw = config.magiculeDroughtWeight; minimum = config.magiculeDroughtMinFloor; }
            case BATTLEWILL_LOCK  -> { raw = config.battlewillLockWeight;  minimum = config.battlewillLockMinFloor; }
            case MAGIC_LOCK       -> { raw = config.magicLockWeight;       minimum = config.magicLockMinFloor; }
            case SKILL_LOCK       -> { raw = config.skillLockWeight;       minimum = config.skillLockMinFloor; }
            case ENGRAVE_LOCK     -> { raw = config.engraveLockWeight;     minimum = config.engraveLockMinFloor; }
            case SEALED_SKILLS    -> { raw = config.sealedSkillsWeight;    minimum = config.sealedSkillsMinFloor; }
            case HUNTED           -> { raw = config.huntedWeight;          minimum = config.huntedMinFloor; }
            // Any modifier not named above, the time limit among them, uses the time-limit
            // settings.
            default               -> { raw = config.timeLimitWeight;       minimum = config.timeLimitMinFloor; }
        }
        // Negative weights count as zero. With a minimum floor of 4, floors 1 to 3 get weight 0,
        // so the modifier cannot be drawn there.
        return floor < minimum ? 0 : Math.max(0, raw);
    }

    /**
     * Builds all ten floor masks in one pass and leaves index 0 at 0.
     */
    private static int[] roll(long seed, long key) {
        LabyrinthConfig config = LabyrinthConfig.get();
        int[] masks = new int[11];
        for (int floor = 1; floor <= 10; floor++) {
            // Each floor's generator is seeded by XOR-ing the world seed with scaled labyrinth-key
            // and floor terms. The same world and labyrinth always reproduce the same masks, while
            // each floor draws from its own stream.
            RandomSource random = RandomSource.create(seed
                    ^ (key * -7046029254386353131L)
                    ^ (floor * 7146057691288625177L));
            // If the min list gives 1 and the max list gives 3, then wanted = 1 + nextInt(3), that
            // is 1, 2 or 3 modifiers. max is raised to at least min so nextInt always gets a
            // positive bound, and the max list falls back to min when it is absent.
            int min = count(config.modifierMinCount, floor, 0);
            int max = Math.max(min, count(config.modifierMaxCount, floor, min));
            int wanted = min + random.nextInt(max - min + 1);
            // Mutable copy of every modifier. Each chosen one is removed, so a floor never gets
            // the same modifier twice.
            List<LabyrinthModifier> pool = new ArrayList<>(List.of(LabyrinthModifier.values()));
            int mask = 0;
            for (int i = 0; i < wanted; i++) {
                int total = 0;
                for (LabyrinthModifier modifier : pool) total += weight(modifier, floor, config);
                // When nothing left has a positive weight, for example on a floor below every
                // minimum, the draw stops early with fewer modifiers than wanted.
                if (total <= 0) break;
                // Weighted pick by subtraction. With remaining weights 3, 0 and 5 (total 8) and
                // pick 4, the first leaves 1, the zero-weight one leaves 1, and the third takes it
                // to -4 and is chosen. A zero-weight modifier can never be picked.
                int pick = random.nextInt(total);
                LabyrinthModifier chosen = null;
                for (LabyrinthModifier modifier : pool) {
                    pick -= weight(modifier, floor, config);
                    if (pick < 0) { chosen = modifier; break; }
                }
                if (chosen == null) break;
                mask |= chosen.bit();
                pool.remove(chosen);
                // At most one lock per floor.
                if (chosen.isLock()) pool.removeIf(LabyrinthModifier::isLock);
            }
            masks[floor] = mask;
        }
        return masks;
    }

    /**
     * The "themed" subtitle appended to a floor title: the theme name, plus a
     * red modifier count when the floor rolled any.
     */
    static net.minecraft.network.chat.MutableComponent subtitle(LabyrinthTheme theme, int mask) {
        net.minecraft.network.chat.MutableComponent name = Component.translatable(
                "trnightmare.labyrinth.theme." + theme.id()).withStyle(theme.color());
        // Each set bit is one modifier, so bitCount is the number of challenges; a count of 1 uses
        // the singular translation key.
        int count = Integer.bitCount(mask);
        if (count == 0) return name;
        Component tally = Component.translatable(
                count == 1 ? "trnightmare.labyrinth.modifier.count_one"
                        : "trnightmare.labyrinth.modifier.count", count)
                .withStyle(ChatFormatting.RED);
        return Component.translatable("trnightmare.labyrinth.modifier.subtitle", name, tally);
    }

    /** Lists the floor's challenges in detail — the fine print behind the count. */
    static void announce(ServerPlayer player, LabyrinthTheme theme, int floor, int mask) {
        // Prints nothing for an unmodified floor.
        if (mask == 0) return;
        player.displayClientMessage(Component.translatable(
                "trnightmare.labyrinth.modifier.header", floor)
                .withStyle(theme.color(), ChatFormatting.BOLD), false);
        // Lines follow the order LabyrinthModifier.of returns them in.
        for (LabyrinthModifier modifier : LabyrinthModifier.of(mask)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.labyrinth.modifier.line", modifier.title(), modifier.description()),
                    false);
        }
    }

    /**
     * Forward floor progression: clear the time-limit timers of the floors
     * passed, and grant the completion reward when the next floor is reached.
     */
    static void changed(ServerPlayer player, StructureStart start, int last, int floor) {
        // Only forward movement between real floors counts. Going down, staying on the same floor,
        // or arriving from outside (last 0) does nothing.
        if (floor <= 0 || last <= 0 || floor <= last || !start.isValid()) return;
        ServerLevel level = player.serverLevel();
        long key = start.getChunkPos().toLong();
        CompoundTag timers = player.getPersistentData().getCompound(TIMERS_TAG);
        boolean dirty = false;
        // Clears the persisted countdown of every floor below the new one, so a floor left behind
        // cannot later expire or resume a stale clock.
        for (int passed = 1; passed < floor; passed++) {
            if (timers.contains(timerKey(key, passed))) {
                timers.remove(timerKey(key, passed));
                dirty = true;
            }
        }
        if (dirty) player.getPersistentData().put(TIMERS_TAG, timers);
        // The reward is paid only for climbing exactly one floor, and it is for the floor just
        // cleared (last). Jumping from 2 to 4 clears the timers but pays nothing.
        if (floor == last + 1) reward(player, level, start, key, last);
    }

    /**
     * The payout for clearing {@code floor}. The modifiers' severity buys more
     * rolls from that tier's vault table. Once per player per floor, via a
     * ledger kept in the level's saved data.
     */
    private static void reward(ServerPlayer player, ServerLevel level, StructureStart start,
                               long key, int floor) {
        LabyrinthConfig config = LabyrinthConfig.get();
        // Rolls are based on the cleared floor's own mask, so an unmodified floor or a zero
        // rolls-per-severity setting pays nothing.
        int mask = mask(level, start, floor);
        if (mask == 0 || config.rewardRollsPerSeverity <= 0) return;

        Data data = Data.get(level);
        // Claims are keyed by labyrinth, then player, then one bit per floor: clearing floor 3
        // sets bit 1 << 3 = 8. The bit is recorded and marked dirty before any loot is generated.
        Map<UUID, Integer> claims = data.claims.computeIfAbsent(key, k -> new HashMap<>());
        int claimed = claims.getOrDefault(player.getUUID(), 0);
        if ((claimed & (1 << floor)) != 0) return;
        claims.put(player.getUUID(), claimed | (1 << floor));
        data.setDirty();

        // Severity times rolls-per-severity, rounded, then held between 1 and rewardMaxRolls, with
        // a cap of at least 1. For example, a severity of 2.5 at 2 rolls each gives 5, cut to the
        // cap if the cap is lower.
        int rolls = Mth.clamp(
                (int) Math.round(LabyrinthModifier.severity(mask) * config.rewardRollsPerSeverity),
                1, Math.max(1, config.rewardMaxRolls));

        // One vault table per pair of floors.
        int tier = (floor - 1) / 2 + 1;
        // The tier maps floors 1-2 to 1, 3-4 to 2, and so on up to 9-10 as 5. It selects
        // chests/labyrinth_tierN_vault from the server's reloadable loot registries.
        LootTable table = level.getServer().reloadableRegistries().getLootTable(ResourceKey.create(
                Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("trnightmare",
                        "chests/labyrinth_tier" + tier + "_vault")));
        // Chest-context parameters placed at the player, with the player's luck applied.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        // Each roll is a separate draw from the table. Stacks that do not fit in the inventory are
        // dropped at the player.
        for (int i = 0; i < rolls; i++) {
            for (ItemStack stack : table.getRandomItems(params)) {
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
        }
        VoidFxEntity.spawn(level, 15, player.position(),
                new Vec3(3.0, 0.0, 0.0), 1.6f, 26);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8f, 0.7f);
        player.displayClientMessage(Component.translatable(
                "trnightmare.labyrinth.modifier.reward", floor, rolls).withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Builds the timer compound key "labyrinthKey:floor"; key 123 on floor 4 gives "123:4", so
     * floors of different labyrinths never share a timer.
     */
    private static String timerKey(long key, int floor) {
        return key + ":" + floor;
    }

    /* ----------------------------------------------------------------------
     *  Per-player maintenance (entry / drift / leave)
     * -------------------------------------------------------------------- */

    static void update(ServerPlayer player, StructureStart start, int floor) {
        // On each call this tears the state down, re-enters, or only ticks, depending on where the
        // caller says the player stands.
        Active active = ACTIVE.get(player.getUUID());
        // No labyrinth, no floor, modifiers switched off or spectating: tear
        // down anything we set up.
        if (floor <= 0 || !start.isValid()
                || !LabyrinthConfig.get().modifiersEnabled || player.isSpectator()) {
            if (active != null) leave(player, active);
            return;
        }
        long key = start.getChunkPos().toLong();
        // Any change of labyrinth, floor or dimension is a full leave followed by a fresh enter,
        // so per-floor effects never carry from one floor to another.
        if (active != null && (active.key != key || active.floor != floor
                || active.dimension != player.level().dimension())) {
            leave(player, active);
            active = null;
        }
        if (active == null) {
            int mask = mask(player.serverLevel(), start, floor);
            // An unmodified floor gets no Active entry, which keeps ACTIVE small and lets the
            // hooks' isEmpty exits stay cheap.
            if (mask == 0) return;
            active = enter(player, start, key, floor, mask);
        }
        // The tick also runs on the call that entered the floor.
        tick(player, start, active);
    }

    private static Active enter(ServerPlayer player, StructureStart start, long key,
                                int floor, int mask) {
        ServerLevel level = player.serverLevel();
        LabyrinthConfig config = LabyrinthConfig.get();
        long now = level.getGameTime();
        Active active = new Active(level.dimension(), key, floor, mask, now);
        // The state is stored in ACTIVE before effects are applied. leave later removes exactly
        // this instance.
        ACTIVE.put(player.getUUID(), active);

        if (active.has(LabyrinthModifier.MAGICULE_DROUGHT)) {
            AttributeInstance regen = player.getAttribute(
                    TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
            if (regen != null) {
                regen.removeModifier(DROUGHT_ID);
                // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount). A configured
                // multiplier of 0.25 becomes -0.75, which leaves a quarter of normal regeneration;
                // the clamp keeps the result between none and normal. Removing first avoids a
                // second modifier under the same id.
                regen.addTransientModifier(new AttributeModifier(DROUGHT_ID,
                        Mth.clamp(config.droughtRegenMultiplier, 0.0, 1.0) - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        // Sealing happens before silenceToggles, so toggled skills that were just sealed are
        // switched off too.
        if (active.has(LabyrinthModifier.SEALED_SKILLS)) {
            seal(player, active, config);
        }
        // Switch off toggled skills that are now sealed or locked.
        if (blockedCategories(active) != 0 || !active.sealed.isEmpty()) {
            silenceToggles(player, active);
        }

        // Gear is muted at once on entry; onPlayerTickPre keeps muting it every tick while the
        // floor is active.
        if (active.has(LabyrinthModifier.ENGRAVE_LOCK)) mute(player);

        if (active.has(LabyrinthModifier.HUNTED)) {
            // The first hunter waits at least 5 seconds. At 20 ticks per second, a setting of 30
            // delays it by 600 ticks from entry.
            active.nextHuntAt = now + 20L * Math.max(5, config.hunterFirstSeconds);
        }

        if (active.has(LabyrinthModifier.TIME_LIMIT)) {
            // Countdown length in ticks: base seconds plus per-floor seconds times the floor, with
            // a minimum of 30 seconds. With a base of 300 and 30 per floor, floor 4 gets 420
            // seconds, or 8400 ticks.
            active.total = Math.max(30, config.timeLimitSeconds
                    + config.timeLimitPerFloorSeconds * floor) * 20;
            // The PERSISTED remaining time is the truth: re-entering a floor you
            // abandoned must not refund the clock.
            CompoundTag timers = player.getPersistentData().getCompound(TIMERS_TAG);
            // Only a missing timer is seeded with the full length; an existing timer keeps its
            // persisted remainder.
            if (!timers.contains(timerKey(key, floor))) {
                timers.putInt(timerKey(key, floor), active.total);
                player.getPersistentData().put(TIMERS_TAG, timers);
            }
            // A red notched bar with 20 segments; refreshBar sets its name, progress and colour.
            active.bar = new ServerBossEvent(Component.empty(), BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.NOTCHED_20);
            active.bar.addPlayer(player);
            // Shows the persisted remainder rather than the fresh total, so a re-entered floor
            // displays the time actually left.
            refreshBar(player, active, timers.getInt(timerKey(key, floor)));
        }
        return active;
    }

    /** Rolls the floor's sealed skills for this player and lists them. */
    private static void seal(ServerPlayer player, Active active, LabyrinthConfig config) {
        // Pool entries are either plain skill ids or "#"-prefixed skill tags. Blank or unparsable
        // entries are skipped.
        Set<ResourceLocation> ids = new HashSet<>();
        List<TagKey<ManasSkill>> tags = new ArrayList<>();
        for (String entry : config.sealedSkillPool) {
            if (entry == null || entry.isBlank()) continue;
            String value = entry.trim();
            boolean tag = value.startsWith("#");
            ResourceLocation location = ResourceLocation.tryParse(tag ? value.substring(1) : value);
            if (location == null) continue;
            if (tag) tags.add(TagKey.create(SkillAPI.getSkillRegistryKey(), location));
            else ids.add(location);
        }
        List<ManasSkillInstance> owned = new ArrayList<>();
        Skills storage = SkillAPI.getSkillsFrom(player);
        // Candidates are learned, non-temporary skills with a skill object that match a listed id
        // or any listed tag.
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (instance.getSkill() == null || instance.isTemporarySkill()) continue;
            boolean match = ids.contains(instance.getSkillId());
            for (int i = 0; !match && i < tags.size(); i++) match = instance.is(tags.get(i));
            if (match) owned.add(instance);
        }
        // Stable order before the random draw, so the same skills are sealed
        // on every re-entry.
        owned.sort((a, b) -> a.getSkillId().toString().compareTo(b.getSkillId().toString()));

        // The seed combines the labyrinth key, the floor and the player's UUID bits. The same
        // player on the same floor therefore seals the same skills on every entry, while other
        // players and floors differ.
        RandomSource random = RandomSource.create(active.key * 31L + active.floor * 7919L
                + player.getUUID().getLeastSignificantBits());
        int min = Math.max(0, config.sealedSkillMin);
        int max = Math.max(min, config.sealedSkillMax);
        // The draw count lies between sealedSkillMin and sealedSkillMax but never exceeds what the
        // player owns. With min 1, max 3 and only two matching skills, at most 2 are sealed.
        int wanted = Math.min(owned.size(), min + random.nextInt(max - min + 1));
        List<Component> names = new ArrayList<>();
        for (int i = 0; i < wanted; i++) {
            // Each pick is removed from owned, so a skill is sealed at most once.
            ManasSkillInstance instance = owned.remove(random.nextInt(owned.size()));
            active.sealed.add(instance.getSkillId());
            names.add(instance.getDisplayName());
        }

        // A player with nothing to seal still gets a message saying so.
        if (names.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.labyrinth.modifier.sealed_none").withStyle(ChatFormatting.GRAY), false);
        } else {
            MutableComponent list = Component.empty();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) list.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                list.append(names.get(i));
            }
            player.displayClientMessage(Component.translatable(
                    "trnightmare.labyrinth.modifier.sealed_list", list)
                    .withStyle(LabyrinthModifier.SEALED_SKILLS.color()), false);
        }
    }

    /** Switches off every toggled skill that is sealed or locked on this floor. */
    private static void silenceToggles(ServerPlayer player, Active active) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        // Iterates a copy of the learned skills, so the loop is not disturbed if toggling off
        // changes the stored collection.
        for (ManasSkillInstance instance : new ArrayList<>(storage.getLearnedSkills())) {
            if (!instance.isToggled() || instance.getSkill() == null) continue;
            if (!active.sealed.contains(instance.getSkillId()) && !locked(active, instance)) continue;
            // Clears the toggle, runs the skill's own toggle-off logic, then marks both the
            // instance and the storage dirty.
            instance.setToggled(false);
            instance.onToggleOff(player);
            instance.markDirty();
            storage.checkAndMarkDirty(instance);
        }
    }

    /**
     * No bar means the floor has no time limit, so there is nothing to refresh.
     */
    private static void refreshBar(ServerPlayer player, Active active, int remaining) {
        if (active.bar == null) return;
        // Rounds ticks up to whole seconds. 1201 ticks gives 61 seconds, shown as 1:01; 1200 gives
        // 1:00; a negative remainder shows 0:00.
        int seconds = Math.max(0, (remaining + 19) / 20);
        Component time = Component.literal(String.format("%d:%02d", seconds / 60, seconds % 60));
        active.bar.setName(Component.translatable(
                "trnightmare.labyrinth.modifier.timer", active.floor, time)
                .withStyle(ChatFormatting.RED));
        // Progress is remaining over total, held between 0 and 1; the max(1) prevents a division
        // by zero.
        active.bar.setProgress(Mth.clamp(remaining / (float) Math.max(1, active.total), 0f, 1f));
        // Turns red for the last minute and is yellow before that.
        active.bar.setColor(seconds <= 60 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
    }

    private static void tick(ServerPlayer player, StructureStart start, Active active) {
        ServerLevel level = player.serverLevel();
        // Hunting runs before the countdown, so a floor that expires on this call has already had
        // its hunters swept.
        if (active.has(LabyrinthModifier.HUNTED)) hunt(player, level, start, active);

        // Creative players lose no time, and their stored remainder is left as it is.
        if (active.has(LabyrinthModifier.TIME_LIMIT) && !player.isCreative()) {
            CompoundTag timers = player.getPersistentData().getCompound(TIMERS_TAG);
            String id = timerKey(active.key, active.floor);
            // Each call charges 20 ticks, one second. If no entry is stored, the count starts from
            // the full total.
            int remaining = (timers.contains(id) ? timers.getInt(id) : active.total) - 20;
            // At zero the entry is removed before expire, so the next visit to this floor seeds a
            // fresh clock.
            if (remaining <= 0) {
                timers.remove(id);
                player.getPersistentData().put(TIMERS_TAG, timers);
                expire(player, level, start, active);
                return;
            }
            timers.putInt(id, remaining);
            player.getPersistentData().put(TIMERS_TAG, timers);
            refreshBar(player, active, remaining);
            int seconds = remaining / 20;
            // Warnings fire when the whole seconds left equal 60 or 10. Because each call
            // subtracts exactly 20 ticks, one call lands on each; for example, 1210 ticks reads as
            // 60.
            if (seconds == 60 || seconds == 10) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.labyrinth.modifier.timer_warning", seconds)
                        .withStyle(ChatFormatting.RED), true);
                level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.PLAYERS, 1.0f, 0.5f);
            }
        }
    }

    /* ----------------------------------------------------------------------
     *  Hunted — escalating hunter summons
     * -------------------------------------------------------------------- */

    private static void hunt(ServerPlayer player, ServerLevel level, StructureStart start, Active active) {
        LabyrinthConfig config = LabyrinthConfig.get();
        long now = level.getGameTime();

        // Sweep the pack: dead ones are dropped, distant or floor-strayed ones vanish.
        Iterator<UUID> it = active.hunters.iterator();
        // Sweeps the tracked hunters first, so the pack-size check below counts only live, nearby
        // ones.
        while (it.hasNext()) {
            Entity entity = level.getEntity(it.next());
            // Hunters that are unloaded, dead or removed are simply forgotten.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved()) {
                it.remove();
                continue;
            }
            // A hunter more than 64 blocks away (compared squared, against 4096) or off the
            // player's floor is discarded. The next summon is then pushed at least 200 ticks, ten
            // seconds, out.
            if (mob.distanceToSqr(player) > 64.0 * 64.0
                    || LabyrinthEvents.floorIn(start, mob.blockPosition()) != active.floor) {
                vanish(level, mob);
                it.remove();
                active.nextHuntAt = Math.max(active.nextHuntAt, now + 200L);
                continue;
            }
            // A hunter that lost its mark is simply re-targeted.
            if (!player.isCreative() && mob.getTarget() != player) mob.setTarget(player);
        }

        // The pack size grows with the time spent on the floor: one more
        // hunter is allowed per escalation interval, up to the cap.
        long escalate = 20L * Math.max(20, config.hunterEscalateSeconds);
        // The escalation step is at least 20 seconds. With hunterEscalateSeconds 60 (1200 ticks),
        // after 2500 ticks on the floor 1 + 2 = 3 hunters are allowed, unless hunterMax is
        // smaller.
        int allowed = Math.min(Math.max(1, config.hunterMax),
                1 + (int) ((now - active.enteredAt) / escalate));
        // Nothing spawns before nextHuntAt, when the pack is at its allowed size, or for a
        // creative player.
        if (now < active.nextHuntAt || active.hunters.size() >= allowed || player.isCreative()) return;
        // After a successful spawn the next one waits the hunter interval, at least 10 seconds.
        // After a failed spawn it retries in 100 ticks.
        active.nextHuntAt = spawnHunter(player, level, start, active)
                ? now + 20L * Math.max(10, config.hunterIntervalSeconds)
                : now + 100L;
    }

    /** A two-tall gap over solid ground with no fluid at the feet. */
    private static boolean free(ServerLevel level, net.minecraft.core.BlockPos feet) {
        // The feet and head blocks have no collision, the block below does, and there is no fluid
        // at the feet.
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                && level.getFluidState(feet).isEmpty();
    }

    private static net.minecraft.core.BlockPos hunterSpot(ServerPlayer player, ServerLevel level,
                                                          StructureStart start, int floor) {
        RandomSource random = level.random;
        // Tries up to 32 random bearings around the player at the player's Y, testing each at five
        // heights, and returns null when none qualifies.
        for (int attempt = 0; attempt < 32; attempt++) {
            // A random angle over a full turn in radians. The first 24 attempts land 9 to 18
            // blocks out; the last 8 fall back to 4 to 8 blocks.
            double angle = random.nextDouble() * 6.2831854820251465;
            // Mostly at a distance; the last tries drop in close, in case there
            // is no free spot further out.
            int distance = attempt < 24 ? 9 + random.nextInt(10) : 4 + random.nextInt(5);
            net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(
                    player.getX() + Math.cos(angle) * distance, player.getY(),
                    player.getZ() + Math.sin(angle) * distance);
            // Height offsets are tried nearest first: 0, +1, -1, +2, -2.
            for (int dy : new int[] {0, 1, -1, 2, -2}) {
                net.minecraft.core.BlockPos feet = base.above(dy);
                // The spot must be on the player's floor.
                if (free(level, feet)
                        && LabyrinthEvents.floorIn(start, feet) == floor) {
                    return feet;
                }
            }
        }
        return null;
    }

    private static boolean spawnHunter(ServerPlayer player, ServerLevel level,
                                       StructureStart start, Active active) {
        net.minecraft.core.BlockPos spot = hunterSpot(player, level, start, active.floor);
        if (spot == null) return false;
        // The mob type is drawn from the floor theme's spawner list. An id that is not in the
        // entity registry falls back to a zombie.
        LabyrinthTheme theme = LabyrinthEvents.themeOf(active.floor);
        String[] pool = theme.spawnerMobs();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.parse(pool[level.random.nextInt(pool.length)]))
                .orElse(EntityType.ZOMBIE);
        // A type that does not create a Mob aborts the spawn as a failure, so hunt retries
        // shortly.
        if (!(type.create(level) instanceof Mob mob)) return false;
        mob.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.random.nextFloat() * 360.0f, 0.0f);
        // The floor tag and the hunter tag are added here. The hunter tag is what onJoin, onDeath,
        // onDrops and onExperience test for.
        mob.addTag(LabyrinthMobBuffs.floorTag(active.floor));
        mob.addTag("trnightmare_labyrinth_hunter"); // no drops, no XP
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.MOB_SUMMONED, null);
        mob.setPersistenceRequired();               // a hunter that despawns is a hunter that escaped
        mob.setCustomName(Component.translatable("trnightmare.labyrinth.hunter.name", type.getDescription())
                .withStyle(theme.color(), ChatFormatting.BOLD));
        mob.setGlowingTag(true);
        // Storing the owner's UUID lets onDeath find the summoner's Active entry.
        mob.getPersistentData().putUUID(HUNTER_OWNER, player.getUUID());
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (range != null) {
            range.removeModifier(HUNTER_RANGE_ID);
            // Adds 48 blocks of follow range as a permanent modifier. The removeModifier just
            // before keeps the id from colliding.
            range.addPermanentModifier(new AttributeModifier(HUNTER_RANGE_ID, 48.0,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        mob.setTarget(player); // don't wait for the aggro scan: it is chasing NOW
        // Tracked before addFreshEntity because onJoin cancels any tagged hunter whose UUID is in
        // no Active list. Adding it afterwards would refuse this very spawn.
        active.hunters.add(mob.getUUID());
        // If the level rejects the mob, its UUID is untracked again and the spawn counts as a
        // failure.
        if (!level.addFreshEntity(mob)) {
            active.hunters.remove(mob.getUUID());
            return false;
        }
        VoidFxEntity.spawn(level, 15, net.minecraft.world.phys.Vec3.atBottomCenterOf(spot),
                new Vec3(6.0, 0.0, 0.0), 1.8f, 26);
        level.playSound(null, spot, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.6f, 0.6f);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.2f, 0.8f);
        player.displayClientMessage(Component.translatable("trnightmare.labyrinth.hunter.arrive")
                .withStyle(LabyrinthModifier.HUNTED.color()), true);
        return true;
    }

    /**
     * Plays the departure effects, then discards the mob. This removes it without a death, so
     * onDeath's effects and breather do not apply.
     */
    private static void vanish(ServerLevel level, Mob mob) {
        VoidFxEntity.spawn(level, 15, mob.position(),
                new Vec3(3.0, 0.0, 0.0), 1.4f, 26);
        level.playSound(null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 1.0f, 0.6f);
        mob.discard();
    }

    /* ----------------------------------------------------------------------
     *  Leaving the floor (or the game) — restore everything we touched
     * -------------------------------------------------------------------- */

    private static void leave(ServerPlayer player, Active active) {
        // The two-argument remove only drops the entry if it still maps to this Active, so a newer
        // state for the same player is not lost.
        ACTIVE.remove(player.getUUID(), active);
        AttributeInstance regen = player.getAttribute(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        // The drought modifier is removed whatever the mask; removing an id that is not present
        // does nothing.
        if (regen != null) regen.removeModifier(DROUGHT_ID);
        if (active.has(LabyrinthModifier.ENGRAVE_LOCK)) unmute(player);
        active.sealed.clear();
        if (active.bar != null) {
            active.bar.removeAllPlayers();
            active.bar = null;
        }
        // Hunters are looked up in the floor's own dimension, so they vanish even after the player
        // has changed dimension. With no server or level they are only forgotten.
        MinecraftServer server = player.getServer();
        ServerLevel level = server == null ? null : server.getLevel(active.dimension);
        if (level != null) {
            for (UUID id : active.hunters) {
                if (level.getEntity(id) instanceof Mob mob && mob.isAlive()) vanish(level, mob);
            }
        }
        active.hunters.clear();
    }

    /* ----------------------------------------------------------------------
     *  Engrave Lock — mute the enchantments on the player's gear
     * -------------------------------------------------------------------- */

    /** Removes one item's enchantment attribute modifiers from the player. */
    private static void strip(ServerPlayer player, ItemStack stack, EquipmentSlot slot) {
        // Removes, by modifier id, the attribute modifiers this stack's enchantments add for the
        // given slot.
        EnchantmentHelper.forEachModifier(stack, slot,
                (attribute, modifier) -> {
                    AttributeInstance instance = player.getAttributes().getInstance(attribute);
                    if (instance != null) instance.removeModifier(modifier.id());
                });
    }

    /**
     * Strips the enchantment attribute modifiers of newly worn equipment and
     * records every equipped and inventory stack as muted, so
     * {@link #onEnchantmentLevel} hides their enchantments. {@link #unmute}
     * re-applies the modifiers.
     */
    private static void mute(ServerPlayer player) {
        // Runs on entry and then on every player tick while the engrave lock applies.
        UUID id = player.getUUID();
        // An identity-based set, so stacks are tracked as objects and two matching stacks count
        // separately.
        Set<ItemStack> now = Collections.newSetFromMap(new IdentityHashMap<>());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            // Only stacks not yet muted need stripping.
            if (!MUTED.containsKey(stack)) strip(player, stack, slot);
            now.add(stack);
        }
        // Inventory stacks are recorded as muted but not stripped; only worn equipment goes
        // through strip.
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty()) now.add(stack);
        }
        // Drop stacks of this player that are no longer carried.
        MUTED.entrySet().removeIf(entry -> entry.getValue().equals(id) && !now.contains(entry.getKey()));
        // Maps every carried stack to this player. Newly worn stacks were already stripped above,
        // and this marks them so they are not stripped again.
        for (ItemStack stack : now) MUTED.put(stack, id);
    }

    /**
     * Forgets all of this player's muted stacks, then puts back the enchantment modifiers of the
     * gear currently worn.
     */
    private static void unmute(ServerPlayer player) {
        UUID id = player.getUUID();
        MUTED.entrySet().removeIf(entry -> entry.getValue().equals(id));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            EnchantmentHelper.forEachModifier(stack, slot,
                    (attribute, modifier) -> {
                        AttributeInstance instance = player.getAttributes().getInstance(attribute);
                        if (instance != null) {
                            // Removing before adding replaces any modifier with the same id
                            // instead of clashing with it. Transient modifiers are not saved with
                            // the player.
                            instance.removeModifier(modifier.id());
                            instance.addTransientModifier(modifier);
                        }
                    });
        }
    }

    /* ----------------------------------------------------------------------
     *  Time limit expiry — out you go, and the floor awaits its reset
     * -------------------------------------------------------------------- */

    /**
     * A free standing spot at surface height just outside the labyrinth's
     * entrance piece, or outside the whole structure if there is none.
     */
    static BlockPos exitPoint(ServerLevel level, StructureStart start) {
        // Looks for the piece whose template id ends in labyrinth/entrance. Without one, the whole
        // structure's box is used.
        BoundingBox box = null;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof LabyrinthPiece labyrinth
                    && labyrinth.templateId().endsWith("labyrinth/entrance")) {
                box = piece.getBoundingBox();
                break;
            }
        }
        if (box == null) box = start.getBoundingBox();
        int cx = box.getCenter().getX();
        int cz = box.getCenter().getZ();
        // The four sides of the box first, then two outer corners.
        int[][] columns = {
                {box.minX() - 2, cz}, {box.maxX() + 2, cz},
                {cx, box.minZ() - 2}, {cx, box.maxZ() + 2},
                {box.minX() - 4, box.minZ() - 4}, {box.maxX() + 4, box.maxZ() + 4}};
        // The candidates are two blocks past the middle of each side, then four blocks out
        // diagonally from two opposite corners. The first free column wins.
        for (int[] column : columns) {
            // The heightmap gives the Y just above the highest motion-blocking block, leaves
            // ignored, so the feet sit on the surface.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column[0], column[1]);
            BlockPos feet = new BlockPos(column[0], y, column[1]);
            if (free(level, feet)) return feet;
        }
        // Last resort: the first column, free or not.
        return new BlockPos(columns[0][0],
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columns[0][0], columns[0][1]),
                columns[0][1]);
    }

    /**
     * Moves the player out of the labyrinth and marks the floor for reset. The
     * reset waits while anyone is still on the floor.
     */
    private static void expire(ServerPlayer player, ServerLevel level, StructureStart start, Active active) {
        // The position is captured before the teleport; it becomes the Pending anchor used to find
        // the structure again later.
        BlockPos anchor = player.blockPosition();
        // leave runs first, so the bar, hunters, seals and attribute effects are undone before the
        // player is moved.
        leave(player, active);
        BlockPos to = exitPoint(level, start);
        VoidFxEntity.spawn(level, 15, player.position(),
                new Vec3(3.0, 0.0, 0.0), 1.8f, 26);
        // A riding player is dismounted before the teleport.
        if (player.isPassenger()) player.stopRiding();
        // The teleport runs inside LabyrinthRules.permit, at the centre of the exit block, keeping
        // the player's rotation.
        LabyrinthRules.permit(() -> player.teleportTo(level, to.getX() + 0.5, to.getY(), to.getZ() + 0.5,
                player.getYRot(), player.getXRot()));
        // Clears the fall distance built up before the move.
        player.resetFallDistance();
        VoidFxEntity.spawn(level, 15, Vec3.atBottomCenterOf(to),
                new Vec3(3.0, 0.0, 0.0), 1.8f, 26);
        level.playSound(null, to, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.5f);
        level.playSound(null, to, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.displayClientMessage(Component.translatable(
                "trnightmare.labyrinth.modifier.timer_expired", active.floor).withStyle(ChatFormatting.RED), false);

        // A floor already queued is not queued again; the player has still been moved out.
        Data data = Data.get(level);
        for (Pending pending : data.pending) {
            if (pending.key == active.key && pending.floor == active.floor) return;
        }
        data.pending.add(new Pending(active.key, active.floor, anchor));
        data.setDirty();
        // The player is told about the wait only when someone is still on the floor.
        if (!occupied(level, start, active.floor)) return;
        player.displayClientMessage(Component.translatable(
                "trnightmare.labyrinth.modifier.reset_pending", active.floor).withStyle(ChatFormatting.GRAY), false);
    }

    /** Any live player standing on this floor right now. */
    private static boolean occupied(ServerLevel level, StructureStart start, int floor) {
        // Counts living players who are not spectating, are inside the structure's box and stand
        // on the given floor.
        BoundingBox box = start.getBoundingBox();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()
                    && box.isInside(player.blockPosition())
                    && LabyrinthEvents.floorIn(start, player.blockPosition()) == floor) return true;
        }
        return false;
    }

    /** Whether entities are loaded in every chunk the labyrinth spans. */
    private static boolean loaded(ServerLevel level, StructureStart start) {
        // The chunk range comes from the box's block coordinates shifted right by 4. For example,
        // x from 0 to 40 spans chunks 0 to 2.
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }

    /**
     * Resets the floor's guardian, protection record, arenas and puzzles, then notifies every
     * player within 48 blocks of the structure.
     */
    private static void reset(ServerLevel level, StructureStart start, int floor) {
        LabyrinthGuardians.reset(level, start, floor);
        LabyrinthProtection.forgetGuardian(level, start, floor);
        LabyrinthArenas.resetFloor(level, start, floor);
        LabyrinthPuzzles.resetFloor(level, start, floor);
        BoundingBox box = start.getBoundingBox().inflatedBy(48);
        Component message = Component.translatable(
                "trnightmare.labyrinth.modifier.reset", floor).withStyle(ChatFormatting.DARK_PURPLE);
        for (ServerPlayer player : level.players()) {
            if (box.isInside(player.blockPosition())) player.displayClientMessage(message, false);
        }
    }

    /* ----------------------------------------------------------------------
     *  Event plumbing
     * -------------------------------------------------------------------- */

    /** A floor awaiting reset, with a position on it to find the structure again. */
    private record Pending(long key, int floor, BlockPos anchor) { }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 40 != 0) return; // every two seconds is plenty for a due reset
        for (ServerLevel level : server.getAllLevels()) {
            // Uses get instead of computeIfAbsent, so a level with no saved data is not given an
            // empty entry.
            Data data = level.getDataStorage().get(Data.factory(), Data.NAME);
            if (data == null || data.pending.isEmpty()) continue;
            Iterator<Pending> it = data.pending.iterator();
            while (it.hasNext()) {
                Pending pending = it.next();
                // The anchor's chunk must be loaded before the structure lookup is attempted.
                if (!level.isLoaded(pending.anchor)) continue; // nobody near: try again later
                StructureStart start = level.structureManager().getStructureWithPieceAt(
                        pending.anchor, holder -> holder.value() instanceof LabyrinthStructure);
                // If no labyrinth piece is at the anchor, or it belongs to a different labyrinth,
                // the entry is dropped.
                if (!start.isValid() || start.getChunkPos().toLong() != pending.key) {
                    it.remove(); // the structure is gone: nothing left to reset
                    data.setDirty();
                    continue;
                }
                // The reset waits while a player stands on the floor or while any chunk of the
                // structure has unloaded entities.
                if (occupied(level, start, pending.floor) || !loaded(level, start)) continue;
                // The entry is removed and marked dirty before reset runs.
                it.remove();
                data.setDirty();
                reset(level, start, pending.floor);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTickPre(net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre event) {
        if (ACTIVE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Active active = ACTIVE.get(player.getUUID());
        // Muting every tick catches stacks that were newly equipped or picked up.
        if (active != null && active.has(LabyrinthModifier.ENGRAVE_LOCK)) mute(player);
    }

    /** Belt and braces for Engrave Lock: while a stack is muted, nothing reads it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEnchantmentLevel(GetEnchantmentLevelEvent event) {
        // Exits quickly when nothing is muted at all.
        if (MUTED.isEmpty() || !MUTED.containsKey(event.getStack())) return;
        // Clears every enchantment the lookup reports for a muted stack. Lowest priority makes it
        // run after other listeners.
        event.getEnchantments().removeIf(holder -> true);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only tagged Mob entities joining a server level are checked.
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof Mob mob)
                || !mob.getTags().contains("trnightmare_labyrinth_hunter")) return;
        // Only hunters tracked by an active floor may join; anything else
        // carrying the tag (e.g. reloaded with its chunk) is refused.
        for (Active active : ACTIVE.values()) {
            if (active.hunters.contains(mob.getUUID())) return;
        }
        event.setCanceled(true);
    }

    /**
     * A player's death ends their floor state. A hunter's death plays its
     * effects and gives the owner a breather before the next hunter.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Skips deaths already cancelled by another listener and entities outside a server level.
        if (event.isCanceled() || !(entity.level() instanceof ServerLevel level)) return;
        // A player's death ends their floor state; hunters are handled below.
        if (entity instanceof ServerPlayer player) {
            Active active = ACTIVE.get(player.getUUID());
            if (active != null) leave(player, active);
            return;
        }
        if (!(entity instanceof Mob mob) || !mob.getTags().contains("trnightmare_labyrinth_hunter")) return;
        VoidFxEntity.spawn(level, 15, mob.position(),
                new Vec3(6.0, 0.0, 0.0), 2.0f, 26);
        level.playSound(null, mob.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 2.0f, 0.6f);
        // Without an owner UUID there is no Active to update, though the effects have already
        // played.
        if (!mob.getPersistentData().hasUUID(HUNTER_OWNER)) return;
        UUID owner = mob.getPersistentData().getUUID(HUNTER_OWNER);
        Active active = ACTIVE.get(owner);
        // Only a hunter still tracked grants the breather, and removing it also frees a slot in
        // the pack count.
        if (active != null && active.hunters.remove(mob.getUUID())) {
            // A breather after a kill: at least one hunter interval.
            active.nextHuntAt = Math.max(active.nextHuntAt, level.getGameTime()
                    + 20L * Math.max(10, LabyrinthConfig.get().hunterIntervalSeconds));
        }
        // getPlayerByUUID only finds the owner if they are in this level.
        if (level.getPlayerByUUID(owner) instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.labyrinth.hunter.slain")
                    .withStyle(LabyrinthModifier.HUNTED.color()), true);
        }
    }

    /**
     * Hunters drop no loot, and onExperience below likewise blocks their experience.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity().getTags().contains("trnightmare_labyrinth_hunter")) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (event.getEntity().getTags().contains("trnightmare_labyrinth_hunter")) event.setCanceled(true);
    }

    /**
     * Logging out ends the floor state, and leave removes the player's hunters and bar.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Active active = ACTIVE.get(player.getUUID());
        if (active != null) leave(player, active);
    }

    /**
     * Changing dimension ends the floor state; leave finds the hunters through the stored
     * dimension.
     */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Active active = ACTIVE.get(player.getUUID());
        if (active != null) leave(player, active);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive the server. Clearing them stops state carrying into another server
        // started in the same process.
        for (Active active : ACTIVE.values()) {
            if (active.bar != null) active.bar.removeAllPlayers();
        }
        ACTIVE.clear();
        MUTED.clear();
    }

    /* ----------------------------------------------------------------------
     *  Persisted per-level state
     * -------------------------------------------------------------------- */

    /** Per-level cache (masks), completion ledger, and pending resets. */
    public static final class Data extends SavedData {
        /**
         * Name of this saved-data entry in each level's data storage.
         */
        static final String NAME = "trnightmare_labyrinth_modifiers";

        /**
         * Maps a labyrinth key to its 11-slot mask array, with slot 0 unused.
         */
        private final Map<Long, int[]> masks = new HashMap<>();
        /** labyrinth key -> (player -> bitmask of floors already rewarded) */
        private final Map<Long, Map<UUID, Integer>> claims = new HashMap<>();
        /**
         * Floors waiting for reset, which onServerTick drains.
         */
        private final List<Pending> pending = new ArrayList<>();

        /**
         * Builds a new Data when nothing is saved and loads it otherwise, with no DataFixTypes.
         */
        static SavedData.Factory<Data> factory() {
            return new SavedData.Factory<>(Data::new, Data::load, null);
        }

        /**
         * Returns the level's existing Data, creating and registering an empty one if needed.
         */
        static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(factory(), NAME);
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            CompoundTag masks = tag.getCompound("Modifiers");
            // Keys are labyrinth keys written as decimal strings. An unparsable key skips only
            // that entry.
            for (String key : masks.getAllKeys()) {
                try {
                    int[] saved = masks.getIntArray(key);
                    // Saved arrays are copied into fresh 11-slot arrays: shorter ones are
                    // zero-padded and longer ones cut off.
                    int[] out = new int[11];
                    System.arraycopy(saved, 0, out, 0, Math.min(saved.length, out.length));
                    data.masks.put(Long.parseLong(key), out);
                } catch (NumberFormatException ignored) {
                }
            }
            CompoundTag claims = tag.getCompound("Claims");
            for (String key : claims.getAllKeys()) {
                // IllegalArgumentException also covers NumberFormatException and bad UUID strings,
                // so a single bad id drops that labyrinth's whole claims map.
                try {
                    CompoundTag players = claims.getCompound(key);
                    Map<UUID, Integer> map = new HashMap<>();
                    for (String id : players.getAllKeys()) {
                        map.put(UUID.fromString(id), players.getInt(id));
                    }
                    data.claims.put(Long.parseLong(key), map);
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Each Pending is rebuilt from its key, floor and packed anchor position.
            for (var entry : tag.getList("Pending", Tag.TAG_COMPOUND)) {
                CompoundTag pending = (CompoundTag) entry;
                data.pending.add(new Pending(pending.getLong("Key"), pending.getInt("Floor"),
                        BlockPos.of(pending.getLong("Anchor"))));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Compound keys are strings, so the long keys are written in decimal to match load's
            // Long.parseLong.
            CompoundTag masks = new CompoundTag();
            this.masks.forEach((key, value) -> masks.putIntArray(Long.toString(key), value));
            tag.put("Modifiers", masks);
            CompoundTag claims = new CompoundTag();
            this.claims.forEach((key, players) -> {
                CompoundTag map = new CompoundTag();
                players.forEach((id, mask) -> map.putInt(id.toString(), mask));
                claims.put(Long.toString(key), map);
            });
            tag.put("Claims", claims);
            ListTag pending = new ListTag();
            // Records compare by their components, so entries with the same key, floor and anchor
            // collapse into one while insertion order is kept.
            for (Pending entry : new LinkedHashSet<>(this.pending)) { // dedupe defensively on save
                CompoundTag saved = new CompoundTag();
                saved.putLong("Key", entry.key());
                saved.putInt("Floor", entry.floor());
                saved.putLong("Anchor", entry.anchor().asLong());
                pending.add(saved);
            }
            tag.put("Pending", pending);
            return tag;
        }
    }
}
