/*
 * Supplies the pieces each Crystal spell builds on: the earth aspect passed to the superclass, an
 * icon path built from the id string, an earth-elemental damage source, damage scaling by mastery,
 * the chanting circle and failure feedback. Subclasses pass their id to the constructor and read
 * their settings through config(), which fetches the NightmareCrystalMagicConfig instance on every
 * call rather than keeping a copy.
 */
package com.github.ixrotro.trnightmare.ability.magic.crystal;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Common base for the Crystal magic line.
 */
public abstract class AbstractCrystalMagic extends AspectualMagic {

    /**
     * Texture file stem: getSkillIcon appends it to the crystal folder, so "crystal_pillar"
     * resolves to textures/ability/magic/crystal/crystal_pillar.png in the trnightmare namespace.
     */
    private final String id;

    protected AbstractCrystalMagic(String id) {
        super(AspectualType.EARTH);
        this.id = id;
    }

    protected static NightmareCrystalMagicConfig config() {
        return NightmareCrystalMagicConfig.get();
    }

    /* ---------------- icon ---------------- */

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/crystal/" + id + ".png");
    }

    /* ---------------- damage source ---------------- */

    /** Crystal damage is earth-elemental. */
    public DamageSource crystalSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return createSource(instance, caster, TensuraDamageTypes.EARTH_ELEMENTAL, mode);
    }

    /** Mastery scaling of a configured damage value - clamped at 0. */
    protected static float scaled(ManasSkillInstance instance, LivingEntity entity, float damage) {
        // A caster who has not mastered the spell gets the raw value. A mastered caster gets it
        // times the configured multiplier, floored at 0, so a negative setting gives no damage
        // rather than negative damage. Example: damage 10 with multiplier 1.5 gives 15; with -2 it
        // gives 0.
        return instance.isMastered(entity) ? damage * Math.max(0, config().General.masteredDamageMultiplier) : damage;
    }

    /* ---------------- casting ritual ---------------- */

    /**
     * Shows the earth magic circle while chanting, at three quarters of the caster's height.
     */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode, float size) {
        // Subtracting eye height makes the offset relative to the eyes. For an entity 1.8 tall
        // with eyes at 1.62 the offset is 1.35 - 1.62 = -0.27, which is the three-quarter point
        // measured from the eyes.
        Vec3 circleOffset = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.EARTH, entity, instance.getOrCreateTag(),
                0.5F, circleOffset, instance, mode,
                Pair.of(0.0, getMagiculeCost(entity, instance, mode)));
    }

    /**
     * Failure feedback - the shared fail sound, plus a player-facing reason where one is
     * given. Pass a null translation key to stay silent.
     */
    protected static void fail(LivingEntity entity, @Nullable String translationKey) {
        // The action-bar message goes only to players, and only when a key is given. The fail
        // sound below plays in every case, at the entity's position, with no player left out.
        if (translationKey != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
