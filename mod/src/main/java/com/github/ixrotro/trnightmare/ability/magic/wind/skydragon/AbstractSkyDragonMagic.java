package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the wind-aspectual Sky Dragon magic. The wind effects themselves live in
 * {@link SkyDragonMagic}; this class supplies the shared magic-skill pieces (skill icon,
 * strike context, chant circle and failure cue).
 */
public abstract class AbstractSkyDragonMagic extends AspectualMagic
{
    /**
     * Skill id, used only to build the icon path below.
     */
    private final String id;

    protected AbstractSkyDragonMagic(String id)
    {
        super(AspectualMagic.AspectualType.WIND);
        this.id = id;
    }

    /** Shared Sky Dragon magic config. */
    protected static NightmareSkyDragonMagicConfig config()
    {
        return NightmareSkyDragonMagicConfig.get();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon()
    {
        // Example: id "milky_way" gives
        // trnightmare:textures/ability/magic/sky_dragon/milky_way.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/sky_dragon/" + id + ".png");
    }

    /**
     * Builds the shared strike context: wind-elemental damage scaled by mastery
     * ({@link DragonSlayerKit#mastered}) and, while in Dragon Force, by the force multiplier.
     */
    public DragonSlayerKit.Striker striker(ManasSkillInstance instance, LivingEntity caster, int mode)
    {
        NightmareSkyDragonMagicConfig c = config();
        float mult = DragonSlayerKit.mastered(instance, caster, c.General.masteredDamageMultiplier);
        // Applied on top of the mastery multiplier. A negative config value is clamped to 0, so
        // Dragon Force can zero the damage but never flip its sign.
        if (SkyDragonMagic.forced(caster)) mult *= Math.max(0f, c.DragonForce.damageMultiplier);
        return new DragonSlayerKit.Striker(this, instance, caster, mode, TensuraDamageTypes.WIND_ELEMENTAL, mult);
    }

    /** Spins the standard wind magic circle at three quarters of the caster's height. */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity caster, int mode, float size)
    {
        // The offset is measured from the eyes. Example: height 1.8 and eye height 1.62 give 1.35
        // - 1.62 = -0.27, placing the circle 0.27 below the eyes.
        Vec3 offset = new Vec3(0.0D, caster.getBbHeight() * 3.0F / 4 - caster.getEyeHeight(), 0.0D);
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.WIND, caster, instance.getOrCreateTag(),
                0.5F, offset, instance, mode,
                Pair.of(0.0D, getMagiculeCost(caster, instance, mode)));
    }

    /** Plays the standard cast-failure sound. */
    protected static void fail(LivingEntity caster)
    {
        // A null player sends the sound to everyone nearby, the caster included.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
