package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.leader.LeaderSafety;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeEngineEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.TurretSeatEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Rules for active defense systems. */
public final class NationDefenses {
    private NationDefenses() {}

    public static final String TAG_MANNING = "trnightmare_manning_turret";

    private static final Object[][] ELEMENT_WORDS = new Object[][] {
            {Element.HOLY, new String[]{"holy", "divine", "sacred", "purif", "bless", "angel", "heal"}},
            {Element.WIND, new String[]{"lightning", "thunder", "storm", "wind", "air", "gale", "tornado", "electr", "spark"}},
            {Element.LIGHT, new String[]{"light", "sun", "solar", "flash", "radian", "ray"}},
            {Element.FLAME, new String[]{"fire", "flame", "blaze", "burn", "heat", "inferno", "magma", "lava", "ember", "nuclear"}},
            {Element.WATER, new String[]{"water", "aqua", "ice", "frost", "snow", "freez", "hydro", "rain", "blizzard", "mist"}},
            {Element.EARTH, new String[]{"earth", "stone", "rock", "sand", "quake", "metal", "iron", "mud", "golem"}},
            {Element.SPACE, new String[]{"space", "gravity", "warp", "teleport", "dimension", "void", "spatial"}},
            {Element.DARKNESS, new String[]{"dark", "shadow", "black", "abyss", "death", "curse", "necro", "chaos"}}
    };

    /** Nation section of the configuration. */
    static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** Whose chunk this position stands on. */
    @Nullable
    @SuppressWarnings("null")
    public static Nation ownerAt(Level level, BlockPos pos) {
        // Client levels have no nation data, so the answer is null.
        return level instanceof ServerLevel server
                ? NationService.nationAt(server.getServer(), server.dimension(), new ChunkPos(pos))
                : null;
    }

    /** The nation a player or operator belongs to. */
    @Nullable
    @SuppressWarnings("null")
    public static Nation nationOf(@Nullable Entity entity) {
        // With no server, such as on the client, there is no nation.
        if (entity == null || entity.getServer() == null) return null;
        NationWorldData data = NationService.data(entity.getServer());
        if (entity instanceof Player player) return data.nationOf(player.getUUID());
        if (entity instanceof LivingEntity living) {
            UUID master = NationOperators.ownerOf(living);
            // An operator takes its master's nation. A missing master, or a master with no nation,
            // gives null.
            return master == null ? null : data.nationOf(master);
        }
        return null;
    }

    public static boolean member(Nation owner, Player player) {
        // Nations are compared by reference. With no server, the player is not a member.
        return player.getServer() != null
                && NationService.data(player.getServer()).nationOf(player.getUUID()) == owner;
    }

    /**
     * {@code true} when a defense should fire on a target: siege engines of nations at war,
     * raiders, members of nations at war, and, when the config allows, neutral outsiders.
     * Unowned non-player mobs are hostile only if they are monsters.
     */
    public static boolean hostile(Nation owner, @Nullable Entity target) {
        // Dead, removed and spectating targets are never fired on.
        if (target == null || !target.isAlive() || target.isSpectator() || target.isRemoved()) return false;
        // Siege engines are judged only by war with their attacker nation. The neutral-outsider
        // setting never applies to them.
        if (target instanceof SiegeEngineEntity engine) return NationDiplomacy.atWar(owner, engine.attackerNation());
        if (!(target instanceof LivingEntity living)) return false;
        // Creative and spectator players are never targets.
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // Friendliness is tested before the raider check, so a friendly raider is never shot.
        if (NationSiege.friendly(owner, living)) return false;
        if (NationRaids.isRaider(living)) return true;
        Nation nation = nationOf(living);
        if (nation != null) {
            // A member of a nation not at war is shot only if the config allows and they count as
            // an outsider.
            return NationDiplomacy.atWar(owner, nation)
                    || (config().defenseShootNeutralOutsiders && NationSiege.outsider(owner, living));
        }
        // Nationless players, and operators whose master has no nation, are shot only if the
        // config allows.
        if (living instanceof Player || NationOperators.ownerOf(living) != null) {
            return config().defenseShootNeutralOutsiders;
        }
        // Only unowned, non-player mobs that are monsters remain hostile.
        return target instanceof Enemy;
    }

