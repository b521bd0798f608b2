/*
 * While toggled on a server player, keeps the player in a pseudo true-dragon body form for one
 * dragon type they own. The TrueDragonHelper access check gates learning, acquiring, toggling and
 * every tick. Toggle-on, and any tick where the form or its effect is missing, call tryActivate.
 * Lost access, a fallback condition, a failed activation or a magicule shortfall each clear the
 * toggle and call TrueDragonBodyForm.restore. Toggle-off, death and forgetting also restore.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonBodyForm;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class PseudoDragonBodySkill extends Skill {

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/pseudo_dragon_body.png");

    public PseudoDragonBodySkill() {
        super(SkillType.EXTRA);
    }

    /**
     * Fetched on each call instead of being held in a static field.
     */
    private static NightmareExtraSkillConfig.PseudoDragonBody cfg() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).PseudoDragonBody;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Non-players can never learn it.
        return entity instanceof Player player && TrueDragonHelper.hasPseudoDragonBodyAccess(player);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        return TrueDragonHelper.hasPseudoDragonBodyAccess(entity);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return entity instanceof Player player && TrueDragonHelper.hasPseudoDragonBodyAccess(player);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Form changes run only on the server for ServerPlayer instances.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // A failed activation clears the toggle and restores, so the player is never left toggled
        // without a form.
        if (!tryActivate(player, instance)) {
            instance.setToggled(false);
            TrueDragonBodyForm.restore(player, instance);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            TrueDragonBodyForm.restore(player, instance);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!instance.isToggled()) {
            return;
        }
        // Checked in this order every tick: access first, then the form's own fallback condition,
        // then whether the form is still in place.
        if (!TrueDragonHelper.hasPseudoDragonBodyAccess(player)) {
            instance.setToggled(false);
            TrueDragonBodyForm.restore(player, instance);
            return;
        }
        if (TrueDragonBodyForm.shouldFallback(instance, player)) {
            TrueDragonBodyForm.restore(player, instance);
            instance.setToggled(false);
            return;
        }
        // The form counts as lost if either the form state or the TRUE_DRAGON_BODY effect is
        // missing, and re-activation is tried; only a failed attempt turns the skill off.
        if (!TrueDragonBodyForm.isActive(instance) || !player.hasEffect(NightmareMobEffects.TRUE_DRAGON_BODY)) {
            if (!tryActivate(player, instance)) {
                instance.setToggled(false);
                TrueDragonBodyForm.restore(player, instance);
            }
            // Returning here skips the drain on any tick that re-activates.
            return;
        }
        double drain = cfg().mpDrainPerTick;
        // The drain is truncated to an int, so 2.7 charges 2 and anything below 1 charges 0; a
        // positive result means magicules fell short.
        if (EnergyHelper.isOutOfMagiculeConsuming(entity, (int) drain) > 0) {
            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off",
                    instance.getSkill().getName()).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)),
                    false);
            instance.setToggled(false);
            TrueDragonBodyForm.restore(player, instance);
            return;
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity instanceof ServerPlayer player) {
            TrueDragonBodyForm.restore(player, instance);
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity instanceof ServerPlayer player) {
            TrueDragonBodyForm.restore(player, instance);
        }
    }

    /**
     * Apply pseudo form using one owned dragon body.
     */
    private static boolean tryActivate(ServerPlayer player, ManasSkillInstance instance) {
        // An active Dragon Mode effect blocks activation with an action-bar message.
        if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE))) {
            player.displayClientMessage(Component.translatable("trnightmare.pseudo_dragon_body.dragon_mode_blocked")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        DragonType type = TrueDragonHelper.resolveOwnedDragon(player);
        // With no owned dragon type the form is restored here, and callers restore again after the
        // false result.
        if (type == null) {
            TrueDragonBodyForm.restore(player, instance);
            return false;
        }
        // Whether the form was applied decides success for both toggle-on and tick callers.
        return TrueDragonBodyForm.apply(player, instance, type);
    }
}
