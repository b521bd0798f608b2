package com.github.ixrotro.trnightmare.util.damage;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

import java.util.UUID;

/**
 * Helper for Nuclear damage:
 * <ul>
 *   <li><b>Resistance-gated.</b> Targets with {@code trnightmare:nuclear_resistance}
 *       &gt; 0 reduce incoming nuclear damage by {@code resistance/100}.</li>
 *   <li><b>Max HP reduction.</b> {@link #applyMaxHpReduction} permanently lowers
 *       max HP by {@code nuclear_dmg/5}. Spiritual forms are routed to their
 *       original body.</li>
 * </ul>
 */
public final class NuclearDamageHelper {

    /**
     * One modifier id holds the whole accumulated nuclear max-HP loss, so repeated hits fold into
     * it instead of stacking.
     */
    public static final ResourceLocation NUCLEAR_MAX_HP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_max_hp");

    private NuclearDamageHelper() {}

    public static boolean isNuclear(DamageSource source) {
        // Matched by registry key. A source whose holder has no key is never nuclear.
        ResourceKey<DamageType> key = source.typeHolder().unwrapKey().orElse(null);
        return key != null && key.equals(NightmareDamageTypes.NUCLEAR);
    }

    /**
     * Build a nuclear ability damage source.
     */
    public static DamageSource nuclearSource(LivingEntity attacker,
                                              @Nullable LivingEntity indirectAttacker) {
        return TensuraDamageHelper.getAbilityDamageSource(
                com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes.NUCLEAR,
                attacker, null);
    }

    /** Attribute gate: multiply incoming nuclear damage by {@code 1 - resistance/100}. */
    public static float applyNuclearResistance(LivingEntity target, float baseAmount) {
        // Non-positive input returns 0. Example: resistance 25 turns 10 into 7.5, and resistance
        // 100 or more clamps to 0.
        if (baseAmount <= 0) return 0;
        double resistance = target.getAttributeValue(NeoNightmareAttributes.NUCLEAR_RESISTANCE);
        if (resistance <= 0) return baseAmount;
        float mult = (float) Math.max(0.0, 1.0 - resistance / 100.0);
        return baseAmount * mult;
    }

    /** Apply {@code baseAmount} nuclear damage respecting resistance. Returns whether the hit landed. */
    public static boolean hurtWithNuclear(LivingEntity target, LivingEntity attacker, float baseAmount) {
        float modified = applyNuclearResistance(target, baseAmount);
        // Fully resisted hits skip hurt() and report false.
        if (modified <= 0) return false;
        return target.hurt(nuclearSource(attacker, attacker), modified);
    }

    /**
     * Resolve the effective physical body for a nuclear effect:
     * <ul>
     *   <li>Tensura spiritual form → the player's abandoned body, or {@code null} if none is found.</li>
     *   <li>Anything else → {@code target} itself.</li>
     * </ul>
     */
    @Nullable
    public static LivingEntity resolveNuclearBody(LivingEntity target) {
        if (target instanceof Player player) {
            // A spiritual-form player takes the effect on its left-behind body. If none is found
            // this returns null and callers skip the effect.
            if (TensuraPlayerCapability.isSpiritualForm(player)) {
                return findAbandonedBody(player);
            }
            return player;
        }
        return target;
    }

    /** Scan the player's learned skills for an {@code OriginalBody} link; return the
     *  body entity for the first one still alive, or null if none is found. */
    @Nullable
    public static LivingEntity findAbandonedBody(Player player) {
        // A UUID entity lookup needs a ServerLevel, so the client side always yields null.
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            CompoundTag tag = instance.getTag();
            // Skills without an OriginalBody UUID are skipped. The first body that is loaded and
            // alive wins.
            if (tag == null || !tag.hasUUID("OriginalBody")) continue;
            UUID bodyId = tag.getUUID("OriginalBody");
            Entity body = serverLevel.getEntity(bodyId);
            if (body instanceof LivingEntity living && living.isAlive()) return living;
        }
        return null;
    }

    /** Remove the nuclear max-HP modifier from the entity. */
    public static void stripNuclearMaxHp(LivingEntity entity) {
        AttributeInstance maxHp = entity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) maxHp.removeModifier(NUCLEAR_MAX_HP);
    }

    /**
     * Transfer the player's nuclear modifier onto the body, keeping the smaller
     * amount if the body already has one. Removes the modifier from the player side.
     */
    public static void detachPlayerNuclearToBody(Player player, LivingEntity body) {
        AttributeInstance playerMaxHp = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance bodyMaxHp = body.getAttribute(Attributes.MAX_HEALTH);
        if (playerMaxHp == null || bodyMaxHp == null) return;
        AttributeModifier mod = playerMaxHp.getModifier(NUCLEAR_MAX_HP);
        if (mod == null) return;
        AttributeModifier existing = bodyMaxHp.getModifier(NUCLEAR_MAX_HP);
        double amount = mod.amount();
        // Amounts are negative, so min keeps the larger loss. Example: player -4 and body -6
        // leaves the body at -6.
        if (existing != null) amount = Math.min(amount, existing.amount());
        // Remove, then re-add, so the body ends with exactly one permanent modifier holding the
        // merged amount.
        bodyMaxHp.removeModifier(NUCLEAR_MAX_HP);
        bodyMaxHp.addOrReplacePermanentModifier(new AttributeModifier(
                NUCLEAR_MAX_HP, amount, AttributeModifier.Operation.ADD_VALUE));
        // Clearing the player's copy leaves the loss counted only once, on the body.
        playerMaxHp.removeModifier(NUCLEAR_MAX_HP);
    }

    /**
     * Apply the permanent {@code nuclear_dmg/5} max-HP reduction. Routes to the
     * body for spiritual-form players; no-op when no body is found.
     */
    public static void applyMaxHpReduction(LivingEntity target, float nuclearDamage) {
        if (nuclearDamage <= 0) return;
        LivingEntity carrier = resolveNuclearBody(target);
        if (carrier == null) return;
        // While the player is in spiritual form the loss lives on the body, so any copy on the
        // player is cleared.
        if (target instanceof Player player && player != carrier) {
            stripNuclearMaxHp(player);
        }
        AttributeInstance maxHp = carrier.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp == null) return;
        // Example: 20 nuclear damage costs 4 max HP, and an existing -6 modifier becomes -10.
        // Losses accumulate across hits.
        double reduction = nuclearDamage / 5.0;
        AttributeModifier existing = maxHp.getModifier(NUCLEAR_MAX_HP);
        double total = existing != null ? existing.amount() - reduction : -reduction;
        maxHp.removeModifier(NUCLEAR_MAX_HP);
        maxHp.addOrReplacePermanentModifier(new AttributeModifier(
                NUCLEAR_MAX_HP, total, AttributeModifier.Operation.ADD_VALUE));
    }
}
