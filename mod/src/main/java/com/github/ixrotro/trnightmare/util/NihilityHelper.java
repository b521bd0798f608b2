/*
 * Keeps a player's current Nihility in NightmarePlayerCapability and caps it at the larger of two
 * values: the summed INihilityAbility grants of learned skills and the MAX_NIHILITY attribute.
 * Reads go through get, which first migrates any legacy value from the Azathoth skill tag and then
 * clamps to max. Writes go through set, which clamps to the range 0 to max, rounds to an int and
 * syncs the capability. Entities that are not players always read 0, and writes to them are
 * ignored. The NIHILITY_GRANT attribute modifier is maintained by applyMaxGrant and
 * recomputeMaxFromSkills, and each of them then clamps the stored value.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Stores current Nihility and gates the cap by the larger of the summed
 * {@link INihilityAbility#grantedMaxNihility()} of learned skills and the
 * {@link NeoNightmareAttributes#MAX_NIHILITY} attribute.
 */
public final class NihilityHelper {
    /**
     * Id of the single MAX_NIHILITY modifier holding the grant. It is removed and re-added on
     * every update, so there is only ever one.
     */
    public static final ResourceLocation NIHILITY_GRANT = ResourceLocation.fromNamespaceAndPath("trnightmare", "nihility_skill_grant");

    /**
     * Key of an older value stored in the Azathoth instance's tag. migrateLegacyAzathoth moves it
     * into the capability.
     */
    public static final String TAG_LEGACY_AZATHOTH = "azathoth_nihility";

    /**
     * Stored Nihility above this value makes tickOverloadVoidBurn deal void damage.
     */
    public static final double OVERLOAD_THRESHOLD = 10_000.0;

    public static final double VOID_BURN_PER_SECOND = 50.0;

    private NihilityHelper() {
    }

    /**
     * Maximum Nihility the entity can hold: the larger of the learned skill grants and the attribute value.
     */
    public static double max(LivingEntity entity) {
        // Taking the larger value rather than the sum avoids counting grants twice, since
        // recomputeMaxFromSkills also puts the skill sum on the attribute. An attribute of 500
        // that includes that modifier, with skills summing to 500, gives 500, not 1000.
        double fromSkills = maxFromSkills(entity);
        if (entity.getAttribute(NeoNightmareAttributes.MAX_NIHILITY) == null) {
            return fromSkills;
        }
        // A negative attribute value is treated as 0.
        double fromAttr = Math.max(0.0, entity.getAttributeValue(NeoNightmareAttributes.MAX_NIHILITY));
        return Math.max(fromAttr, fromSkills);
    }