    /** How many blocks of each defense kind a nation has. */
    public static Map<NationConditionBlock.Kind, Integer> counts(MinecraftServer server, Nation nation) {
        // Every defense kind starts at 0, so a kind with no blocks still appears in the map.
        Map<NationConditionBlock.Kind, Integer> counts = new EnumMap<>(NationConditionBlock.Kind.class);
        for (NationConditionBlock.Kind kind : NationConditionBlock.Kind.values())
            if (kind.defense()) counts.put(kind, 0);
        NationConditionBlocks.tally(server, nation, counts);
        return counts;
    }

    /**
     * The fraction by which a nation's defenses reduce raids. Each kind's share is capped on its
     * own, and the shares combine multiplicatively.
     */
    public static double raidReduction(MinecraftServer server, Nation nation) {
        var cfg = config();
        Map<NationConditionBlock.Kind, Integer> counts = counts(server, nation);
        double kept = 1.0;
        kept *= 1 - part(counts, NationConditionBlock.Kind.BALLISTA, cfg.ballistaRaidReduction, cfg.ballistaMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.ARCANE_CANNON, cfg.cannonRaidReduction, cfg.cannonMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.SPIRIT_LANTERN, cfg.lanternRaidReduction, cfg.lanternMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.WARHORN, cfg.warhornRaidReduction, cfg.warhornMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.PALISADE, cfg.palisadeRaidReduction, cfg.palisadeMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.CALTROPS, cfg.caltropsRaidReduction, cfg.caltropsMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.PORTCULLIS, cfg.portcullisRaidReduction, cfg.portcullisMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.MORTAR, cfg.mortarRaidReduction, cfg.mortarMaxRaidReduction);
        kept *= 1 - part(counts, NationConditionBlock.Kind.DISRUPTOR, cfg.disruptorRaidReduction, cfg.disruptorMaxRaidReduction);
        // Shares multiply rather than add. Two kinds at 0.3 each keep 0.7 * 0.7 = 0.49, a
        // reduction of 0.51 rather than 0.6. The result is clamped to 0..1.
        return Math.max(0D, Math.min(1D, 1D - kept));
    }

    private static double part(Map<NationConditionBlock.Kind, Integer> counts,
                               NationConditionBlock.Kind kind, double each, double cap) {
        // A negative per-block value counts as 0, and a cap above 1 counts as 1. For example, 4
        // ballistas at 0.1 with cap 0.25 give 0.25, not 0.4.
        return Math.max(0D, Math.min(Math.min(1D, cap), counts.getOrDefault(kind, 0) * Math.max(0D, each)));
    }

