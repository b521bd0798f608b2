package com.github.ixrotro.trnightmare.ability.magic.space.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;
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
 * Shared base for the Star magics: Space aspect, the skill icon, the star and gravity damage
 * sources, the mastered-vs-base damage scaling, the shared stellar magic circle, and the failure
 * cue. All tunables come live from {@link NightmareStellarMagicConfig}.
 */
public abstract class AbstractStarMagic extends AspectualMagic {

    /**
     * Builds the icon path, so each subclass's id must match a texture file name.
     */
    private final String id;

    protected AbstractStarMagic(String id) {
        super(AspectualType.SPACE);
        this.id = id;
    }

    /**
     * Read on every call rather than cached, so changed config values apply to the next cast.
     */
    protected static NightmareStellarMagicConfig config() {
        return NightmareStellarMagicConfig.get();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // For example, id "black_star" resolves to
        // trnightmare:textures/ability/magic/star/black_star.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/star/" + id + ".png");
    }

    /** Stellar (space) damage carrying the magic and its mode. */
    public DamageSource starSource(ManasSkillInstance skill, LivingEntity attacker, int mode) {
        return createSource(skill, attacker, TensuraDamageTypes.SPACE_ELEMENTAL, mode);
    }

    /** Gravity damage source, used by the black star. */
    public DamageSource gravitySource(ManasSkillInstance skill, LivingEntity attacker, int mode) {
        return createSource(skill, attacker, TensuraDamageTypes.GRAVITY_ELEMENTAL, mode);
    }

    /** Mastered casters get {@code damage × masteredDamageMultiplier}; otherwise the base damage. */
    protected static float scaled(ManasSkillInstance skill, LivingEntity caster, float base) {
        // The multiplier is clamped at 0, so a negative config value gives 0 damage rather than
        // negative damage. For example, a base of 20 with a multiplier of 1.5 gives 30.
        return skill.isMastered(caster) ? base * Math.max(0F, config().General.masteredDamageMultiplier) : base;
    }

    /** The shared stellar magic circle shown while chanting. */
    protected void chantCircle(ManasSkillInstance skill, LivingEntity caster, int mode, float size) {
        // The y offset is three quarters of the body height minus the eye height. For a 1.8-tall
        // body with its eye at 1.62, that is 1.35 − 1.62 = −0.27.
        Vec3 footPos = new Vec3(0, caster.getBbHeight() * 3 / 4F - caster.getEyeHeight(), 0);
        // ChantedStarMagic.onHeld calls this on every chant tick. The pair carries 0 and this
        // mode's magicule cost.
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.SPACE, caster, skill.getOrCreateTag(),
                0.5F, footPos, skill, mode,
                Pair.of(0D, getMagiculeCost(caster, skill, mode)));
    }

    /** Casting-fail cue plus an optional red action-bar message. */
    protected static void fail(LivingEntity caster, @Nullable String messageKey) {
        // Only players get the red text, shown on the action bar. The fail sound below plays for
        // any caster.
        if (messageKey != null && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        }
        // A null player sends the sound to everyone nearby, the caster included.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1F, 1F);
    }
}
