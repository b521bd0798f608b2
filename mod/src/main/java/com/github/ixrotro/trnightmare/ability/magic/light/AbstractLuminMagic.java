package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;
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
 * Shared base for every LuminMagic.
 *
 * <ul>
 *   <li>{@link ChantedLuminMagic} -- hold to chant (Blinding Flash, Light Sword, Daybreak, ...):
 *       a shared holy magic circle, chant sounds, and a cast on release.</li>
 *   <li>{@link PhotonBarrageMagic} -- channeled: hold to fire a stream of
 *       {@link com.github.ixrotro.trnightmare.entity.lumin.PhotonBoltEntity}s.</li>
 * </ul>
 */
public abstract class AbstractLuminMagic extends AspectualMagic {
    /**
     * Also the icon file name, so it must be a valid resource path: lowercase, with no spaces.
     */
    private final String id;

    protected AbstractLuminMagic(String id) {
        super(AspectualType.MISC);
        this.id = id;
    }

    protected static NightmareLuminMagicConfig config() {
        return NightmareLuminMagicConfig.get();
    }

    /** The icon at {@code textures/ability/magic/light/<id>.png}. */
    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        // ResourceLocation throws if id holds characters it does not allow in a path.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/light/" + id + ".png");
    }

    /** Light elemental damage source. */
    public DamageSource lightSource(ManasSkillInstance skill, LivingEntity caster, int keyNumber) {
        return createSource(skill, caster, TensuraDamageTypes.LIGHT_ELEMENTAL, keyNumber);
    }

    /** base damage, times the owner config's {@code masteredDamageMultiplier} once mastered. */
    protected static float scaled(ManasSkillInstance skill, LivingEntity caster, float base) {
        // A negative multiplier is clamped to 0, so mastery can zero the damage but never flip its
        // sign. For example, base 10 with a multiplier of 1.5 gives 15 once mastered.
        float mult = skill.isMastered(caster) ? Math.max(0.0F, config().General.masteredDamageMultiplier) : 1.0F;
        return base * mult;
    }

    /**
     * A light-variant magic circle centred on the caster, shown while chanting.
     */
    protected void chantCircle(ManasSkillInstance skill, LivingEntity entity, int keyNumber, float size) {
        // The offset is taken from eye height to three quarters of the body height. For a 1.8-tall
        // player with eyes at 1.62: 1.35 - 1.62 = -0.27.
        double circleHeightOffset = entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight();
        Vec3 summonOffset = new Vec3(0.0D, circleHeightOffset, 0.0D);
        // The cost pair shown on the circle is 0 and this magic's own magicule cost.
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.LIGHT, entity, skill.getOrCreateTag(), 0.5F, summonOffset, skill, keyNumber, Pair.of(0.0D, this.getMagiculeCost(entity, skill, keyNumber)));
    }

    /** A quiet "casting failed" cue: a red actionbar line plus the engine's cast-fail sound. */
    protected static void fail(LivingEntity entity, @Nullable String key) {
        // A null key, or a caster who is not a player, gets the sound only.
        if (key != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
        // A null player means no one is left out, so the caster hears it too.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
