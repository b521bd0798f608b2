package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the dragon-poison magics (Water affinity).
 *
 * <p>Damage routes through TENSURA's own damage types ({@link TensuraDamageTypes}): elemental water
 * for venom, poisonous breath for gas, and corrosion for acid.
 */
public abstract class AbstractPoisonMagic extends AspectualMagic {
    /**
     * Names this magic's icon texture file, so it must match a file under the poison icon folder.
     */
    private final String id;

    protected AbstractPoisonMagic(String id) {
        // Every dragon-poison magic shares the Water aspect; subclasses pass only their id.
        super(AspectualType.WATER);
        this.id = id;
    }

    protected static NightmarePoisonMagicConfig config() {
        return NightmarePoisonMagicConfig.get();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // For example, id "acid_rain" resolves to
        // trnightmare:textures/ability/magic/poison/acid_rain.png.
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/magic/poison/" + this.id + ".png");
    }

    /** A venom wound, dealt as elemental water damage. */
    public DamageSource venomSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return createSource(instance, caster, TensuraDamageTypes.WATER_ELEMENTAL, mode);
    }

    /** A breathed-gas cast wound. */
    public DamageSource gasSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return createSource(instance, caster, TensuraDamageTypes.POISONOUS_BREATH, mode);
    }

    /** A concentrated-acid cast wound. */
    public DamageSource acidSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return createSource(instance, caster, TensuraDamageTypes.CORROSION, mode);
    }

    /** Water magic circle at three quarters of the caster's height while chanting. */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode, float size) {
        // The offset subtracts eye height, so it is measured from the eyes. For example, height
        // 1.8 and eye height 1.62 give 1.35 − 1.62 = −0.27, which is 0.27 below the eyes.
        Vec3 circleOffset = new Vec3(0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0);
        // The last pair carries 0.0 and this magic's magicule cost for the current mode.
        MagicCircle.castMagicCircle(
                size,
                25,
                MagicCircleVariant.WATER,
                entity,
                instance.getOrCreateTag(),
                0.5F,
                circleOffset,
                instance,
                mode,
                Pair.of(0.0, getMagiculeCost(entity, instance, mode)));
    }
}
