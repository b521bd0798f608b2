package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * <b>Divine Smite</b> - a {@link HolyMagic} spell.
 *
 * Cast to charge your weapon with Holy Magic; the <em>next</em> physical hit you
 * land deals bonus Holy damage on top of the swing, and the charge is then spent.
 *
 * <ul>
 * <li>{@link #onRelease} marks the weapon charged (writes {@code DivineSmiteCharged}
 *     to the instance tag) once the cast time is reached and the costs are paid.</li>
 * <li>{@link #onDamageEntity} resolves the charge on the next physical hit: an extra
 *     Holy hit of {@link #DAMAGE}, or {@link #DAMAGE_MASTERED} once mastered.</li>
 * </ul>
 */
public class DivineSmiteMagic extends HolyMagic implements ISpiritronAbility {
    /** NBT flag: {@code true} once the weapon is charged and awaiting its next hit. */
    private static final String TAG_CHARGED = "DivineSmiteCharged";

    /**
     * Base cast time in ticks. HolyMagic.getCastingTime may shorten it through Faith.
     */
    private static final int    CAST_TIME        = 40;
    private static final double MAGICULE_COST    = 800D;
    private static final int    SPIRITRON_COST   = 5;
    /** Holy bonus damage for the smite hit, before mastery is reached. */
    private static final float  DAMAGE           = 40f;
    /** Holy bonus damage for the smite hit, once this skill is mastered. */
    private static final float  DAMAGE_MASTERED  = 80f;

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return SPIRITRON_COST;
    }

    // ---------- Casting - charge the weapon ----------
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // On an early release nothing is charged and no cost is checked.
        if (heldTicks < getCastingTime(instance, entity)) return;
        // The spiritron check only runs once the energy check has passed.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        if (SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) return;

        // Casting again while charged leaves the flag true, so only one bonus hit is ever queued.
        instance.getOrCreateTag().putBoolean(TAG_CHARGED, true);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.divine_smite.cast"), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1f);
    }

    // ---------- The weapon hit resolves the charge ----------
    /**
     * The next physical hit a charged wielder lands deals Holy bonus damage and consumes the
     * charge. It adds an extra, separately-typed Holy hit rather than changing the swing.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Uncharged or non-physical hits leave amount untouched and keep any charge for later.
        if (!instance.getOrCreateTag().getBoolean(TAG_CHARGED)) return true;  // no smite queued
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;        // physical hits only

        // mode=0: Divine Smite has no attack/defense mode.
        float holyDamage = instance.isMastered(owner) ? DAMAGE_MASTERED : DAMAGE;
        DamageSource holySource = createSource(instance, owner, TensuraDamageTypes.MAGIC_GENERIC, 0);
        // Give the extra hit the Holy element.
        ((TensuraDamageSource) holySource).tensura$setElement(Element.HOLY);
        // Clear the target's i-frames so the extra hit is not swallowed by the swing's.
        target.invulnerableTime = 0;
        // The bonus is a separate hurt call of 40, or 80 once mastered. It does not depend on
        // amount, so the swing's own damage is neither raised nor replaced.
        target.hurt(holySource, holyDamage);

        // Cleared after the hurt call, so the charge is spent whatever that call returned.
        instance.getOrCreateTag().putBoolean(TAG_CHARGED, false);             // the charge is spent
        // One mastery point per smite actually delivered.
        instance.addMasteryPoint(owner);
        // Cooldown is set to 0 each time a smite lands.
        SkillInstanceCompat.setCooldownForInstance(instance, 0);
        return true;
    }
}
