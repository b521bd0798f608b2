// Stand-in for Tensura's TensuraMobEffect: a mob effect, plus adding effects with their source ability and removing effects by predicate.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class TensuraMobEffect extends MobEffect {
    public static final io.github.manasmods.tensura.config.entity.EffectConfig CONFIG = io.github.manasmods.manascore.config.ConfigRegistry.getConfig(io.github.manasmods.tensura.config.entity.EffectConfig.class);

    public TensuraMobEffect(MobEffectCategory category, int color) { super(category, color); }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {}

    /** Adds the effect marked with its source entity and ability; returns whether it was applied. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable Entity source, @Nullable ManasSkill skill, int mode) {
        effect.tensura$setSource(source == null ? null : source.getUUID());
        effect.tensura$setSourceAbility(skill == null ? null : new AbilitySlot(skill, mode));
        return target.addEffect(effect, source);
    }

    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable Entity source, @Nullable ManasSkill skill) { return addEffect(target, effect, source, skill, 0); }

    public static boolean addEffect(LivingEntity target, Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
                                    @Nullable UUID source, @Nullable ManasSkill skill, int mode) {
        return addEffect(target, new MobEffectInstance(effect, duration, amplifier, ambient, visible, showIcon), source, skill, mode);
    }

    /** Adds the effect marked with its source's UUID and ability. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable UUID source, @Nullable ManasSkill skill, int mode) {
        return addEffect(target, effect, source, skill == null ? null : new AbilitySlot(skill, mode));
    }

    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable UUID source, @Nullable AbilitySlot ability) {
        effect.tensura$setSource(source);
        effect.tensura$setSourceAbility(ability);
        return target.addEffect(effect);
    }

    /** Removes every active effect matching the predicate; returns whether any was removed. */
    public static boolean removePredicateEffect(LivingEntity entity, Predicate<Holder<MobEffect>> predicate) {
        boolean removed = false;
        for (MobEffectInstance instance : new ArrayList<>(entity.getActiveEffects()))
            if (predicate.test(instance.getEffect())) removed |= entity.removeEffect(instance.getEffect());
        return removed;
    }

    /** As above, paid with magicule (the stand-in does not charge it here). */
    public static boolean removePredicateEffect(LivingEntity entity, Predicate<Holder<MobEffect>> predicate, double magiculeCost) { return removePredicateEffect(entity, predicate); }

    /** Tensura's effects are not cured by milk; nothing is added. */
    public void fillEffectCures(java.util.Set<net.neoforged.neoforge.common.EffectCure> cures, MobEffectInstance instance) {}
}
