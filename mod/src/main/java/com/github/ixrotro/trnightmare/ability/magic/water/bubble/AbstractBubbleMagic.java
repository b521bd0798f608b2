package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;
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
 * Shared base for the bubble spells: water aspectual magic with a per-skill
 * icon, balance values from {@link NightmareBubbleMagicConfig}, a water magic
 * circle and a common failure feedback.
 */
public abstract class AbstractBubbleMagic extends AspectualMagic {
    /**
     * The id names the icon file, so it must match a texture under ability/magic/bubble.
     */
    private final String id;

    protected AbstractBubbleMagic(String id) {
        super(AspectualType.WATER);
        this.id = id;
    }

    protected static NightmareBubbleMagicConfig config() {
        return NightmareBubbleMagicConfig.get();
    }

    /** Per-skill sprite: trnightmare:textures/ability/magic/bubble/&lt;id&gt;.png. */
    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/bubble/" + this.id + ".png");
    }

    /** Scales a config damage by the mastered multiplier. */
    protected static float scaled(ManasSkillInstance instance, LivingEntity entity, float base) {
        // The multiplier is clamped at 0 so a negative config value cannot turn damage negative. A
        // base of 10 with a multiplier of 1.5 gives 15.
        return instance.isMastered(entity)
                ? base * Math.max(0.0F, config().General.masteredDamageMultiplier)
                : base;
    }

    /** Water magic circle at three quarters of the caster's height. */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode, float scale) {
        // This uses the same offset as the other water circles: three quarters of the body height,
        // measured from the eyes.
        Vec3 pos = new Vec3(0.0, (double)(entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight()), 0.0);
        MagicCircle.castMagicCircle(scale, 25, MagicCircleVariant.WATER, entity, instance.getOrCreateTag(), 0.5F, pos, instance, mode,
                Pair.of(0.0D, this.getMagiculeCost(entity, instance, mode)));
    }

    /** Red action-bar message (if a key is given) and the cast-fail sound. */
    protected static void fail(LivingEntity entity, @Nullable String langKey) {
        // Only players get the message. A null key gives the sound alone.
        if (langKey != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(langKey).withStyle(ChatFormatting.RED), true);
        }
        // A null player broadcasts the sound to everyone nearby, the caster included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
