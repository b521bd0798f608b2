package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.StormSurge;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerProgression;
import com.github.ixrotro.trnightmare.feature.weather.Sandstorm;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared base for every Slayer's Arts magic: icon, cost scaling, magic circle and the
 *  {@link SlayerArts.Striker} factory. */
public abstract class ArcaneSlayerMagicBase extends AspectualMagic {

    protected final ArcaneSpell spell;

    protected ArcaneSlayerMagicBase(final ArcaneSpell spell) {
        // The spell must be non-null, because its aspect is read before the field is stored.
        super(spell.aspect());
        this.spell = spell;
    }

    /** The spell this class implements. */
    public ArcaneSpell spell() {
        return this.spell;
    }

    public ArcaneSlayerElement element() {
        return this.spell.element();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // One icon per spell id, grouped in a folder per element.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/" + this.element().id() + "/" + this.spell.id() + ".png");
    }

    /** The base magicule cost before element-progression scaling; overridden by subclasses. */
    protected double baseCost(final LivingEntity caster, final ManasSkillInstance instance, final int mode) {
        // Unless a subclass overrides this, the progression scaling receives a base of 0.
        return 0;
    }

    /** The final cost: the spell's base cost scaled through {@link ArcaneSlayerProgression}. */
    @Override
    public double getMagiculeCost(final LivingEntity caster, final ManasSkillInstance instance, final int mode) {
        return ArcaneSlayerProgression.magiculeCost(caster, this.element(), this.baseCost(caster, instance, mode));
    }

    // --------------------------------------------------------------------------------------------
    // Shared helpers
    // --------------------------------------------------------------------------------------------

    /** Build the {@link SlayerArts.Striker} for this cast, with its damage scale folded from mastery,
     *  mode, element progression and the element-specific bonuses. */
    public SlayerArts.Striker striker(final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        // The factors multiply, so any zero factor zeroes the damage, for example 1.2 × 1.0 × 1.5
        // × 2.0 = 3.6. At most one element bonus applies because the three element checks are
        // exclusive, and the apex factor comes after it.
        float scale = DragonSlayerKit.mastered(instance, caster, SlayerArts.cfg().General.masteredDamageMultiplier);
        scale *= SlayerArts.modeMultiplier(caster, this.element());
        scale *= (float) ArcaneSlayerProgression.damageMultiplier(caster, this.element());
        if (this.element() == ArcaneSlayerElement.LIGHTNING_GOD) {
            scale *= StormSurge.damage(caster);
        } else if (this.element() == ArcaneSlayerElement.NUCLEAR_GOD
                && SlayerArts.toggled(caster, ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS)) {
            // Critical Mass: configured damage bonus on top of the other multipliers.
            scale *= 1.0f + (float) Math.max(0.0D, SlayerArts.cfg().CriticalMass.damageBonus);
        } else if (this.element() == ArcaneSlayerElement.SAND_DEVIL) {
            scale *= Sandstorm.damage(caster);
        }
        // Apex elements multiply whatever the output already carries.
        if (this.element().apex()) {
            // Negative config values are clamped to 0, so a bad setting zeroes damage instead of
            // inverting it.
            scale *= Math.max(0.0f, SlayerArts.cfg().General.apexDamageMultiplier);
        }
        return new SlayerArts.Striker(this, instance, caster, mode, this.spell, scale);
    }

    /** Show a {@code MagicCircle} at chest height of the chanting caster; {@code size} scales the circle. */
    protected void chantCircle(final ManasSkillInstance instance, final LivingEntity caster, final int mode, final float size) {
        // The offset runs from eye height down to three quarters of the bounding box. For example,
        // a box 1.8 tall with eyes at 1.62 gives 1.35 - 1.62 = -0.27, so the circle sits 0.27
        // below the eyes.
        final Vec3 circleOffset = new Vec3(0, caster.getBbHeight() * 3.0f / 4.0f - caster.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(size, 25, this.spell.circle(), caster, instance.getOrCreateTag(),
                0.5f, circleOffset, instance, mode,
                Pair.of(0.0D, this.getMagiculeCost(caster, instance, mode)));
    }

    /** Cast-fail feedback. */
    protected static void fail(final LivingEntity caster) {
        // A null player sends the sound to everyone nearby, the caster included.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }
}
