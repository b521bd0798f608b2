package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the shadow magics. Holds the shared bits: tensura's dark chant circle, the cast-fail feedback,
 * and the per-skill config + mastery damage scaling.
 */
public abstract class AbstractShadowMagic extends AspectualMagic {
    /**
     * Names the icon texture: "shadow_bind" resolves to
     * textures/ability/magic/shadow/shadow_bind.png in the trnightmare namespace.
     */
    private final String id;

    protected AbstractShadowMagic(String id) {
        super(AspectualType.MISC);
        this.id = id;
    }

    /**
     * Every subclass cfg() goes through here on each call, so no config value is cached by the
     * skills.
     */
    protected static NightmareShadowMagicConfig config() {
        return NightmareShadowMagicConfig.get();
    }

    /** Which texture this skill uses. */
    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/shadow/" + id + ".png");
    }

    // damage scaling: mastered casters hit x masteredDamageMultiplier (never below 0), everyone else x1
    protected static float scale(ManasSkillInstance instance, LivingEntity caster) {
        // A negative configured multiplier is clamped to 0. For example, 1.5 gives x1.5 and -2
        // gives x0.
        return instance.isMastered(caster) ? Math.max(0f, config().General.masteredDamageMultiplier) : 1f;
    }

    /** A {@link ShadowMagic.Hit} bundling this shadow's element + the caster's mastery scale. */
    protected ShadowMagic.Hit hit(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return new ShadowMagic.Hit(this, instance, caster, mode, scale(instance, caster));
    }

    // the chant circle
    protected void chantCircle(ManasSkillInstance instance, LivingEntity caster, int mode, float size) {
        // Lifts the circle to three quarters of body height, measured from eye level. At height
        // 1.8 and eye height 1.62 the offset is 1.35 - 1.62 = -0.27.
        Vec3 offset = new Vec3(0, caster.getBbHeight() * 0.75f - caster.getEyeHeight(), 0);
        // The circle is handed this mode's magicule cost from getMagiculeCost.
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.DARK, caster, instance.getOrCreateTag(),
                0.5f, offset, instance, mode, Pair.of(0D, getMagiculeCost(caster, instance, mode)));
    }

    // fail feedback: an optional "why" line (tells the caster what was missing) + the cast-fail sound
    protected static void fail(LivingEntity caster, @Nullable String translationKey) {
        // Only players get the red action-bar line. A null key or a non-player caster gets the
        // sound alone.
        if (translationKey != null && caster instanceof Player player)
            player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED), true);
        // The null player means everyone nearby hears the fail sound, the caster included.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1f, 1f);
    }
}
