package com.github.ixrotro.trnightmare.ability.magic.grimoire;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGrimoireMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared base for the grimoire spells: a held charge under the spell's magic circle, then one cast on
 *  release once fully charged. Subclasses gate the release with {@link #ready} and implement {@link #cast};
 *  tuning reads {@link NightmareGrimoireMagicConfig}. */
public abstract class AbstractGrimoireMagic extends AspectualMagic {
    private final String id;
    private final MagicCircleVariant circle;

    protected AbstractGrimoireMagic(String id, AspectualType aspectual, MagicCircleVariant circle) {
        super(aspectual);
        this.id = id;
        this.circle = circle;
    }

    protected static NightmareGrimoireMagicConfig config() {
        return NightmareGrimoireMagicConfig.get();
    }

    @Override
    @Nullable public ResourceLocation getSkillIcon() {
        // "zoltraak" resolves to textures/ability/magic/grimoire/zoltraak.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/grimoire/" + this.id + ".png");
    }

    /** Final release gate once fully charged; false cancels without spending magicule. */
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int rawMode) {
        return true;
    }

    /** The spell's effect, run on a successful release. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int rawMode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdingTicks, int rawMode) {
        // All charge logic runs server-side; the client just keeps holding.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        if (instance.onCoolDown(rawMode) && !instance.canIgnoreCoolDown(entity, rawMode)) return false;
        if (holdingTicks == 0 && isCastingBlocked(instance, entity)) return false;
        int castingTime = getCastingTime(instance, entity);
        // The circle shows only while charging, at three quarters of the caster's height.
        if (castingTime > 0 && holdingTicks <= castingTime) {
            Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 3.0f / 4.0f - entity.getEyeHeight(), 0.0);
            MagicCircle.castMagicCircle(2.0F, 25, this.circle, entity, instance.getOrCreateTag(), 0.5f, offset, instance, rawMode, Pair.of(0.0, this.getMagiculeCost(entity, instance, rawMode)));
            this.applyCastingVisual(instance, entity, holdingTicks, rawMode);
            if (holdingTicks == castingTime) {
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int keyNumber, int rawMode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(rawMode) && !instance.canIgnoreCoolDown(entity, rawMode)) return;
        // Releasing before full charge does nothing: no cost, no cooldown, no cast.
        if (keyTicks < this.getCastingTime(instance, entity)) return;
        if (isCastingBlocked(instance, entity) || !ready(level, instance, entity, rawMode)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, rawMode)) return;
        cast(level, instance, entity, rawMode);
        instance.addMasteryPoint(entity);
    }

    /** A fizzled cast: shows the reason (players) and the cast-fail sound; always false, for {@code ready}. */
    protected static boolean fail(LivingEntity entity, @Nullable String messageKey) {
        if (messageKey != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        return false;
    }
}
