/*
 * Runs three iron-paid alchemist techniques on the server and keeps their state in two places: the
 * skill instance's tag and two static maps keyed by player UUID. toggleBlade, spear and ironFist
 * each take an AlchemistCasting.Ctx, pay through EquivalentExchange.payWith before acting, and
 * return false when payment or a precondition fails. tick applies or strips the blade modifiers,
 * expires the fist deadline and sends a two-bit state packet only when the bits change. punch
 * consumes the fist charge on a hit. clear resets tag, modifiers, maps and client state, while
 * forget only drops the map entries.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.skill.unique.AlchemistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmeticRegistry;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Alchemist body techniques (Arm Blade, spear, Iron Fist) and their
 * per-player state.
 * - Arm Blade uses the automail arm chosen in the cosmetic option (0 right,
 *   1 left, otherwise the main arm) and, while toggled on with free hands,
 *   keeps transient attack damage + reach modifiers on the player.
 * - Iron Fist charges the next bare-handed punch for a timed window; the hit
 *   gets flat bonus damage and knockback.
 * - The spear hits every valid entity along the view ray up to the first block.
 * Each costs iron (and magicules for the spear and Iron Fist).
 */
public final class AlchemistBody {

    private AlchemistBody() {}

    /**
     * TAG_BLADE holds a boolean flag. TAG_FIST holds an absolute game-time deadline in ticks; a
     * missing key reads as 0, which is never ready.
     */
    public static final String TAG_BLADE = "AlchemyBlade";
    public static final String TAG_FIST  = "AlchemyFist";

