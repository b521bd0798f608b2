/*
 * Common base for the White Dragon spells. It stores the id that builds each spell's icon path and
 * gives subclasses the White Dragon config. It creates a new cast context for each activation,
 * picks base or mastered values, draws the chant ring and reports failure. Subclasses read their
 * tuning through config() and pass cast(...) into the WhiteDragonMagic helpers.
 */
package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;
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
 * Shared base for the White Dragon magics (aspectual {@link AspectualMagic.AspectualType#MISC}).
 *
 * carries the shared config accessor, the per-skill {@code "white_dragon/<id>"}
 * icon, and a fresh {@link WhiteDragonMagic.Cast} per activation.
 */
public abstract class AbstractWhiteDragonMagic extends AspectualMagic {

    /**
     * Within this class, the id is used only to build the icon path.
     */
    private final String id;

    protected AbstractWhiteDragonMagic(String id) {
        super(AspectualMagic.AspectualType.MISC);
        this.id = id;
    }

    protected static NightmareWhiteDragonMagicConfig config() {
        return NightmareWhiteDragonMagicConfig.get();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        // Worked example: id "white_dragon_claw" gives
        // trnightmare:textures/ability/magic/white_dragon/white_dragon_claw.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/white_dragon/" + this.id + ".png");
    }

    /** Builds a fresh cast context for this activation. */
    protected WhiteDragonMagic.Cast cast(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Each call builds a new context, so no state carries over from one activation to the
        // next.
        return new WhiteDragonMagic.Cast(this, instance, entity, mode);
    }

    protected static float mastered(ManasSkillInstance instance, LivingEntity entity, float base, float mastered) {
        // This is an all-or-nothing choice: once mastered, the mastered value replaces the base
        // value entirely, with no blend.
        return instance.isMastered(entity) ? mastered : base;
    }

    /** The chant ring, anchored at three quarters of the caster's height. */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode, float size) {
        // The offset is relative to eye height; with height 1.8 and eye height 1.62 it is 1.35 -
        // 1.62 = -0.27, which puts the ring slightly below the eyes.
        Vec3 circleOffset = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0);
        // The ring carries the spell's magicule cost, paired with 0.0, so the cost shown matches
        // getMagiculeCost.
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.LIGHT, entity, instance.getOrCreateTag(), 0.5F,
                circleOffset, instance, mode, Pair.of(0.0, getMagiculeCost(entity, instance, mode)));
    }

    protected static void fail(LivingEntity entity, @Nullable String key) {
        // Only players get the red action-bar message, and only when a key is given; the fail
        // sound plays in every case.
        if (key != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