    private static double maxFromSkills(LivingEntity entity) {
        double sum = 0.0;
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst.getSkill() instanceof INihilityAbility nihility) {
                sum += nihility.grantedMaxNihility();
            }
        }
        return sum;
    }

    /**
     * Current Nihility, clamped to {@link #max}.
     */
    public static double get(LivingEntity entity) {
        // Migration runs on every read, before the value is fetched.
        migrateLegacyAzathoth(entity);
        if (entity instanceof Player player) {
            // The clamp applies only to the returned value and is not written back. A missing
            // capability reads 0.
            return NightmarePlayerCapability.getFrom(player)
                    .map(cap -> Math.min(max(entity), cap.getCurrentNihility()))
                    .orElse(0.0);
        }
        return 0.0;
    }

    public static void set(LivingEntity entity, double value) {
        if (entity instanceof Player player) {
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> cap.setCurrentNihility(
                    (int) Math.round(Math.max(0.0, Math.min(max(entity), value)))));
            NightmarePlayerCapability.sync(player);
        }
    }

    /**
     * Goes through set, so the result is clamped. At 95 of 100, adding 10 gives 100, and negative
     * amounts stop at 0.
     */
    public static void add(LivingEntity entity, double amount) {
        set(entity, get(entity) + amount);
    }

    public static boolean tryConsume(LivingEntity entity, double cost) {
        // Creative players always succeed and spend nothing.
        if (entity instanceof Player player && player.isCreative()) {
            return true;
        }
        double cur = get(entity);
        // When the balance is too low, nothing is spent and false is returned. A cost of 0 always
        // succeeds.
        if (cur < cost) {
            return false;
        }
        set(entity, cur - cost);
        return true;
    }

    @Deprecated
    public static double get(ManasSkillInstance instance) {
        // Always 0, whatever the instance.
        return 0.0;
    }

    @Deprecated
    public static boolean tryConsume(ManasSkillInstance instance, double cost, @Nullable LivingEntity user) {
        // Fails when there is no user. Otherwise it spends from the user's own pool.
        return user != null ? tryConsume(user, cost) : false;
    }

    @Deprecated
    public static void add(ManasSkillInstance instance, double amount, @Nullable LivingEntity holder) {
        if (holder != null) {
            add(holder, amount);
        }
    }

    /**
     * Grants of zero or less are ignored. Grants accumulate: an existing modifier of 200 plus a
     * grant of 50 gives one modifier of 250.
     */
    public static void applyMaxGrant(LivingEntity entity, double grant) {
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.MAX_NIHILITY);
        if (attr == null || grant <= 0) {
            return;
        }
        double existing = 0.0;
        AttributeModifier mod = attr.getModifier(NIHILITY_GRANT);
        if (mod != null) {
            existing = mod.amount();
        }
        double total = existing + grant;
        attr.removeModifier(NIHILITY_GRANT);
        attr.addPermanentModifier(new AttributeModifier(
                NIHILITY_GRANT, total, AttributeModifier.Operation.ADD_VALUE));
        clampToMax(entity);
    }

    public static void recomputeMaxFromSkills(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.MAX_NIHILITY);
        if (attr == null) {
            return;
        }
        // Rebuilds the modifier from the learned skills alone, which drops anything applyMaxGrant
        // added. When the sum is 0, no modifier is left at all.
        attr.removeModifier(NIHILITY_GRANT);
        double sum = 0.0;
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst.getSkill() instanceof INihilityAbility nihility) {
                sum += nihility.grantedMaxNihility();
            }
        }
        if (sum > 0) {
            attr.addPermanentModifier(new AttributeModifier(
                    NIHILITY_GRANT, sum, AttributeModifier.Operation.ADD_VALUE));
        }
        clampToMax(entity);
    }

    public static boolean hasNihilityBar(LivingEntity entity) {
        return max(entity) > 0.0;
    }

    /**
     * Writes the clamp back to storage when the max has dropped, because get only clamps the
     * returned value.
     */
    private static void clampToMax(LivingEntity entity) {
        double m = max(entity);
        if (get(entity) > m) {
            set(entity, m);
        }
    }

    private static void migrateLegacyAzathoth(LivingEntity entity) {
        if (entity instanceof Player player) {
            SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.AZATHOTH.get()).ifPresent(inst -> {
                var tag = inst.getOrCreateTag();

                // The key is removed before get is called below, so the nested migration call
                // finds nothing and cannot recurse.
                if (!tag.contains(TAG_LEGACY_AZATHOTH)) return;
                double legacy = tag.getDouble(TAG_LEGACY_AZATHOTH);
                tag.remove(TAG_LEGACY_AZATHOTH);

                inst.markDirty();
                // The legacy value is applied only when the player holds no Nihility, so an
                // existing balance is never overwritten.
                if (get(player) <= 0.0 && legacy > 0) {
                    set(player, legacy);
                }
            });
        }
    }

    public static void tickOverloadVoidBurn(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Server only: at 10,001 stored Nihility, the entity takes 250 void damage from itself on
        // each call.
        if (get(entity) > OVERLOAD_THRESHOLD) {
            VoidDamageHelper.hurtWithVoid(entity, entity, 250.0F);
        }
    }

    public static void syncSkillInstance(ManasSkillInstance instance, @Nullable LivingEntity holder) {
        if (holder == null) {
            return;
        }
        // Pushes the changed instance through the holder's skill storage. A null holder or a null
        // storage does nothing.
        SkillStorage storage = SkillAPI.getSkillsFrom(holder);
        if (storage != null) {
            storage.updateSkill(instance, true);
        }
    }
}