    /**
     * Fixed modifier IDs let tick replace the same modifier each tick and let removeBlade find it
     * again.
     */
    private static final ResourceLocation BLADE_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "alchemist_blade_damage");
    private static final ResourceLocation BLADE_REACH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "alchemist_blade_reach");

    /**
     * Registry key of the automail cosmetic that bladeArm looks up.
     */
    public static final ResourceLocation AUTOMAIL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "skill/alchemist_automail");

    /** Last-sent state bits per player (bit0 blade active, bit1 fist ready);
     *  a packet is only sent when they change. */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /** Cached blade arm per player. */
    private static final Map<UUID, HumanoidArm> ARMS = new HashMap<>();

    /**
     * Any choice other than 0 or 1, such as 2 or -1, falls back to the player's main arm.
     */
    public static HumanoidArm armFor(Player player, int choice) {
        return switch (choice) {
            case 0 -> HumanoidArm.RIGHT;
            case 1 -> HumanoidArm.LEFT;
            default -> player.getMainArm();
        };
    }

    /**
     * For a left-handed player, LEFT maps to MAIN_HAND and RIGHT maps to OFF_HAND.
     */
    public static InteractionHand hand(Player player, HumanoidArm arm) {
        return arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /**
     * The main hand must always be empty. When the blade arm is the off arm, the off hand must be
     * empty too; when it is the main arm, the same slot is simply checked twice.
     */
    public static boolean handsFree(Player player, HumanoidArm arm) {
        return player.getMainHandItem().isEmpty()
                && player.getItemInHand(hand(player, arm)).isEmpty();
    }

    /** The configured automail arm, falling back to the main arm when the
     *  cosmetic is missing, not eligible or not enabled. */
    public static HumanoidArm bladeArm(ServerPlayer player) {
        CosmeticDef def = RaceCosmeticRegistry.INSTANCE.get(AUTOMAIL);
        if (def == null) return player.getMainArm();
        // A negative index means the definition has no "arm" option, which takes the fallback
        // below.
        int opt = def.optionIndex("arm");
        if (opt < 0 || !RaceCosmetics.eligible(player, def, RaceCosmetics.families(player))
                || !RaceCosmetics.enabled(player, def, RaceCosmetics.nativeFamilies(player))) {
            return player.getMainArm();
        }
        // Values are indexed by option position, so an array with no entry at opt also falls back
        // to the main arm.
        int[] choices = RaceCosmetics.values(player, def);
        return opt < choices.length ? armFor(player, choices[opt]) : player.getMainArm();
    }

    /**
     * Resolves through bladeArm on a cache miss or when forced and stores the result, so later
     * calls skip the registry lookup.
     */
    private static HumanoidArm cachedArm(ServerPlayer player, boolean force) {
        HumanoidArm arm = ARMS.get(player.getUUID());
        if (arm == null || force) {
            arm = bladeArm(player);
            ARMS.put(player.getUUID(), arm);
        }
        return arm;
    }

    /**
     * A missing key reads as false, so a fresh instance starts with the blade off.
     */
    public static boolean bladeOn(ManasSkillInstance inst) {
        return inst.getOrCreateTag().getBoolean(TAG_BLADE);
    }

    /**
     * The check is strict. With a deadline of 1100 the fist is ready through tick 1099 and not at
     * 1100.
     */
    public static boolean fistReady(ManasSkillInstance inst, long gameTime) {
        return inst.getOrCreateTag().getLong(TAG_FIST) > gameTime;
    }

    // --- Arm Blade: toggle --------------------------------------------------

    public static boolean toggleBlade(AlchemistCasting.Ctx ctx) {
        // Turning the blade off is free and needs no free hands. Turning it on forces a fresh arm
        // lookup, so a just-changed cosmetic choice applies at once.
        ServerPlayer player = ctx.player();
        ManasSkillInstance inst = ctx.instance();
        if (bladeOn(inst)) {
            inst.getOrCreateTag().putBoolean(TAG_BLADE, false);
            inst.markDirty();
            // Strips the modifiers immediately instead of leaving them until the next tick.
            removeBlade(player);
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.blade.off")
                    .withStyle(ChatFormatting.GRAY));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8f, 0.7f);
            return true;
        }
        if (!handsFree(player, cachedArm(player, true))) {
            AlchemistCasting.message(player, Component.translatable(
                    "trnightmare.alchemist.blade.empty_hand").withStyle(ChatFormatting.RED));
            return false;
        }
        // The blade costs no magicules, and its iron cost is clamped to at least 0. If payment
        // fails, the flag stays unset.
        if (!EquivalentExchange.payWith(player, inst, 0.0,
                EquivalentExchange.IRON, Math.max(0, ctx.cfg().armBladeIron))) return false;
        // Only the flag is set here; tick adds the attribute modifiers on its next run, provided
        // the hands are still free.
        inst.getOrCreateTag().putBoolean(TAG_BLADE, true);
        inst.markDirty();
        AlchemistCasting.message(player, Component.translatable(
                "trnightmare.alchemist.blade.on").withStyle(ChatFormatting.AQUA));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.6f, 1.6f);
        AlchemistFxPacket.send(player.serverLevel(), player.getId(), 12,
                AlchemistCasting.hands(player), player.getViewVector(1f), 0.6f, 10, 1);
        return true;
    }

    // --- Spear --------------------------------------------------------------

    public static boolean spear(AlchemistCasting.Ctx ctx) {
        // Payment comes first, so the cost is taken even when no entity is hit.
        ServerPlayer player = ctx.player();
        AlchemistConfig cfg = ctx.cfg();
        if (!EquivalentExchange.payWith(player, ctx.instance(), cfg.spearMagicules,
                EquivalentExchange.IRON, Math.max(0, cfg.spearIron))) return false;

        ServerLevel level = ctx.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        // The range is clamped to at least one block; a spearRange of 0.5 gives a 1-block ray.
        Vec3 end = eye.add(look.scale(Math.max(1.0, cfg.spearRange)));
        BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray stops at the first collider block, ignoring fluids, and end moves to the hit
        // point so entities behind the wall are excluded.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // Broad phase: a box spanning eye to end, grown by one block, with the caster excluded.
        // The per-entity check below narrows it to the ray.
        AABB sweep = new AABB(eye, end).inflate(1.0);
        for (Entity e : level.getEntities(player, sweep,
                en -> ElectromasterWorld.valid(player, en))) {
            // Only entities the ray actually passes through (or that contain the eye)
            if (e.getBoundingBox().inflate(0.6).clip(eye, end).isEmpty()
                    && !e.getBoundingBox().inflate(0.6).contains(eye)) continue;
            // The cast is unchecked, so ElectromasterWorld.valid must admit only living entities
            // here.
            LivingEntity living = (LivingEntity) e;
            // Each entity the ray crosses takes the flat spearDamage once per cast.
            living.hurt(ctx.skill().createSource(ctx.instance(), player,
                    TensuraDamageTypes.SPEAR, 0), (float) cfg.spearDamage);
            if (!ArtSupport.noForcedMove(living)) {
                // Minecraft's knockback pushes away from the given x/z, so passing the negated
                // look vector pushes the target along the caster's view.
                living.knockback(0.8, -look.x, -look.z);
            }
        }
        AlchemistFxPacket.send(level, player.getId(), 5,
                AlchemistCasting.hands(player), end, 1f, 14, 0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1f, 0.7f);
        return true;
    }

    // --- Iron Fist ----------------------------------------------------------

    public static boolean ironFist(AlchemistCasting.Ctx ctx) {
        // Recasting while already charged pays again and overwrites the deadline with a fresh
        // window.
        ServerPlayer player = ctx.player();
        AlchemistConfig cfg = ctx.cfg();
        if (!EquivalentExchange.payWith(player, ctx.instance(), cfg.ironFistMagicules,
                EquivalentExchange.IRON, Math.max(0, cfg.ironFistIron))) return false;
        ManasSkillInstance inst = ctx.instance();
        // Seconds become ticks at 20 per second, rounded. A 2.5 s window cast at game time 1000
        // stores 1050.
        inst.getOrCreateTag().putLong(TAG_FIST, player.level().getGameTime()
                + Math.round(cfg.ironFistWindowSeconds * 20.0));
        inst.markDirty();
        AlchemistCasting.message(player, Component.translatable(
                "trnightmare.alchemist.fist.ready").withStyle(ChatFormatting.AQUA));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.5f, 1.4f);
        return true;
    }

    /** Consumes a charged fist on a bare-handed hit, adding the configured flat
     *  damage. Returns the amount unchanged when not charged or the main hand
     *  is not empty. */
    public static float punch(ServerPlayer player, LivingEntity target, float amount) {
        ManasSkillInstance inst = AlchemistSkill.instance(player);
        // A null instance, an item in the main hand or an expired charge leaves the damage
        // untouched and keeps any charge.
        if (inst == null || !player.getMainHandItem().isEmpty()
                || !fistReady(inst, player.level().getGameTime())) return amount;
        // The charge is removed before the effects, so one charge boosts exactly one hit.
        inst.getOrCreateTag().remove(TAG_FIST);
        inst.markDirty();
        AlchemistConfig cfg = AlchemistConfig.get();
        // hurtMarked makes the knockback reach the client
        Vec3 look = player.getViewVector(1f);
        // Targets exempt from forced movement skip the knockback but still take the bonus damage.
        if (!ArtSupport.noForcedMove(target)) {
            target.knockback(Math.max(0.0, cfg.ironFistKnockback), -look.x, -look.z);
            target.hurtMarked = true;
        }
        // Impact effect at the target's mid-height
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
        AlchemistFxPacket.send(player.serverLevel(), player.getId(), 6,
                at, look, 1f, 16, 0);
        player.level().playSound(null, at.x, at.y, at.z,
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.9f, 0.8f);
        inst.addMasteryPoint(player); // landing the technique trains the skill
        // With an incoming 4 and ironFistDamage 6, the caller receives 10.
        return amount + (float) cfg.ironFistDamage;
    }

    // --- Arm Blade modifiers + source state + expiry ------------------------

    public static void tick(ManasSkillInstance inst, ServerPlayer player) {
        boolean blade = bladeOn(inst);
        // Re-resolve the configured arm once a second while the blade is on.
        boolean held = blade && handsFree(player, cachedArm(player, blade && player.tickCount % 20 == 3));
        AlchemistConfig cfg = AlchemistConfig.get();
        if (held) {
            // The modifiers are re-applied every tick under fixed IDs, so config changes take
            // effect on the next tick.
            ArtSupport.transientModifier(player, Attributes.ATTACK_DAMAGE,
                    BLADE_DAMAGE, cfg.armBladeDamage, AttributeModifier.Operation.ADD_VALUE);
            ArtSupport.transientModifier(player, Attributes.ENTITY_INTERACTION_RANGE,
                    BLADE_REACH, cfg.armBladeReach, AttributeModifier.Operation.ADD_VALUE);
        } else {
            // Runs on every tick that is not held, so the modifiers drop as soon as an item enters
            // a checked hand or the blade is turned off.
            removeBlade(player);
        }

        long now = player.level().getGameTime();
        long fistUntil = inst.getOrCreateTag().getLong(TAG_FIST);
        // 0 means no charge. An expired deadline is deleted, and markDirty runs only when
        // something was actually removed.
        if (fistUntil != 0 && fistUntil <= now) {
            inst.getOrCreateTag().remove(TAG_FIST);
            inst.markDirty();
        }

        // A held blade with a charged fist gives 3, a held blade alone gives 1, and a charged fist
        // alone gives 2.
        int bits = (held ? 1 : 0) | (fistReady(inst, now) ? 2 : 0);
        Integer last = SENT.get(player.getUUID());
        // With no previous entry, the first tick always sends, even when the bits are 0.
        if (last == null || last != bits) {
            SENT.put(player.getUUID(), bits);
            AlchemistFxPacket.state(player, bits);
        }
    }

    /** The last state bits sent to a player. */
    public static int bits(ServerPlayer player) {
        // Returns 0 before any packet was sent and after clear or forget.
        return SENT.getOrDefault(player.getUUID(), 0);
    }

    /**
     * Removes both blade modifiers by their fixed IDs.
     */
    private static void removeBlade(ServerPlayer player) {
        ArtSupport.removeModifier(player, Attributes.ATTACK_DAMAGE, BLADE_DAMAGE);
        ArtSupport.removeModifier(player, Attributes.ENTITY_INTERACTION_RANGE, BLADE_REACH);
    }

    /**
     * Because the SENT entry is dropped, the next tick re-sends its bits even if they are 0.
     */
    public static void clear(ManasSkillInstance inst, ServerPlayer player) {
        inst.getOrCreateTag().remove(TAG_BLADE);
        inst.getOrCreateTag().remove(TAG_FIST);
        removeBlade(player);
        SENT.remove(player.getUUID());
        ARMS.remove(player.getUUID());
        AlchemistFxPacket.state(player, 0);
    }

    /**
     * Takes only a UUID and drops only the map entries, leaving the tag, the modifiers and the
     * client state untouched.
     */
    public static void forget(UUID player) {
        SENT.remove(player);
        ARMS.remove(player);
    }
}
