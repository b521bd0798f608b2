/*
 * Lets an entity switch on a barrier form and a linked fault field that absorbs damage by spending
 * magicule. toggle turns both on or off together, using a permanent modifier on MULTILAYER_BARRIER
 * and a zero-value marker modifier on SPACE_BOOST. syncFault later adds or drops the marker
 * depending on whether the barrier attribute is above zero. tryAbsorb is the damage hook: it
 * checks the marker, lets bypassing damage through, and cuts the incoming amount by the part the
 * spent magicule covers.
 */
package com.github.ixrotro.trnightmare.main.ultimates.azathoth;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Azathoth 多维屏障与故障场辅助：屏障形态以 {@code MULTILAYER_BARRIER} 上的常驻 modifier 表示，
 * 故障场以 {@code SPACE_BOOST} 上的零值 modifier 作标记，按 Spatial Domination 配置消耗魔素抵消伤害。
 */
public final class AzathothBarrierHelper {
    /**
     * Modifier id for the barrier amount; toggle reads its presence on MULTILAYER_BARRIER as the
     * barrier being on.
     */
    private static final ResourceLocation BARRIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_multidimensional_barrier");
    /**
     * Marker id whose presence on SPACE_BOOST is all that counts, since applyFault always gives it
     * the value 0.
     */
    private static final ResourceLocation FAULT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_fault_field");

    private static final ExtraSkillConfig.SpatialManipulation SPATIAL = SpatialDominationSkill.CONFIG;

    private AzathothBarrierHelper() {}

    /** 切换屏障形态。开启：注入常驻 MULTILAYER_BARRIER modifier + 挂 FAULT 故障场；关闭：双双移除。 */
    public static void toggle(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return;
        // If the barrier is already present, the same call turns it off and removes the fault
        // marker as well, so tryAbsorb stops absorbing.
        if (barrier.getModifier(BARRIER) != null) {
            barrier.removeModifier(BARRIER);
            removeFault(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            boolean mastered = instance.isMastered(entity);
            // The barrier size is a multiple of max health read now, so max health 20 gives 120
            // when mastered and 80 otherwise; later max-health changes are not reflected until the
            // barrier is toggled again.
            double mult = mastered ? 6.0 : 4.0;
            barrier.addOrReplacePermanentModifier(new AttributeModifier(BARRIER,
                    entity.getMaxHealth() * mult, AttributeModifier.Operation.ADD_VALUE));
            applyFault(entity);
            instance.addMasteryPoint(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /** 同步 FAULT：有屏障则挂（幂等），无屏障则移除。 */
    public static void syncFault(LivingEntity entity) {
        // This tests the attribute value, not the BARRIER modifier, so a barrier coming from any
        // other modifier also keeps the fault field attached.
        if (hasBarrier(entity)) applyFault(entity);
        else removeFault(entity);
    }

    /** MULTILAYER_BARRIER 属性值大于 0 即视为有屏障。 */
    public static boolean hasBarrier(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        return barrier != null && barrier.getValue() > 0.0;
    }

    /**
     * 故障场吸收。FAULT 未激活或伤害属于绕过类时不作处理；否则按伤害量消耗魔素，
     * 魔素不足时仅不足部分对应的伤害生效。
     */
    public static boolean tryAbsorb(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Returning true with amount unchanged lets the hit through in full; the three checks
        // below do the same for damage that bypasses invulnerability, bypasses the dimension
        // fault, or counts as severance.
        if (!hasFault(entity)) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (source.is(TensuraTags.DamageTypes.BYPASS_DIMENSION_FAULT)) return true;
        if (TensuraDamageHelper.isSeveranceDamage(source, entity, true)) return true;

        float canceled = amount.get();
        // The (int) cast applies to the damage before the multiply, so a 10.5 hit is priced as 10
        // times the per-damage cost; a positive result is treated as the magicule still lacking.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(entity,
                (int) canceled * SPATIAL.magiculeCostFieldDamage);
        // Worked example with a cost of 5: a 10.5 hit asks for 50 magicule, and if 20 of it is
        // lacking, canceled becomes 10.5 - 4 = 6.5, so the entity takes 4.
        if (lacked > 0.0) {
            // 魔素不足部分换算回伤害，剩余伤害 = lacked / 单位消耗
            canceled = (float) (canceled - lacked / SPATIAL.magiculeCostFieldDamage);
        }
        // Takes off the part the paid magicule covers: the whole hit when none is lacking.
        amount.set(amount.get() - canceled);
        return true;
    }

    // ── 故障场：以 SPACE_BOOST 上的零值 modifier 作标记挂 / 摘 ──

    private static void applyFault(LivingEntity entity) {
        AttributeInstance marker = entity.getAttribute(TensuraAttributes.SPACE_BOOST);
        // The marker is only added when absent, so repeated calls from syncFault leave an existing
        // one as it is.
        if (marker != null && marker.getModifier(FAULT) == null) {
            marker.addOrReplacePermanentModifier(new AttributeModifier(FAULT, 0.0,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeFault(LivingEntity entity) {
        AttributeInstance marker = entity.getAttribute(TensuraAttributes.SPACE_BOOST);
        if (marker != null) marker.removeModifier(FAULT);
    }

    /**
     * Only the modifier's presence is tested; its value plays no part.
     */
    private static boolean hasFault(LivingEntity entity) {
        AttributeInstance marker = entity.getAttribute(TensuraAttributes.SPACE_BOOST);
        return marker != null && marker.getModifier(FAULT) != null;
    }

}
