package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the lava magics. All are fire magics with a cast circle and skill
 * icon; subclasses declare the skill id and override the timings/costs/cooldowns
 * they need.
 *
 * <p>Tunables live in {@link NightmareLavaMagicConfig}.</p>
 */
public abstract class AbstractLavaMagic extends AspectualMagic {

    private final String id;

    /**
     * Every lava magic has the fire aspect. The id is used only to build the icon path.
     */
    protected AbstractLavaMagic(String id) {
        super(AspectualType.FIRE);
        this.id = id;
    }

    /** The mod-wide lava config, looked up on every call — always the freshest values. */
    protected static NightmareLavaMagicConfig config() {
        return NightmareLavaMagicConfig.get();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        // For example, the id "lava_pool" gives
        // trnightmare:textures/ability/magic/lava/lava_pool.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/lava/" + this.id + ".png");
    }

    /** A fresh striker bound to this magic, skill, caster, mode and the mastery damage scale. */
    protected LavaMagic.Striker striker(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return new LavaMagic.Striker(this, instance, caster, mode, scale(instance, caster));
    }

    /**
     * Damage multiplier for the striker: the configured mastered multiplier (never
     * negative) once mastered, otherwise face value.
     */
    protected static float scale(ManasSkillInstance instance, LivingEntity caster) {
        // The clamp means a negative configured multiplier, such as -0.5, gives 0 damage and never
        // a negative value. Unmastered casts always use 1.0.
        return instance.isMastered(caster)
                ? Math.max(0.0F, config().General.masteredDamageMultiplier)
                : 1.0F;
    }

    /**
     * Shows the flame cast circle around the caster at three-quarters of its body height.
     */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity caster, int mode, float size) {
        // The offset is relative to eye height, which is why eye height is subtracted. For a body
        // 1.8 tall with eyes at 1.62: 1.35 − 1.62 = −0.27.
        Vec3 offset = new Vec3(0, caster.getBbHeight() * 3.0F / 4.0F - caster.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.FLAME, caster,
                instance.getOrCreateTag(), 0.5F, offset, instance, mode,
                Pair.of(0.0D, this.getMagiculeCost(caster, instance, mode)));
    }
}
