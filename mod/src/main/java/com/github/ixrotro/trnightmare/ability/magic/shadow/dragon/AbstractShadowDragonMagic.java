package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;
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
 * Shared plumbing for the Shadow Dragon Magic skills. Each is one flat {@link AspectualMagic} whose effect is run
 * by the {@link ShadowDragonMagic} driver.
 */
public abstract class AbstractShadowDragonMagic extends AspectualMagic {
    /** Resource stem: {@code textures/ability/magic/shadow_dragon/<id>.png}. */
    private final String id;

    protected AbstractShadowDragonMagic(String id) {
        super(AspectualType.MISC);
        this.id = id;
    }

    /**
     * Looked up on every call instead of stored, so each use sees whatever get() returns at that
     * moment.
     */
    protected static NightmareShadowDragonMagicConfig config() {
        return NightmareShadowDragonMagicConfig.get();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // The id goes into the texture path unchanged, so it must use only characters valid in a
        // resource path; fromNamespaceAndPath rejects anything else.
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/magic/shadow_dragon/" + this.id + ".png");
    }

    /** Builds the cast record handed to the {@link ShadowDragonMagic} driver. */
    protected ShadowDragonMagic.Cast cast(ManasSkillInstance instance, LivingEntity user, int mode) {
        return new ShadowDragonMagic.Cast(this, instance, user, mode);
    }

    /** {@code base} pre-mastery, {@code mastered} once mastered. */
    protected static float mastered(ManasSkillInstance instance, LivingEntity user, float base, float mastered) {
        return instance.isMastered(user) ? mastered : base;
    }

    /**
     * Chants a dark magic circle over the caster, passing along this skill's magicule cost.
     */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity user, int mode, float radius) {
        // The offset is measured from the eyes and puts the circle at three-quarters of body
        // height. For a standing player (1.8 tall, eyes at 1.62) it is 1.35 − 1.62 = −0.27, so the
        // circle sits 0.27 below the eyes.
        Vec3 offset = new Vec3(0.0, user.getBbHeight() * 3.0F / 4.0F - user.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(radius, 25, MagicCircleVariant.DARK, user, instance.getOrCreateTag(), 0.5F,
                offset, instance, mode,
                Pair.of(0.0, this.getMagiculeCost(user, instance, mode)));
    }

    /** A failed cast: an actionbar hint (when present) plus the shared fail sound. */
    protected static void fail(LivingEntity user, @Nullable String untranslatedMessage) {
        // Only players get the actionbar hint. Any other user, or a null message, gets just the
        // sound.
        if (untranslatedMessage != null && user instanceof Player player) {
            player.displayClientMessage(Component.translatable(untranslatedMessage).withStyle(ChatFormatting.RED), true);
        }
        // A null player means no listener is excluded, so the caster hears the fail sound too.
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
