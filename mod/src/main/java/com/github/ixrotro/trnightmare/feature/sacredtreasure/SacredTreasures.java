/*
 * Runs the server side of six legendary weapons' active arts, from the player's action through
 * damage, knockback, status effects, visual payloads and sounds. primary, secondary and loose are
 * the action entry points, and most arts check and then set the item's cooldown. Arts that outlast
 * one call leave an entry in a static collection (FLIGHTS, SENTRIES, REWRITES, CLONES,
 * INVASION_READY). The server tick handler advances and expires those entries, and the logout
 * handler drops a leaving player's entries. Two combat hooks also act on hits: onIncomingDamage
 * cancels or adjusts damage based on rewrites, clone tags and held weapons, and onAttack adds
 * Gideon's shockwave. The collections are plain static maps and lists shared by every level, so
 * each tick routine skips entries whose level belongs to a different server.
 */
package com.github.ixrotro.trnightmare.feature.sacredtreasure;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.config.gear.SacredTreasureConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftTasks;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.github.ixrotro.trnightmare.gear.SacredTreasureItem;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server half of the sacred treasures: the active weapon arts plus the
 * per-tick bookkeeping for the ones that outlive a frame (flying throw,
 * morning-star sentry, clones, mind-control rewrites).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SacredTreasures {

    /**
     * Holds only static state and handlers; the private constructor keeps it from being
     * instantiated.
     */
    private SacredTreasures() {
    }

    // ---- shared tags ----------------------------------------------------

    /** Custom-data key holding the chosen clone count. */
    private static final String TAG_GANGER = "trnightmare_ganger";
    /**
     * Custom tag put on every clone that ganger summons; owners' clones also get TAG_HELLBLAZE.
     */
    private static final String TAG_LOSTVAYNE = "trnightmare_lostvayne";
    /** Extra tag on an owner's clones: their hits apply Hellblaze. */
    private static final String TAG_HELLBLAZE = "trnightmare_lostvayne_hellblaze";

    /**
     * Shorthand used by the arts; most fetch it once into a local c at their start.
     */
    private static final SacredTreasureConfig cfg() {
        return SacredTreasureConfig.get();
    }

    // ---- ownership, power ------------------------------------------------

    /**
     * Whether {@code entity} is one of this treasure's bearers.
     * Owners get the {@link SacredTreasureConfig#ownerPower} scale and their
     * stronger variants of some arts.
     */
    public static boolean owns(LivingEntity entity, SacredTreasureItem item) {
        // Ownership means holding any one of the listed skills under the trnightmare namespace:
        // three for Rhitta, two each for Herritt, Gideon and Courechouse, and one each for Aldan
        // and Lost Vayne. Any other legend has no bearer.
        return switch (item.legend()) {
            case DIVINE_AXE_RHITTA -> holds(entity, "sunshine") || holds(entity, "escanor")
                    || holds(entity, "galatine");
            case DOUBLE_BOW_HERRITT -> holds(entity, "invasion") || holds(entity, "herritt_lord_of_the_mind");
            case WAR_HAMMER_GIDEON -> holds(entity, "creation") || holds(entity, "gideon");
            case COURECHOUSE -> holds(entity, "snatch") || holds(entity, "trebes");
            case MORNING_STAR_ALDAN -> holds(entity, "merlin");
            case LOSTVAYNE_SWORD -> holds(entity, "meliodas");
            default -> false;
        };
    }

    /**
     * Owners scale by ownerPower floored at 0, and everyone else by exactly 1. For example,
     * ownerPower 1.5 turns a 10-damage art into 15 for a bearer, and a negative setting drops
     * their arts to 0.
     */
    private static float power(LivingEntity entity, SacredTreasureItem item) {
        return (float) (owns(entity, item) ? Math.max(0.0, cfg().ownerPower) : 1.0);
    }

    /**
     * An id that is not registered yields false rather than failing, so a missing skill simply
     * means no one owns through it.
     */
    private static boolean holds(LivingEntity entity, String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry()
                .get(ResourceLocation.fromNamespaceAndPath("trnightmare", id));
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    /**
     * {@link SacredTreasureConfig#rhittaNightPower} from dusk to dawn and in
     * dimensions without a day cycle, rising along a sine arc to
     * {@link SacredTreasureConfig#rhittaNoonPower} at noon.
     */
    public static double sunPower(Level level) {
        SacredTreasureConfig c = cfg();
        // Dimensions without skylight or with a fixed clock never get the daytime boost.
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasFixedTime()) {
            return c.rhittaNightPower;
        }
        // Day time keeps counting past one day, so it is folded into 0..23999; 0..11999 counts as
        // day and the rest as night.
        long t = level.getDayTime() % 24000L;
        if (t >= 12000L) {
            return c.rhittaNightPower;
        }
        // The sine is 0 at dawn, 1 at t=6000 and 0 again at t=12000. For example, with night 0.5
        // and noon 2.0, t=3000 gives sin(π/4) ≈ 0.707 and a power of about 1.56.
        double arc = Math.sin(Math.PI * t / 12000.0);
        return c.rhittaNightPower + (c.rhittaNoonPower - c.rhittaNightPower) * arc;
    }

    // ---- visuals ----------------------------------------------------------

    private static CompoundTag look(SpellElement element, int style, int primary, int secondary,
            String material) {
        // Starts from the element's default visual, overrides the style and both colours, then
        // adds a material string to the saved tag.
        CompoundTag tag = SpellVisual.defaults(element).withStyle(style)
                .withPrimary(primary).withSecondary(secondary).save();
        tag.putString("material", material);
        return tag;
    }

    /**
     * Per-legend visual. Gideon and any unlisted legend fall through to the earth default, and
     * Courechouse sends an empty material.
     */
    private static CompoundTag look(LegendWeaponItem.Legend legend) {
        return switch (legend) {
            case DIVINE_AXE_RHITTA -> look(SpellElement.FLAME, 11, 0xFF8A1E, 0xFFE9A8, "flame");
            case LOSTVAYNE_SWORD -> look(SpellElement.DARKNESS, 15, 0x2E6E62, 0x7FE8C8, "darkness");
            case MORNING_STAR_ALDAN -> look(SpellElement.LIGHT, 5, 0xFF9A3A, 0xFFF4D0, "light");
            case DOUBLE_BOW_HERRITT -> look(SpellElement.LIGHT, 12, 0xFF6FC8, 0xFFE0F4, "light");
            case COURECHOUSE -> look(SpellElement.EARTH, 18, 0xC8903E, 0xE4E8EE, "");
            default -> look(SpellElement.EARTH, 0, 0xB0783A, 0xF0D29A, "earth");
        };
    }

    /**
     * Each effect goes out as one SpellcraftFxPayload keyed to the caster's entity id, with a
     * fresh random seed drawn from the level on every call.
     */
    private static void fx(ServerLevel level, LivingEntity caster, int kind, Vec3 origin, Vec3 target,
            float scale, int life, CompoundTag look) {
        SpellcraftFxPayload.send(level, origin, new SpellcraftFxPayload(kind, caster.getId(),
                origin, target, scale, life, look, level.getRandom().nextLong()));
    }

    /**
     * A null player in playSound excludes no one, so the caster hears it too.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Hurt that resets the invulnerability frames first, so several hits in
     * the same tick all land.
     */
    private static boolean strike(LivingEntity target, DamageSource source, float amount) {
        // Zero or negative damage and dead targets return false without being touched. Callers use
        // the boolean to gate ignition, pushes, confusion and healing.
        if (amount <= 0.0F || !target.isAlive()) {
            return false;
        }
        // This runs before hurt because a successful hurt reopens the window itself.
        target.invulnerableTime = 0;
        return target.hurt(source, amount);
    }

    private static DamageSource source(ServerLevel level, ResourceKey<DamageType> type,
            LivingEntity attacker) {
        return level.damageSources().source(type, attacker);
    }

    /**
     * Approximates the main-hand point in world space: 0.6 ahead of the eyes, 0.35 along look × up
     * and 0.35 below. Most beams and throws start from this point.
     */
    private static Vec3 hand(LivingEntity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down makes the cross product nearly zero, so the +X axis is used
        // instead of normalizing a zero vector.
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        return entity.getEyePosition().add(look.scale(0.6)).add(right.scale(0.35)).add(0.0, -0.35, 0.0);
    }

    // ---- input entry points ------------------------------------------------

    /** Primary art dispatch: cleave, clones, morning star, whip strike, quake. */
    public static boolean primary(ServerPlayer player, SacredTreasureItem item, ItemStack stack) {
        // A cooling item rejects every primary art. Herritt has no case here and returns false,
        // because its shot comes through loose instead.
        if (player.getCooldowns().isOnCooldown(item)) {
            return false;
        }
        return switch (item.legend()) {
            case DIVINE_AXE_RHITTA -> cleave(player, item);
            case WAR_HAMMER_GIDEON -> quake(player, item);
            case LOSTVAYNE_SWORD -> ganger(player, item, stack);
            case COURECHOUSE -> snakeStrike(player, item);
            case MORNING_STAR_ALDAN -> morningStar(player, item);
            default -> false;
        };
    }

    /** Secondary art dispatch: throws, sentry toggle, clone-count cycle, fox hunt. */
    public static boolean secondary(ServerPlayer player, SacredTreasureItem item, ItemStack stack) {
        // The clone-count cycle and the sentry recall ignore the cooldown.
        if (item.legend() == LegendWeaponItem.Legend.LOSTVAYNE_SWORD) {
            // Cycling always reports the action as handled, even though nothing is cast.
            cycleGanger(player, item, stack);
            return true;
        }
        if (item.legend() == LegendWeaponItem.Legend.MORNING_STAR_ALDAN
                && SENTRIES.containsKey(player.getUUID())) {
            // A second secondary press with Aldan while its sentry is up removes the entry;
            // otherwise tickSentries keeps firing until it expires.
            SENTRIES.remove(player.getUUID());
            sound(player.serverLevel(), player.position(), SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.6F);
            return true;
        }
        // Everything past this point obeys the cooldown.
        if (player.getCooldowns().isOnCooldown(item)) {
            return false;
        }
        SacredTreasureConfig c = cfg();
        // Rhitta's throw damage follows the sun and the owner scale, while Gideon's follows only
        // the owner scale. Gideon's knockback is also more than twice as strong (1.4 vs 0.6).
        return switch (item.legend()) {
            case DIVINE_AXE_RHITTA -> launch(player, item, c.rhittaThrowRange,
                    TensuraDamageTypes.FIRE_ELEMENTAL,
                    (float) (c.rhittaThrowDamage * sunPower(player.level()) * power(player, item)),
                    0.6, c.rhittaThrowCooldown);
            case WAR_HAMMER_GIDEON -> launch(player, item, c.gideonThrowRange,
                    TensuraDamageTypes.EARTH_ELEMENTAL,
                    (float) (c.gideonThrowDamage * power(player, item)),
                    1.4, c.gideonThrowCooldown);
            // Reached only when no sentry exists, since an active one was recalled above.
            case MORNING_STAR_ALDAN -> sentry(player, item);
            case COURECHOUSE -> foxHunt(player, item);
            default -> false;
        };
    }

    /** Held-state hook: Rhitta's burden for the unworthy. */
    public static void held(ServerPlayer player, SacredTreasureItem item) {
        // A negative burden setting disables the weight, and owners are never burdened.
        if (item.legend() == LegendWeaponItem.Legend.DIVINE_AXE_RHITTA
                && cfg().rhittaWeightBurden >= 0 && !owns(player, item)) {
            // The 40-tick effect fades on its own unless this hook keeps renewing it. The
            // configured value is used as the amplifier.
            player.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                    40, cfg().rhittaWeightBurden, false, false, true));
        }
    }

    // ---- Rhitta: cleave -----------------------------------------------

    private static boolean cleave(ServerPlayer player, SacredTreasureItem item) {
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.getEyePosition().add(0.0, -0.2, 0.0);
        Vec3 dir = player.getLookAngle().normalize();
        // The cone is at least one block long whatever the config says.
        double length = Math.max(1.0, c.rhittaCleaveLength);
        // Damage is base × sunPower × owner power; for example, 20 × 1.56 × 1.5 ≈ 46.8.
        float damage = (float) (c.rhittaCleaveDamage * sunPower(level) * power(player, item));
        DamageSource src = source(level, TensuraDamageTypes.FIRE_ELEMENTAL, player);
        // The search box is padded two blocks past the cone length, and inCone then filters the
        // gathered enemies by angle and distance.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(length + 2.0),
                e -> DragonSlayerKit.enemy(player, e))) {
            if (DragonSlayerKit.inCone(target, origin, dir, length, c.rhittaCleaveDegrees)
                    && strike(target, src, damage)) {
                // Ignition and the push only follow a hit that landed.
                target.igniteForSeconds(5.0F);
                DragonSlayerKit.push(target, dir, 0.6);
            }
        }
        // The visual's scale is the tangent of the cone angle; for example, 30° gives about 0.58.
        fx(level, player, 3, hand(player), hand(player).add(dir.scale(length)),
                (float) Math.tan(Math.toRadians(c.rhittaCleaveDegrees)), 22, look(item.legend()));
        sound(level, origin, SoundEvents.BLAZE_SHOOT, 1.6F, 0.6F);
        sound(level, origin, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.6F);
        player.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown is clamped to at least one tick, so a zero config still registers one.
        player.getCooldowns().addCooldown(item, Math.max(1, c.rhittaCleaveCooldown));
        return true;
    }

    // ---- Rhitta / Gideon: the throw --------------------------------------------

    private record Flight(ServerLevel level, ServerPlayer owner, Vec3 out,
            ResourceKey<DamageType> type, float damage, double knock, long start,
            Set<Integer> outHit, Set<Integer> backHit) {
    }

    /**
     * Throws in flight across all levels. launch appends to it, and tickFlights moves each throw
     * and removes it once both legs are over or its owner is gone.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /**
     * Ticks per leg: the throw takes 10 ticks out and 10 back, so it lives 20 ticks in all.
     */
    private static final int THROW_LEG = 10;

    private static boolean launch(ServerPlayer player, SacredTreasureItem item, double range,
            ResourceKey<DamageType> type, float damage, double knock, int cooldown) {
        ServerLevel level = player.serverLevel();
        Vec3 from = player.getEyePosition();
        // The throw reaches at least two blocks.
        Vec3 far = from.add(player.getLookAngle().normalize().scale(Math.max(2.0, range)));
        BlockHitResult hit = level.clip(new ClipContext(from, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block in the way shortens the throw to the hit point.
        Vec3 out = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        // Each leg keeps its own set of struck targets, so one target is hit
        // at most once on the way out and once on the way back.
        FLIGHTS.add(new Flight(level, player, out, type, damage, knock, level.getGameTime(),
                new HashSet<>(), new HashSet<>()));
        CompoundTag look = look(item.legend());
        fx(level, player, 7, hand(player), out, 0.9F, THROW_LEG + 4, look);
        // Only visuals are scheduled here. The return effect is sent after the out leg and is
        // skipped if the owner died or changed level, while the damage is dealt by tickFlights.
        SpellcraftTasks.later(level, THROW_LEG, () -> {
            if (player.isAlive() && player.level() == level) {
                fx(level, player, 7, out, player.getEyePosition().add(0.0, -0.3, 0.0),
                        0.9F, THROW_LEG + 4, look);
            }
        });
        sound(level, from, SoundEvents.TRIDENT_THROW.value(), 1.4F, 0.6F);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.getCooldowns().addCooldown(item, Math.max(1, cooldown));
        return true;
    }

    // ---- Lost Vayne: gangers + hellblaze ----------------------------------------

    private static final Map<UUID, List<UUID>> CLONES = new HashMap<>();

    /** Clone count stored on the stack, at least 1. */
    public static int gangerCount(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data reads as 1. A tag without the key reads 0 through getInt,
        // which the floor below also turns into 1.
        int stored = data == null ? 1 : data.copyTag().getInt(TAG_GANGER);
        return Math.max(1, stored);
    }

    private static void cycleGanger(ServerPlayer player, SacredTreasureItem item, ItemStack stack) {
        SacredTreasureConfig c = cfg();
        // The cap differs for owners and is never below one.
        int max = Math.max(1, owns(player, item) ? c.lostvayneOwnerMaxClones : c.lostvayneMaxClones);
        // The count wraps through 1..max: with max 3 it goes 1→2→3→1. A stored value above a
        // lowered cap still lands in range, e.g. 5 % 3 + 1 = 3.
        int next = gangerCount(stack) % max + 1;
        // The tag is copied, edited and written back as a new component rather than changed in
        // place.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(TAG_GANGER, next);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Message keys stop at 4, so any count of 4 or more shows the same text.
        player.displayClientMessage(Component.translatable(
                "item.trnightmare.lostvayne_sword.ganger." + Math.min(4, next))
                .withStyle(ChatFormatting.DARK_AQUA), true);
        sound(player.serverLevel(), player.position(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), 0.8F, 1.4F);
    }

    private static boolean ganger(ServerPlayer player, SacredTreasureItem item, ItemStack stack) {
        ServerLevel level = player.serverLevel();
        // A press while clones are out recalls them.
        List<UUID> active = CLONES.remove(player.getUUID());
        // The roster is removed first either way. If none of its clones is still alive, the press
        // falls through and summons a fresh set; a recall sets no cooldown.
        if (active != null && dismiss(level, active) > 0) {
            sound(level, player.position(), SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 1.2F);
            return true;
        }
        SacredTreasureConfig c = cfg();
        boolean owner = owns(player, item);
        int max = Math.max(1, owner ? c.lostvayneOwnerMaxClones : c.lostvayneMaxClones);
        // The stored count is clamped to the current cap, which can be lower than when the count
        // was chosen.
        int count = Math.min(max, gangerCount(stack));
        ManasSkillInstance instance = gangerInstance(player);
        // Without a skill instance to bind to, no clone can be made and no cooldown is spent.
        if (instance == null) {
            return false;
        }
        // The clones and the caster split the configured share of the player's EP into count + 1
        // equal parts. For example, 10000 EP, share 0.5 and 3 clones give 5000 / 4 = 1250 each,
        // never below 1; the same value is passed twice to summonClone.
        double ep = Math.max(1.0, TensuraStorages.getExistenceFrom(player).getEP()
                * Math.max(0.0, c.lostvayneEpShare) / (count + 1.0));
        // Seconds are converted to ticks at 20 per second.
        int life = Math.max(1, owner ? c.lostvayneOwnerSeconds : c.lostvayneSeconds) * 20;
        List<UUID> made = new ArrayList<>();
        CompoundTag look = look(item.legend());
        for (int i = 0; i < count; i++) {
            // Clones sit on a 1.8-block ring around the player, spaced 360°/count apart and offset
            // half a step from the facing yaw. One clone stands at yaw + 180°, and two stand at
            // yaw + 90° and yaw + 270°.
            double ang = player.getYRot() * Mth.DEG_TO_RAD
                    + Math.PI * (0.5 + i) / Math.max(1, count) * 2.0;
            Vec3 at = player.position().add(Math.cos(ang) * 1.8, 0.0, Math.sin(ang) * 1.8);
            // If the player's box, shifted to the ring spot and shrunk slightly, would collide,
            // the clone appears on the player's own position instead.
            if (!level.noCollision(player, player.getBoundingBox()
                    .move(at.subtract(player.position())).deflate(1.0E-3))) {
                at = player.position();
            }
            CloneEntity clone = BodyDoubleSkill.summonClone(instance, player, level, ep, ep,
                    CloneEntity.CopySkill.NONE, at);
            // A failed summon is skipped, and the other clones still count.
            if (clone == null) {
                continue;
            }
            clone.setLife(life);
            clone.addTag(TAG_LOSTVAYNE);
            if (owner) {
                clone.addTag(TAG_HELLBLAZE);
            }
            // The clones carry a copy of the blade.
            clone.addFakeItem(EquipmentSlot.MAINHAND, stack.copy());
            made.add(clone.getUUID());
            fx(level, player, 2, at.add(0.0, clone.getBbHeight() * 0.5, 0.0), at, 1.2F, 16, look);
        }
        // If no summon succeeded, nothing is stored and no cooldown is spent.
        if (made.isEmpty()) {
            return false;
        }
        // The roster is stored only after the loop, so it lists exactly the clones that were
        // created.
        CLONES.put(player.getUUID(), made);
        sound(level, player.position(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.4F, 0.8F);
        // This message reports how many clones actually appeared, which can be fewer than
        // requested.
        player.displayClientMessage(Component.translatable(
                "item.trnightmare.lostvayne_sword.ganger." + Math.min(4, made.size()))
                .withStyle(ChatFormatting.DARK_AQUA), true);
        player.getCooldowns().addCooldown(item, Math.max(1, c.lostvayneCooldown));
        return true;
    }

    /**
     * The skill instance clones are bound to: the player's own Meliodas
     * instance if learned, otherwise a fresh Body Double instance.
     */
    @Nullable
    private static ManasSkillInstance gangerInstance(ServerPlayer player) {
        ManasSkill meliodas = SkillAPI.getSkillRegistry()
                .get(ResourceLocation.fromNamespaceAndPath("trnightmare", "meliodas"));
        if (meliodas != null) {
            ManasSkillInstance owned = SkillAPI.getSkillsFrom(player)
                    .getSkill(meliodas).orElse(null);
            if (owned != null) {
                return owned;
            }
        }
        ManasSkill bodyDouble = SkillAPI.getSkillRegistry()
                .get(ResourceLocation.fromNamespaceAndPath("tensura", "body_double"));
        // The fresh instance is built on each press and is not added to the player's skills here.
        return bodyDouble == null ? null : new TensuraSkillInstance(bodyDouble);
    }

    /**
     * Counts only clones found alive in this level; clones that died or are not found in this
     * level are skipped. A zero result tells ganger that nothing was recalled.
     */
    private static int dismiss(ServerLevel level, List<UUID> ids) {
        int gone = 0;
        for (UUID id : ids) {
            Entity entity = level.getEntity(id);
            if (entity != null && entity.isAlive()) {
                entity.discard();
                gone++;
            }
        }
        return gone;
    }

    // ---- damage hooks ------------------------

    /** Incoming-damage hook: rewrite protection, hellblaze, Aldan amplify, lifesteal. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Only damage with a living source entity, on the server side, and with a positive amount
        // is handled.
        if (!(source.getEntity() instanceof LivingEntity attacker)
                || attacker.level().isClientSide() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Mind-controlled mobs under Herritt cannot hurt their caster.
        if (attacker instanceof Mob mob && REWRITES.containsKey(mob.getUUID())
                && victim.getUUID().equals(REWRITES.get(mob.getUUID()).caster())) {
            // Cancelling returns at once, so the hit gets no hellblaze, amplification or
            // lifesteal.
            event.setCanceled(true);
            return;
        }
        // Hellblaze: direct hits from an owner's clones.
        if (attacker.getTags().contains(TAG_HELLBLAZE) && source.getDirectEntity() == attacker) {
            // Checking the direct entity limits this to the clone's own blows, not projectiles it
            // fired. The effect lasts the configured seconds, at least one.
            victim.addEffect(new MobEffectInstance(NightmareMobEffects.HELLBLAZED,
                    Math.max(1, cfg().lostvayneHellblazeSeconds) * 20, 0, false, true, true), attacker);
        }
        // Aldan: the holder's ability and magic damage is amplified.
        SacredTreasureItem aldan = held(attacker, LegendWeaponItem.Legend.MORNING_STAR_ALDAN);
        // Either hand counts. Only Tensura damage sources that carry an ability instance or count
        // as Tensura magic qualify.
        if (aldan != null && source instanceof TensuraDamageSource tensura
                && (tensura.tensura$getAbilityInstance() != null
                        || TensuraDamageHelper.isTensuraMagic(source))) {
            // The bonus adds onto 1: amp 0.25 turns 20 damage into 25, and a negative amp is
            // ignored.
            double amp = owns(attacker, aldan) ? cfg().aldanOwnerAmplify : cfg().aldanAmplify;
            event.setAmount(event.getAmount() * (float) (1.0 + Math.max(0.0, amp)));
        }
        // Courechouse owner: part of the strike's damage returns as health.
        SacredTreasureItem snake = held(attacker, LegendWeaponItem.Legend.COURECHOUSE);
        // Lifesteal reads the amount after any Aldan bonus above. For example, 25 damage and 0.2
        // lifesteal heal 5, with the whip required in the main hand for direct hits.
        if (snake != null && source.getDirectEntity() == attacker
                && attacker.getMainHandItem().getItem() == snake && owns(attacker, snake)) {
            attacker.heal(event.getAmount() * (float) Math.max(0.0, cfg().courechouseOwnerLifesteal));
        }
    }

    @Nullable
    private static SacredTreasureItem held(LivingEntity entity, LegendWeaponItem.Legend legend) {
        // The main hand is checked before the off hand, so the main-hand copy wins when both
        // match.
        for (ItemStack stack : new ItemStack[] { entity.getMainHandItem(), entity.getOffhandItem() }) {
            if (stack.getItem() instanceof SacredTreasureItem item && item.legend() == legend) {
                return item;
            }
        }
        return null;
    }

    // ---- Gideon: war hammer quake -------------------------------------------

    private static boolean quake(ServerPlayer player, SacredTreasureItem item) {
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 fwd = new Vec3(look.x, 0.0, look.z);
        // Spikes march along the horizontal look direction; looking straight up or down falls back
        // to +X.
        fwd = fwd.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : fwd.normalize();
        float damage = (float) (c.gideonQuakeDamage * power(player, item));
        // Owners deal earth damage, and everyone else deals generic magic damage.
        DamageSource src = source(level,
                owns(player, item) ? TensuraDamageTypes.EARTH_ELEMENTAL : TensuraDamageTypes.MAGIC_GENERIC,
                player);
        CompoundTag fxLook = look(item.legend());
        int spikes = Math.max(1, c.gideonQuakeSpikes);
        for (int i = 0; i < spikes; i++) {
            // Spike i sits 2 + 2i blocks ahead, snapped to the ground, and erupts 3 + 3i ticks
            // later. For example, three spikes land at 2, 4 and 6 blocks after 3, 6 and 9 ticks.
            Vec3 at = ground(level, player.position().add(fwd.scale(2.0 + i * 2.0)));
            final int delay = 3 + i * 3;
            // The target vector is not a position here: it packs 0.75, a height growing by 0.2 per
            // spike, and the delay. The effect lives 20 ticks past its delay.
            fx(level, player, 4, at, new Vec3(0.75, 2.6 + i * 0.2, delay), 0.75F, delay + 20, fxLook);
            // Damage is deferred to match the eruption. Each spike gathers its own targets from a
            // 1.8-block-wide box, so with 2-block spacing a creature between spikes can be hit by
            // more than one.
            SpellcraftTasks.later(level, delay, () -> {
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(1.8, 3.0, 1.8),
                        e -> DragonSlayerKit.enemy(player, e))) {
                    // The upward kick is added to the current motion, only for hits that landed on
                    // carriable targets. hurtMarked makes the server resend the new velocity.
                    if (strike(target, src, damage) && DragonSlayerKit.carriable(target)) {
                        target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.8, 0.0));
                        target.hurtMarked = true;
                    }
                }
                sound(level, at, SoundEvents.DRIPSTONE_BLOCK_BREAK, 1.6F, 0.6F);
            });
        }
        sound(level, player.position(), SoundEvents.ANVIL_LAND, 1.2F, 0.5F);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.getCooldowns().addCooldown(item, Math.max(1, c.gideonQuakeCooldown));
        return true;
    }

    /** The standing surface a spike erupts from, searched a few blocks around the nominal spot. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // Starts two blocks above the given point and steps down at most six times, taking the
        // first open spot with solid ground below. It returns that spot's block Y at the original
        // X and Z; e.g. a point at y 64.2 over a block at 63 starts at 66 and stops at 64.
        BlockPos.MutableBlockPos pos = BlockPos
                .containing(at.x, at.y + 2.0, at.z).mutable();
        for (int i = 0; i < 6; i++) {
            if (!level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return new Vec3(at.x, pos.getY(), at.z);
            }
            pos.move(0, -1, 0);
        }
        // With no such spot in the six checked heights, the nominal point is used as it is.
        return at;
    }

    private static boolean morningStar(ServerPlayer player, SacredTreasureItem item) {
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        // The impact point comes from SlayerArts.aimPoint within the configured range.
        Vec3 at = SlayerArts.aimPoint(level, player, c.aldanStarRange);
        float damage = (float) (c.aldanStarDamage * power(player, item));
        // The blast radius is at least half a block.
        double radius = Math.max(0.5, c.aldanStarRadius);
        DamageSource src = source(level, TensuraDamageTypes.LIGHT_ELEMENTAL, player);
        CompoundTag look = look(item.legend());
        fx(level, player, 1, hand(player), at, 0.35F, 10, look);
        // The blast resolves four ticks after the cast, at the point, radius and damage captured
        // when it was cast.
        SpellcraftTasks.later(level, 4, () -> {
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius + 1.0),
                    e -> DragonSlayerKit.enemy(player, e))) {
                // A target counts when its box centre lies within radius plus half its width; e.g.
                // radius 3 and width 0.6 reach 3.3 blocks. The extra block on the search box
                // covers that reach for creatures up to two blocks wide.
                if (target.getBoundingBox().getCenter().distanceTo(at) <= radius
                        + target.getBbWidth() * 0.5) {
                    strike(target, src, damage);
                    // The push is applied whether or not the damage landed.
                    DragonSlayerKit.pushFrom(target, at, 0.5);
                }
            }
            fx(level, player, 2, at, at, (float) radius, 22, look);
            sound(level, at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 2.0F, 0.8F);
        });
        sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.6F, 1.6F);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.getCooldowns().addCooldown(item, Math.max(1, c.aldanStarCooldown));
        return true;
    }

    // ---- Aldan: star sentry ----------------------------------------------------

    private record Sentry(ServerLevel level, ServerPlayer owner, long until, double phase,
            float damage) {
    }

    /**
     * One sentry per player UUID, holding the cast's level, owner, absolute end time, starting
     * angle and damage.
     */
    private static final Map<UUID, Sentry> SENTRIES = new HashMap<>();

    private static boolean sentry(ServerPlayer player, SacredTreasureItem item) {
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        // The sentry lasts at least one second.
        int ticks = Math.max(20, c.aldanSentryTicks);
        // Random starting angle in [0, 2π).
        double phase = level.getRandom().nextDouble() * (float) (Math.PI * 2.0);
        // put replaces any previous entry, though secondary only reaches here when none exists.
        SENTRIES.put(player.getUUID(), new Sentry(level, player, level.getGameTime() + ticks, phase,
                (float) (c.aldanSentryDamage * power(player, item))));
        // The visual's target slot packs 1.0, 4.0 and the phase rather than a position, and the
        // visual lives for the sentry's full duration.
        fx(level, player, 9, player.position(), new Vec3(1.0, 4.0, phase), 1.6F, ticks,
                look(item.legend()));
        sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, 1.0F, 1.6F);
        player.getCooldowns().addCooldown(item, Math.max(1, c.aldanSentryCooldown));
        return true;
    }

    /** Where the star is circling right now. */
    private static Vec3 sentryAt(Sentry sentry) {
        // Age is rebuilt as now minus (until − configured duration), which equals the ticks since
        // the cast while the configured duration stays the same.
        double age = sentry.level().getGameTime() - (sentry.until()
                - Math.max(20, cfg().aldanSentryTicks));
        // The star advances 4° per tick, a full turn every 90 ticks. It circles 1.6 blocks from
        // the owner at 55% of their height and follows the owner's current position.
        double ang = sentry.phase() + age * Math.toRadians(4.0);
        ServerPlayer owner = sentry.owner();
        return owner.position().add(Math.cos(ang) * 1.6, owner.getBbHeight() * 0.55,
                Math.sin(ang) * 1.6);
    }

    // ---- Herritt: pierce + rewrite ----------------------------------------------

    private record Rewrite(ServerLevel level, Mob mob, UUID caster, long until) {
    }

    /**
     * Mob UUID → active mind-control rewrite. loose fills it, and onIncomingDamage and
     * tickRewrites read it.
     */
    private static final Map<UUID, Rewrite> REWRITES = new HashMap<>();
    /** Caster UUID → game time when Herritt's mind-control is next available. */
    private static final Map<UUID, Long> INVASION_READY = new HashMap<>();

    public static void loose(ServerPlayer player, SacredTreasureItem item, ItemStack stack, int drawn) {
        SacredTreasureConfig c = cfg();
        // Vanilla's bow curve: with f = drawn/20, power is (f² + 2f)/3 capped at 1. So 10 ticks
        // give about 0.42, and 20 ticks or more give 1.
        float pull = BowItem.getPowerForTime(drawn);
        // Below 0.2, which takes about six ticks of draw to pass, the release does nothing at all,
        // not even a sound.
        if (pull < 0.2F) {
            return; // too weak a draw shoots nothing
        }
        ServerLevel level = player.serverLevel();
        Vec3 dir = player.getLookAngle().normalize();
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        // Sideways axis for the two beams, with the same straight-up fallback as hand().
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // Damage scales linearly with draw; for example, base 10 at power 0.42 deals 4.2 before
        // the owner scale.
        float damage = (float) (c.herrittDamage * pull * power(player, item));
        DamageSource src = source(level, TensuraDamageTypes.LIGHT_ELEMENTAL, player);
        long now = level.getGameTime();
        // A fully drawn sneaking shot takes over the first mob it pierces.
        boolean invade = player.isShiftKeyDown() && pull >= 1.0F
                && INVASION_READY.getOrDefault(player.getUUID(), 0L) <= now;
        // invaded is shared by both beams, so at most one mob is taken over per shot. A caster
        // with no INVASION_READY entry counts as ready because the default 0 is never after the
        // current game time.
        boolean invaded = false;
        CompoundTag look = look(item.legend());
        // s = -1 and s = 1 give the two beams, offset 0.22 blocks to either side of the eyes.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 from = player.getEyePosition().add(side.scale(0.22 * s)).add(0.0, -0.1, 0.0);
            Vec3 far = from.add(dir.scale(Math.max(4.0, c.herrittRange)));
            BlockHitResult block = level.clip(new ClipContext(from, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A block hit shortens the beam; otherwise it runs the full range, at least four
            // blocks.
            Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
            List<LivingEntity> hits = DragonSlayerKit.along(level, player, from, end, 0.6);
            // Hits are sorted nearest to the player first, so piercing uses up the closest
            // creatures.
            hits.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
            int pierced = 0;
            for (LivingEntity target : hits) {
                // Each beam strikes at most herrittPierce creatures (at least one), and the next
                // one in line stops the beam visual at its centre. For example, with pierce 2 and
                // three creatures in line, the third is untouched but ends the beam.
                if (pierced >= Math.max(1, c.herrittPierce)) {
                    end = target.getBoundingBox().getCenter();
                    break;
                }
                // The pierce budget is spent even when the strike does not land.
                pierced++;
                // Confusion follows only a hit that landed.
                if (strike(target, src, damage)) {
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                            Math.max(1, c.herrittConfusionSeconds) * 20, 0, false, true, true));
                }
                // The first Mob pierced is taken over even if the hit itself failed, and owners
                // hold it longer. A later rewrite of the same mob replaces the earlier one.
                if (invade && !invaded && target instanceof Mob mob) {
                    int seconds = Math.max(1, owns(player, item)
                            ? c.herrittOwnerInvasionSeconds : c.herrittInvasionSeconds);
                    REWRITES.put(mob.getUUID(),
                            new Rewrite(level, mob, player.getUUID(), now + seconds * 20L));
                    invaded = true;
                    fx(level, player, 2, mob.getBoundingBox().getCenter(), mob.position(),
                            1.2F, 18, look);
                }
            }
            // The beam visual grows with draw, from 0.2 at the weakest shot to 0.28 at full.
            fx(level, player, 1, from.add(dir.scale(0.6)), end, 0.18F + 0.1F * pull, 8, look);
        }
        // The invasion cooldown starts only when a mob was actually taken, so a full sneaking shot
        // that hits no Mob leaves it ready.
        if (invaded) {
            INVASION_READY.put(player.getUUID(),
                    now + Math.max(1, c.herrittInvasionCooldown));
            player.displayClientMessage(Component.translatable(
                    "item.trnightmare.double_bow_herritt.invaded")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        sound(level, player.getEyePosition(), SoundEvents.ARROW_SHOOT, 1.0F, 1.6F);
        sound(level, player.getEyePosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.8F);
    }

    // ---- Courechouse: whip + Snatch --------------------------------------------

    private static boolean snakeStrike(ServerPlayer player, SacredTreasureItem item) {
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        CompoundTag look = look(item.legend());
        // A creature picked by DragonSlayerKit.lookTarget within strike range takes priority over
        // the block pull.
        LivingEntity target = DragonSlayerKit.lookTarget(player, c.courechouseStrikeRange);
        if (target != null) {
            // A creature in sight is struck and pulled toward the bearer.
            float damage = (float) (c.courechouseStrikeDamage * power(player, item));
            // With the whip in the main hand the incoming-damage hook already applies lifesteal.
            if (strike(target, level.damageSources().playerAttack(player), damage)
                    && owns(player, item) && player.getMainHandItem().getItem() != item) {
                // Heals a fraction of the computed damage; for example, 12 damage × 0.25 lifesteal
                // = 3.
                player.heal(damage * (float) Math.max(0.0, c.courechouseOwnerLifesteal));
            }
            // The pull replaces the target's motion with speed courechousePull toward the bearer
            // on the horizontal plane and a fixed 0.35 upward hop.
            if (DragonSlayerKit.carriable(target)) {
                Vec3 in = player.position().subtract(target.position());
                // A target on the bearer's exact spot has no direction to be pulled in and is left
                // where it is.
                if (in.lengthSqr() > 1.0E-4) {
                    Vec3 v = in.normalize().scale(Math.max(0.0, c.courechousePull));
                    target.setDeltaMovement(v.x, 0.35, v.z);
                    target.hurtMarked = true;
                }
            }
            fx(level, player, 7, hand(player), target.getBoundingBox().getCenter(), 0.35F, 12, look);
            sound(level, target.position(), SoundEvents.CHAIN_HIT, 1.6F, 0.8F);
        } else {
            // No creature: the whip latches onto the block in sight and pulls
            // the bearer toward it.
            Vec3 from = player.getEyePosition();
            Vec3 far = from.add(player.getLookAngle().normalize()
                    .scale(Math.max(2.0, c.courechouseStrikeRange)));
            BlockHitResult hit = level.clip(new ClipContext(from, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Nothing in reach means no swing and no cooldown.
            if (hit.getType() == HitResult.Type.MISS) {
                return false;
            }
            Vec3 to = hit.getLocation();
            // The bearer is flung at speed 1.6 toward the hit point, with an upward speed of at
            // least 0.45; a level pull gets max(0.45, 0 + 0.3) = 0.45.
            Vec3 pull = to.subtract(player.position()).normalize().scale(1.6);
            player.setDeltaMovement(pull.x, Math.max(0.45, pull.y + 0.3), pull.z);
            player.hurtMarked = true;
            // Fall distance is cleared, and DragonSlayerKit.noFall is applied for 60 ticks,
            // because the pull can end in a drop.
            player.fallDistance = 0.0F;
            DragonSlayerKit.noFall(player, 60);
            fx(level, player, 7, hand(player), to, 0.35F, 12, look);
            sound(level, to, SoundEvents.CHAIN_PLACE, 1.6F, 0.8F);
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        player.getCooldowns().addCooldown(item, Math.max(1, c.courechouseStrikeCooldown));
        return true;
    }

    private static boolean foxHunt(ServerPlayer player, SacredTreasureItem item) {
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        LivingEntity target = DragonSlayerKit.lookTarget(player, c.courechouseFoxRange);
        // Without a target the art fails and no cooldown is spent.
        if (target == null) {
            return false;
        }
        // Snatch: knock the held item out of the target's main hand.
        ItemStack held = target.getMainHandItem();
        // Players keep their item unless courechouseFoxPlayers allows taking it. The taken stack
        // is dropped at the target with a 0.6 height offset.
        if (!held.isEmpty() && (!(target instanceof Player) || c.courechouseFoxPlayers)) {
            target.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            target.spawnAtLocation(held, 0.6F);
        }
        // The target is slowed and the bearer sped up for the same time.
        int ticks = Math.max(1, c.courechouseFoxSeconds) * 20;
        // Amplifier 2 is the third level of the effect, and the bearer is recorded as its source.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                ticks, 2, false, true, true), player);
        player.addEffect(new MobEffectInstance(NightmareMobEffects.ACCELERATION, ticks, 0, false, true, true));
        fx(level, player, 7, hand(player), target.getBoundingBox().getCenter(), 0.3F, 10, look(item.legend()));
        sound(level, target.position(), SoundEvents.FOX_BITE, 1.4F, 0.8F);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.getCooldowns().addCooldown(item, Math.max(1, c.courechouseFoxCooldown));
        return true;
    }

    // ---- per-tick machinery ------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after each server tick. Flights and sentries advance every tick, while rewrites
        // throttle themselves to every tenth tick.
        MinecraftServer server = event.getServer();
        tickFlights(server);
        tickSentries(server);
        tickRewrites(server);
        // Every 40 ticks, rosters left as empty lists are dropped from CLONES.
        if (server.getTickCount() % 40 == 0) {
            // Drop empty clone rosters.
            if (!CLONES.isEmpty()) {
                CLONES.values().removeIf(List::isEmpty);
            }
        }
    }

    private static void tickFlights(MinecraftServer server) {
        Iterator<Flight> it = FLIGHTS.iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            if (f.level.getServer() != server) {
                continue; // not our levels this tick
            }
            // Age counts game ticks since launch. A flight lives through age 20 and is dropped
            // when older, or when its owner died or changed level.
            long age = f.level.getGameTime() - f.start;
            if (!f.owner.isAlive() || f.owner.level() != f.level
                    || age > THROW_LEG * 2L) {
                it.remove();
                continue;
            }
            // Ticks 0..10 are the out leg and 11..20 the return.
            boolean back = age > THROW_LEG;
            // Home is recomputed each tick, so the returning weapon heads for where the owner is
            // now.
            Vec3 home = f.owner.getEyePosition().add(0.0, -0.3, 0.0);
            Vec3 from = back ? f.out : home;
            Vec3 to = back ? home : f.out;
            // k is the leg's progress, clamped to 0..1; for example, age 5 gives 0.5 (halfway out)
            // and age 15 gives 0.5 of the way back.
            double k = back ? (age - THROW_LEG) / (double) THROW_LEG
                    : age / (double) THROW_LEG;
            Vec3 pos = from.add(to.subtract(from).scale(Mth.clamp(k, 0.0, 1.0)));
            DamageSource src = source(f.level, f.type, f.owner);
            Set<Integer> struck = back ? f.backHit : f.outHit;
            for (LivingEntity target : f.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(1.6),
                    e -> DragonSlayerKit.enemy(f.owner, e))) {
                // Set.add returns false for a repeat, so each entity id is tried once per leg. The
                // id is recorded even when the strike fails, so that entity is not tried again on
                // that leg.
                if (struck.add(target.getId()) && strike(target, src, f.damage)) {
                    DragonSlayerKit.pushFrom(target, pos, f.knock);
                }
            }
        }
    }

    private static void tickSentries(MinecraftServer server) {
        if (SENTRIES.isEmpty()) {
            return;
        }
        SacredTreasureConfig c = cfg();
        Iterator<Sentry> it = SENTRIES.values().iterator();
        while (it.hasNext()) {
            Sentry s = it.next();
            if (s.level().getServer() != server) {
                continue;
            }
            long now = s.level().getGameTime();
            // The sentry ends after its time, on the owner's death, or when the owner leaves the
            // level.
            if (now > s.until() || !s.owner().isAlive() || s.owner().level() != s.level()) {
                it.remove();
                continue;
            }
            // Shots fire only on game ticks divisible by the interval, aligned to world time
            // rather than to the cast; for example, interval 20 gives one shot a second.
            if (now % Math.max(1, c.aldanSentryInterval) != 0L) {
                continue;
            }
            Vec3 at = sentryAt(s);
            LivingEntity best = null;
            // The nearest enemy within range wins. The box search is a cube, and the
            // squared-distance check trims it to a sphere.
            double bestDist = c.aldanSentryRange * c.aldanSentryRange;
            for (LivingEntity e : s.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(c.aldanSentryRange),
                    e -> DragonSlayerKit.enemy(s.owner(), e))) {
                double d = e.distanceToSqr(at);
                // Line of sight is tested from the owner, not from the star's position.
                if (d < bestDist && s.owner().hasLineOfSight(e)) {
                    bestDist = d;
                    best = e;
                }
            }
            if (best == null) {
                continue;
            }
            // One target per firing tick; the visual and sound play even if the strike does not
            // land.
            strike(best, source(s.level(), TensuraDamageTypes.LIGHT_ELEMENTAL, s.owner()), s.damage());
            fx(s.level(), s.owner(), 1, at, best.getBoundingBox().getCenter(), 0.18F, 8,
                    look(LegendWeaponItem.Legend.MORNING_STAR_ALDAN));
            sound(s.level(), at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 1.8F);
        }
    }

    private static void tickRewrites(MinecraftServer server) {
        // The throttle uses the server's tick count, not a level's game time.
        if (REWRITES.isEmpty() || server.getTickCount() % 10 != 0) {
            return; // retarget twice a second
        }
        Iterator<Rewrite> it = REWRITES.values().iterator();
        while (it.hasNext()) {
            Rewrite r = it.next();
            if (r.level().getServer() != server) {
                continue;
            }
            Mob mob = r.mob();
            // Expired, dead or moved mobs lose the rewrite, and a living one also has its target
            // cleared.
            if (!mob.isAlive() || mob.level() != r.level()
                    || r.level().getGameTime() > r.until()) {
                if (mob.isAlive()) {
                    mob.setTarget(null);
                }
                it.remove();
                continue;
            }
            // A live target that is neither the caster nor a player is left alone, so the mob
            // keeps that fight until it ends.
            LivingEntity current = mob.getTarget();
            if (current != null && current.isAlive()
                    && !current.getUUID().equals(r.caster())
                    && !(current instanceof Player)) {
                continue; // already fighting something other than the caster or a player
            }
            // Otherwise the nearest living non-player within 16 blocks, other than the mob and the
            // caster, becomes the target. With none in range the target is set to null, which also
            // drops a caster or player target.
            LivingEntity best = null;
            double bestDist = 16.0 * 16.0;
            for (LivingEntity e : r.level().getEntitiesOfClass(LivingEntity.class,
                    mob.getBoundingBox().inflate(16.0),
                    e -> e != mob && e.isAlive() && !(e instanceof Player)
                            && !e.getUUID().equals(r.caster()))) {
                double d = e.distanceToSqr(mob);
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
            mob.setTarget(best);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the leaving player's sentry, invasion cooldown and clones, and looks the clones
        // up in the level the player is leaving. Rewrites are keyed by the mob rather than the
        // caster and run until they expire.
        UUID id = event.getEntity().getUUID();
        SENTRIES.remove(id);
        INVASION_READY.remove(id);
        List<UUID> clones = CLONES.remove(id);
        if (clones != null && event.getEntity().level() instanceof ServerLevel level) {
            dismiss(level, clones);
        }
    }

    // ---- attack hook ----------------------------------------------

    /** Gideon's shockwave around the target on a full swing. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Only a server player hitting a living entity with Gideon in the main hand triggers the
        // shockwave.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        if (!(player.getMainHandItem().getItem() instanceof SacredTreasureItem item)
                || item.legend() != LegendWeaponItem.Legend.WAR_HAMMER_GIDEON) {
            return;
        }
        if (player.getAttackStrengthScale(0.5F) < 0.9F) {
            return; // half-charged swings don't crack the ground
        }
        SacredTreasureConfig c = cfg();
        ServerLevel level = player.serverLevel();
        // Shock damage is a share of the player's attack damage attribute; for example, 12 attack,
        // share 0.5 and power 1 deal 6 to each creature caught.
        float damage = (float) (player.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * Math.max(0.0, c.gideonShockShare) * power(player, item));
        // Uses the same damage type rule as the quake.
        DamageSource src = source(level,
                owns(player, item) ? TensuraDamageTypes.EARTH_ELEMENTAL
                        : TensuraDamageTypes.MAGIC_GENERIC,
                player);
        Vec3 at = target.position();
        double radius = Math.max(0.5, c.gideonShockRadius);
        // The struck target itself is excluded and takes only the normal hit. Other enemies within
        // radius of its box are hit and pushed away from its feet.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius),
                e -> e != target && DragonSlayerKit.enemy(player, e))) {
            if (strike(other, src, damage)) {
                DragonSlayerKit.pushFrom(other, at, 0.8);
            }
        }
        fx(level, player, 2, at.add(0.0, 0.3, 0.0), at, (float) radius, 16, look(item.legend()));
        sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.2F);
    }
}
