/*
 * A toggleable unique skill with three pressed modes: Analysis sets analysis attributes on a
 * server player, Perfect Action spends magicules for Future Vision, and Ultimate Strike hits one
 * targeted entity and applies Burden. Each press runs the mode read from SkillInstanceCompat, not
 * the mode argument. While toggled, onTick keeps a Luck modifier on the user and onBeingDamaged
 * can cancel incoming hits. getImmuneEffects also lists four effects during that time. onToggleOff
 * removes the Luck modifier by the same id that onTick adds, so the two id strings must stay
 * identical.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class UltimateEyeSkill extends Skill {

    public UltimateEyeSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate_eye.png");
    }

    public double learningCost() {
        return 1000.0;
    }

    public double getObtainingEpCost() {
        return 15000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                net.minecraft.sounds.SoundEvents.ILLUSIONER_CAST_SPELL,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // A mode outside 0 to 2 matches no case, so the press does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> useAnalysis(instance, entity);
            case 1 -> usePerfectAction(instance, entity);
            case 2 -> useUltimateStrike(instance, entity);
        }
    }

    private void useAnalysis(ManasSkillInstance instance, LivingEntity entity) {
        // Only a ServerPlayer gets Analysis; any other entity falls through with no effect and no
        // mastery gain.
        if (entity instanceof ServerPlayer player) {
            // The player's existing analysis attributes are removed before the new values are
            // added, then the capability is synced and a message appears above the hotbar.
            io.github.manasmods.tensura.util.AttributeHelper.removeAnalysisAttributes(player, true, true, false);
            io.github.manasmods.tensura.util.AttributeHelper.addAnalysisAttributes(player, 99999, 80);

            // Sync
            TensuraPlayerCapability.sync(player);

            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Ultimate Eye: Analysis Activated"),
                    true);
        }
    }

    private void usePerfectAction(ManasSkillInstance instance, LivingEntity entity) {
        // Stops before any effect, mastery point or swing when outOfMagicule reports the user
        // cannot cover 1000.
        if (LegacySkillHelper.outOfMagicule(entity, 1000)) {
            return;
        }
        // The effect lasts 1200 ticks, which is 60 seconds at 20 ticks per second, with amplifier
        // 0.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION), 1200, 0,
                false, false, true));
        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND);
        entity.level().playSound(null, entity.blockPosition(), net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void useUltimateStrike(ManasSkillInstance instance, LivingEntity entity) {
        // Without a target, or if the lookup returns the user, the strike ends with no damage and
        // no mastery point.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, entity, 10, 0, false);
        if (target == null || target == entity)
            return;

        // The hit deals 200 once the instance is mastered, otherwise 50.
        float damage = instance.isMastered(entity) ? 200 : 50;

        // Players deal player-attack damage; any other user deals mob-attack damage.
        target.hurt(entity instanceof net.minecraft.world.entity.player.Player player
                ? entity.damageSources().playerAttack(player)
                : entity.damageSources().mobAttack(entity), damage);

        // Burden lasts 100 ticks (5 seconds), and the user is recorded as its source.
        LegacySkillHelper.addEffectWithSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                100, 0, false, false, true, false);

        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND);
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
        // Only a toggled skill can block, and sources tagged to bypass invulnerability always get
        // through.
        if (!instance.isToggled() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return;

        // nextFloat returns a value in [0, 1), so about 80% of hits are cancelled whole: a roll of
        // 0.79 blocks the hit and 0.80 lets it through.
        if (event.getEntity().getRandom().nextFloat() < 0.80f) {
            event.getEntity().level().playSound(null, event.getEntity().blockPosition(),
                    net.minecraft.sounds.SoundEvents.SHIELD_BLOCK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);

            event.setCanceled(true);
        }
    }

    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // An untoggled skill grants no immunities; a toggled one returns the four effects below.
        if (!instance.isToggled())
            return List.of();

        List<Holder<MobEffect>> list = new ArrayList<>();
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));

        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));

        return list;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The getModifier check adds the +0.3 Luck modifier once instead of every tick. Because it
        // is transient, it is not saved with the entity and is re-added on the first tick after
        // loading.
        if (instance.isToggled()) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance luck = entity
                    .getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.LUCK);
            if (luck != null) {
                // This id must match the one in onToggleOff, or the modifier would stay after
                // toggling off.
                net.minecraft.resources.ResourceLocation UUID_ULT_EYE = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_eye_dodge");
                if (luck.getModifier(UUID_ULT_EYE) == null) {
                    luck.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(UUID_ULT_EYE,
                            0.3,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the modifier by id without checking whether it was ever added.
        net.minecraft.world.entity.ai.attributes.AttributeInstance luck = entity
                .getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.LUCK);
        if (luck != null) {
            luck.removeModifier(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_eye_dodge"));
        }
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // The list wraps using instance.getModes(). With 3 modes, forward goes 2 to 0 and
            // reverse goes 0 to 2.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        }
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        // Each mode maps to its translation key, and an unknown mode shows empty text.
        return switch (mode) {
            case 0 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.ultimate_eye.analysis");
            case 1 -> net.minecraft.network.chat.Component
                    .translatable("trnightmare.skill.mode.ultimate_eye.future_sight");
            case 2 -> net.minecraft.network.chat.Component
                    .translatable("trnightmare.skill.mode.ultimate_eye.ultimate_strike");
            default -> net.minecraft.network.chat.Component.empty();
        };
    }
}