    /**
     * What touching caltrops or a palisade does to an outsider in the owner's land: caltrops
     * slow, hold mobs in place and hurt; a palisade slows and hurts.
     */
    @SuppressWarnings("null")
    public static void touch(Level level, BlockPos fruit, BlockState state,
                             NationConditionBlock.Kind kind, Entity entity) {
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)
                || !living.isAlive()) return;
        // Creative and spectator players are ignored.
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        Nation owner = ownerAt(server, fruit);
        // Touches on unclaimed land, or by friends and non-outsiders, do nothing.
        if (owner == null || NationSiege.friendly(owner, living)
                || !NationSiege.outsider(owner, living)) return;
        var cfg = config();

        if (kind == NationConditionBlock.Kind.CALTROPS) {
            // The slow factor is clamped to 0.05..1, so caltrops never bring a mob to a full stop.
            double keep = Math.max(0.05D, Math.min(1D, cfg.caltropsSlowFactor));
            // Worked numbers: keep 0.4 gives round(0.6 / 0.15) - 1 = 3 (Slowness IV); keep 0.9
            // gives round(0.67) - 1 = 0 (Slowness I); keep 1 gives -1, floored to 0.
            int amplifier = Math.max(0, (int) Math.round((1D - keep) / 0.15D) - 1);
            // Slowness is applied whenever keep is below 1, even at amplifier 0. Only keep 1 skips
            // it. The 20-tick effect relies on repeated touches to stay on.
            if (amplifier > 0 || keep < 1D) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, amplifier, true, false));
            }
            // Mobs are also held in the caltrops like in a cobweb.
            if (living instanceof Mob) {
                // Horizontal motion is scaled by keep and vertical motion by 1, so falling and
                // jumping are not slowed.
                living.makeStuckInBlock(state, new Vec3(keep, 1D, keep));
            }
            if (cfg.caltropsDamage > 0D) {
                living.hurt(server.damageSources().sweetBerryBush(), (float) cfg.caltropsDamage);
            }
            return;
        }
        // Palisade: slow and hurt.
        if (cfg.palisadeSlowSeconds > 0) {
            // Amplifier 1 is Slowness II.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, cfg.palisadeSlowSeconds * 20, 1, true, false));
        }
        if (cfg.palisadeDamage > 0D) {
            living.hurt(server.damageSources().cactus(), (float) cfg.palisadeDamage);
        }
    }

    // ----- mortar -----

    /** The magic a tome teaches, or {@code null}. */
    @Nullable
    public static Magic tomeMagic(ItemStack tome) {
        ManasSkill skill = SubordinateLearning.bookSkill(tome);
        // A book skill that is not Magic gives null.
        return skill instanceof Magic magic ? magic : null;
    }

    /**
     * The element a shell loaded with this magic delivers. {@link SpiritualMagic} names its own
     * element; anything else is read from the magic's registry path. Falls back to
     * {@link Element#UNIDENTIFIED}, which delivers a plain magic hit.
     */
    public static Element element(@Nullable ManasSkill magic) {
        if (magic == null) return Element.UNIDENTIFIED;
        // Spiritual magic with no element falls through to the name match.
        if (magic instanceof SpiritualMagic spiritual && spiritual.getElemental() != null) return spiritual.getElemental();
        ResourceLocation id = magic.getRegistryName();
        // A magic without a registry name matches no word and ends as UNIDENTIFIED.
        String name = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        // The first matching entry wins, so ELEMENT_WORDS order is the priority. For example,
        // "lightning" matches WIND before LIGHT's "light" is tried. Words match as substrings
        // anywhere in the path.
        for (Object[] entry : ELEMENT_WORDS) {
            for (String word : (String[]) entry[1]) {
                if (name.contains(word)) return (Element) entry[0];
            }
        }
        return Element.UNIDENTIFIED;
    }

    /**
     * The element's own colour. An unknown element, or one whose colour is black, gets a default
     * light purple.
     */
    public static int elementColor(Element element) {
        if (element == null || element == Element.UNIDENTIFIED) return 0xB070FF;
        // Masking drops the alpha byte, so a colour with only alpha set counts as black.
        int color = element.getColor() & 0xFFFFFF;
        return color == 0 ? 0xB070FF : color;
    }

    /** The element for a networked ordinal, falling back for out-of-range values. */
    public static Element elementById(int ordinal) {
        Element[] all = Element.values();
        // An out-of-range ordinal from the network is mapped to UNIDENTIFIED rather than thrown.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : Element.UNIDENTIFIED;
    }

    /** The blast's damage source, using the element's damage type when one is known. */
    @SuppressWarnings("null")
    public static DamageSource elementSource(ServerLevel level, Element element, Entity direct,
                                             @Nullable Entity cause) {
        // UNIDENTIFIED never uses a damage type, even if it defines one.
        ResourceKey<DamageType> key = element == null || element == Element.UNIDENTIFIED
                ? null : element.getDefaultDamage();
        if (key != null) {
            java.util.Optional<Holder.Reference<DamageType>> type = level.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE).getHolder(key);
            // If the damage type is not in the registry, this falls through to the plain magic
            // hit.
            if (type.isPresent()) return new DamageSource(type.get(), direct, cause);
        }
        // Fallback: a plain indirect magic hit.
        return level.damageSources().indirectMagic(direct, cause);
    }

    /** The side effect the element applies to whatever it hits, scaled by the fraction. */
    public static void elementEffect(LivingEntity target, Element element, float fraction) {
        // Fraction 1 gives 60 ticks; fraction 0.1 gives 6, raised to the 10-tick minimum.
        int ticks = Math.max(10, Math.round(60F * fraction));
        switch (element) {
            // Burning lasts 4 s at fraction 1 and never less than 1 s.
            case FLAME -> target.igniteForSeconds(Math.max(1, Math.round(4F * fraction)));
            case WATER -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1));
            case EARTH -> target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, ticks, 1));
            case DARKNESS -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0));
            case LIGHT, HOLY -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0));
            // Levitation lasts a quarter as long, at least 5 ticks. For example, 60 becomes 15.
            case SPACE -> target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, Math.max(5, ticks / 4), 0));
            default -> {
                // Other elements deliver the plain hit and nothing more.
            }
        }
    }

    /** {@code true} when the entity is hidden by invisibility, no-clip or a Tensura stealth effect. */
    public static boolean concealed(LivingEntity entity) {
        return entity.isInvisible() || entity.noPhysics || entity.hasEffect(MobEffects.INVISIBILITY)
                || has(entity, io.github.manasmods.tensura.registry.effect.TensuraMobEffects.PRESENCE_CONCEALMENT)
                || has(entity, io.github.manasmods.tensura.registry.effect.TensuraMobEffects.SHADOW_STEP)
                || has(entity, io.github.manasmods.tensura.registry.effect.TensuraMobEffects.FALSIFIER)
                || has(entity, io.github.manasmods.tensura.registry.effect.TensuraMobEffects.WARPING);
    }

    private static boolean has(LivingEntity entity, dev.architectury.registry.registries.RegistrySupplier<MobEffect> effect) {
        try {
            // An effect that cannot be resolved counts as absent, so this check never throws.
            return entity.hasEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(effect));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Strips concealment and invisibility as configured, then makes the entity glow for the
     * lantern's glow time.
     */
    @SuppressWarnings("null")
    public static void reveal(LivingEntity entity, NightmareExtraSkillConfig.Nation cfg) {
        if (cfg.lanternStripConcealment) {
            try {
                entity.removeEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects
                        .getReference(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.PRESENCE_CONCEALMENT));
            } catch (RuntimeException ignored) {
                // Skipped when the effect cannot be resolved.
            }
        }
        if (cfg.lanternStripInvisibility) {
            entity.removeEffect(MobEffects.INVISIBILITY);
        }
        // The duration is seconds times 20 plus 10 ticks, with at least 1 s. For example, 5 gives
        // 110 ticks and 0 gives 30.
        entity.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                Math.max(1, cfg.lanternGlowSeconds) * 20 + 10, 0, true, false));
    }

    // ----- warhorn -----

    public static boolean weapon(net.minecraft.world.item.ItemStack stack) {
        // An empty stack is never a weapon.
        return !stack.isEmpty() && (stack.is(net.minecraft.tags.ItemTags.SWORDS)
                || stack.is(net.minecraft.tags.ItemTags.AXES)
                || stack.getItem() instanceof net.minecraft.world.item.TridentItem
                || stack.getItem() instanceof net.minecraft.world.item.MaceItem);
    }

    @SuppressWarnings("null")
    public static void arm(ServerLevel level, LivingEntity worker, Nation nation) {
        // An unarmed mob worker takes the first weapon found in the nation's loaded
        // storehouses; what it held before goes back to storage, or is dropped if it won't fit.
        if (!(worker instanceof Mob) || worker instanceof AbstractConstructEntity
                || weapon(worker.getMainHandItem())) return;
        for (net.minecraft.world.Container inventory
                : NationEconomy.loadedStorehouses(level.getServer(), nation, null)) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                if (!weapon(inventory.getItem(slot))) continue;
                ItemStack drawn = inventory.removeItem(slot, 1);
                // Marking the container changed makes the removal persist.
                inventory.setChanged();
                // The copy keeps the old stack after setItemSlot replaces it.
                ItemStack previous = worker.getMainHandItem().copy();
                worker.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, drawn);
                if (!previous.isEmpty()) {
                    ItemStack rest = NationEconomy.deposit(level.getServer(), nation, previous);
                    // Whatever storage cannot take drops at the worker.
                    if (!rest.isEmpty()) worker.spawnAtLocation(rest);
                }
                // At most one weapon is drawn per call.
                return;
            }
        }
    }

    /**
     * Rings the war horn: summons the nation's workers to it, plays the horn to players in the
     * nation's land or within range, and announces it to the nation.
     *
     * @return how many responded
     */
    @SuppressWarnings("null")
    public static int soundHorn(ServerLevel level, BlockPos hall, Nation nation,
                                @Nullable ServerPlayer caller) {
        NightmareExtraSkillConfig.Nation cfg = config();
        // This is the configured seconds times 20, at least 20. For example, 30 gives 600.
        int seconds = Math.max(20, cfg.warhornSummonSeconds * 20);
        int answered = LeaderSafety.summon(level, hall, nation, seconds,
                Math.max(8D, cfg.warhornRange),
                cfg.warhornTeleportDistance,
                // Summoned workers are armed from the storehouses when the config allows.
                worker -> {
                    if (cfg.warhornArmConscripts) {
                        arm(level, worker, nation);
                    }
                });

        // Players in the nation's land or within range hear the horn.
        Vec3 at = Vec3.atCenterOf(hall);
        // One seed for every packet, so all listeners hear the same variation.
        long seed = level.random.nextLong();
        for (ServerPlayer listener : level.players()) {
            // Anyone standing in the nation's land in this dimension hears the horn, however far
            // away.
            boolean inHall = nation.owns(level.dimension(), listener.chunkPosition().toLong());
            double distance = listener.position().distanceTo(at);
            if (!inHall && distance > cfg.warhornRange) continue;
            // The sound is placed at most 12 blocks from the listener, in the horn's direction,
            // so it stays audible from far away.
            Vec3 toward = distance < 0.001D
                    ? Vec3.ZERO
                    : at.subtract(listener.position()).scale(1D / distance);
            // A listener 100 blocks away hears it 12 blocks off toward the hall. Within 12 blocks,
            // the true position is used.
            Vec3 apparent = listener.position().add(toward.scale(Math.min(distance, 12D)));
            listener.connection.send(new ClientboundSoundPacket(SoundEvents.RAID_HORN,
                    SoundSource.BLOCKS, apparent.x, apparent.y, apparent.z, 64F, 0.9F, seed));
        }
        // A null player makes this audible to everyone near the hall, caller included.
        level.playSound(null, hall,
                SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(), SoundSource.BLOCKS, 4F, 0.8F);

        NationService.broadcast(level.getServer(), nation,
                Component.translatable("trnightmare.nation.msg.warhorn_rung",
                        caller == null ? Component.literal("?") : caller.getDisplayName(),
                        hall.getX(), hall.getZ(), answered)
                        .withStyle(ChatFormatting.GOLD));
        return answered;
    }

    // ----- portcullis -----

    /**
     * Whether someone may work a gate: the owner's own nation always, allies and trade partners
     * unless at war, nobody else.
     */
    public static boolean mayWorkGate(Nation owner, @Nullable Nation actor) {
        // Nations are compared by reference here, as in member().
        if (actor == owner) return true;
        if (actor == null || NationDiplomacy.atWar(owner, actor)) return false;
        NationRelation relation = NationDiplomacy.relation(owner, actor);
        return relation == NationRelation.ALLY || relation == NationRelation.TRADE;
    }

    /**
     * Flood-fills the portcullis blocks reachable from a seed, so one click moves a whole gate.
     * The search stays in loaded chunks and stops at the configured block cap.
     */
    @SuppressWarnings("null")
    public static java.util.List<BlockPos> gate(ServerLevel level, BlockPos seed) {
        int cap = Math.max(1, config().portcullisMaxBlocks);
        java.util.List<BlockPos> found = new java.util.ArrayList<>();
        java.util.Set<Long> seen = new java.util.HashSet<>();
        java.util.Deque<BlockPos> queue = new java.util.ArrayDeque<>();
        queue.add(seed);
        seen.add(seed.asLong());

        // The cap limits gate blocks found, not positions visited. Dequeued non-portcullis
        // positions do not count toward it.
        while (!queue.isEmpty() && found.size() < cap) {
            BlockPos at = queue.poll();
            // Only portcullis blocks are part of the gate.
            if (!(level.getBlockState(at).getBlock() instanceof PortcullisBlock)) continue;
            found.add(at);
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                // Positions are marked seen before the load check, so an unloaded neighbour is
                // never queued or rechecked.
                if (!seen.add(next.asLong())) continue;
                if (!level.isLoaded(next)) continue; // stay within loaded chunks
                queue.add(next);
            }
        }
        return found;
    }

    /**
     * Opens or closes an entire gate in one operation, marking each block entity as moved, and
     * plays the gate sounds once at the seed.
     */
    @SuppressWarnings("null")
    public static void moveGate(ServerLevel level, BlockPos seed, boolean open, @Nullable UUID by) {
        java.util.List<BlockPos> gate = gate(level, seed);
        long now = level.getGameTime();
        for (BlockPos at : gate) {
            BlockState state = level.getBlockState(at);
            if (state.getValue(PortcullisBlock.OPEN) != open) {
                // Flag 3 updates neighbours and sends the change to clients. Blocks already in the
                // target state are not rewritten.
                level.setBlock(at, state.setValue(PortcullisBlock.OPEN, open), 3);
            }
            if (level.getBlockEntity(at) instanceof DefenseBlockEntity defense) {
                // The block entity is marked even when its state was already right. An opener is
                // recorded only when opening; closing passes null.
                defense.markMoved(now, open ? by : null);
            }
        }
        level.playSound(null, seed,
                open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.6F, 0.55F);
        level.playSound(null, seed, SoundEvents.CHAIN_PLACE,
                SoundSource.BLOCKS, 1.4F, 0.6F);
        level.playSound(null, seed,
                open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 0.8F, 0.5F);
    }

    /**
     * Right-click: toggles the gate if the player may work it. Unclaimed land and creative
     * players skip the checks; nations at war and strangers are refused with a message.
     */
    @SuppressWarnings("null")
    public static void togglePortcullis(ServerLevel level, BlockPos pos, BlockState state,
                                        ServerPlayer player) {
        Nation owner = ownerAt(level, pos);
        Nation actor = NationService.nationOf(player);
        // Unclaimed land and players with instabuild skip both checks.
        if (owner != null && !player.getAbilities().instabuild) {
            // War is checked first so that players at war get the war message. mayWorkGate would
            // also refuse them.
            if (actor != null && NationDiplomacy.atWar(owner, actor)) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.msg.portcullis_war").withStyle(ChatFormatting.RED), true);
                return;
            }
            if (!mayWorkGate(owner, actor)) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.msg.portcullis_denied", owner.name())
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
        }
        // The whole gate takes the opposite of the clicked block's state, even if other blocks in
        // it differ.
        moveGate(level, pos, !state.getValue(PortcullisBlock.OPEN),
                actor == null ? null : actor.id());
    }

    // ----- turret seats -----

    /**
     * Whether an entity is manning a turret: it rides a turret seat, or the loaded turret at its
     * stored position names it as gunner. A stale tag is removed.
     */
    public static boolean manning(LivingEntity entity) {
        net.minecraft.nbt.CompoundTag tags = entity.getPersistentData();
        if (!tags.contains(TAG_MANNING)) return false;
        // Riding a seat counts without checking the stored position.
        if (entity.getVehicle() instanceof TurretSeatEntity) return true;
        BlockPos post = BlockPos.of(tags.getLong(TAG_MANNING));
        // An unloaded turret counts as not manned, but the tag is kept.
        if (!entity.level().isLoaded(post)) return false;
        if (entity.level().getBlockEntity(post) instanceof DefenseBlockEntity turret
                && entity.getUUID().equals(turret.gunner())) {
            return true;
        }
        // The turret is loaded but gone or manned by someone else, so the tag is dropped and later
        // calls return false at the first check.
        tags.remove(TAG_MANNING);
        return false;
    }

    /** "none" for an unset slot, so a HUD line is never blank. */
    public static Component skillName(@Nullable ManasSkill skill) {
        return skill == null ? Component.translatable("trnightmare.nation.cannon.none")
                : SubordinateLearning.name(skill);
    }
}
