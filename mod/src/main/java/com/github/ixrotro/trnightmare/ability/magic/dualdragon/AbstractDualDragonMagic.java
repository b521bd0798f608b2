package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDualDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared behaviour for the Dual Dragon magic skills, built on {@link AspectualMagic}.
 */
public abstract class AbstractDualDragonMagic extends AspectualMagic {

    private final String id;

    protected AbstractDualDragonMagic(String id) {
        // Every Dual Dragon skill is registered under the MISC aspect.
        super(AspectualType.MISC);
        this.id = id;
    }

    protected static NightmareDualDragonMagicConfig config() {
        return NightmareDualDragonMagicConfig.get();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // The icon path comes from the id, e.g. id "storm" gives
        // trnightmare:textures/ability/magic/dual_dragon/storm.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/dual_dragon/" + this.id + ".png");
    }

    /** True for players in creative mode, who skip cooldowns and energy checks. */
    public static boolean creative(LivingEntity entity) {
        return entity instanceof Player player && player.getAbilities().instabuild;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return creative(entity) || super.canIgnoreCoolDown(instance, entity, mode);
    }

    /** True when a non-creative caster lacks the energy for the given mode. */
    protected static boolean outOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Creative casters short-circuit here, so their energy is never checked.
        return !creative(entity) && EnergyHelper.isOutOfEnergy(entity, instance, mode);
    }

    /** Tells the player why a skill could not activate, then plays Tensura's fail sound. */
    protected static void fail(LivingEntity entity, @Nullable String messageKey) {
        // A null key or a non-player caster skips the message; true shows it on the action bar,
        // not in chat.
        if (messageKey != null && entity instanceof Player player)
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        // A null player argument sends the sound to every nearby client, including the caster, and
        // it plays even when no message is shown.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
