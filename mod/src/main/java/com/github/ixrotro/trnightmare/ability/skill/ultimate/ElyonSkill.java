/*
 * An ultimate skill with four modes, cycled in order, whose key press runs one of four actions
 * chosen from the instance's active mode: opening a skill-creation menu, toggling a
 * severance-blade effect, purging ability effects around the user, or reading a bond score. While
 * the skill is toggled, each onTick call advances a mastery counter, buffs nearby allies, and
 * keeps a per-subordinate score table under "UnyieldingList" in the instance tag.
 * onSubordinateDeath turns that stored score into mastery, MP/AP, EP drain and copied skills when
 * the owner kills a subordinate, so the table written by onTick is what the death reward reads.
 * Separate damage hooks block magic damage and, in mode 3, apply anti-skill on physical hits.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.TensuraLegacyConfig;
import com.github.ixrotro.trnightmare.menu.ElyonMenu;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.NotNull;

public class ElyonSkill extends Skill {
    public ElyonSkill() {
        super(SkillType.ULTIMATE);
    }

    public double getObtainingEpCost() {
        return 180000.0D;
    }

    public int getMaxMastery() {
        return 3000;
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions: from mode 3 going forward, 4 floorMod 4 gives 0; from mode 0
        // in reverse, -1 floorMod 4 gives 3.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Indices match the onPressed dispatch; any other value falls through to null and is shown
        // as "Unknown Mode".
        MutableComponent component = switch (mode) {
            case 0 -> Component.literal("§dSkill Creation");
            case 1 -> Component.literal("§eBlessing Severance");
            case 2 -> Component.literal("§bAppraisal Vision");
            case 3 -> Component.literal("§aUnyielding Bond");
            default -> null;
        };
        return component != null ? component : Component.literal("Unknown Mode");
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onLearnSkill(instance, living);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The branch comes from the compat helper's active mode, not from the mode or keyNumber
        // arguments; a value outside 0–3 matches no case and does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> this.CreatorSkill(instance, entity);
            case 1 -> this.triggerSeveranceBlade(instance, entity);
            case 2 -> this.purifyEntity(entity);
            case 3 -> this.displayBondPoints(instance, entity);
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Magic damage, vanilla or Tensura, that does not bypass invulnerability returns false
        // with a shield-block sound; all other damage, including magic that bypasses
        // invulnerability, returns true.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            boolean anti = TensuraDamageHelper.isTensuraMagic(source);
            if (DamageSourceCompat.isMagic( source) || anti) {
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                        1.0F, 1.0F);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only in mode 3 and only for physical attacks: the target gets 100 ticks of anti-skill
        // and loses its ability-sourced effects. Either way the method returns true.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 3 && TensuraDamageHelper.isPhysicalAttack(source)) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 100));
            LegacySkillHelper.removeMobEffectsWithAbilitySource(target);
            entity.level()
                    .playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0F,
                            1.0F);
        }

        return true;
    }

    private void CreatorSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Non-server-player entities get nothing. Config IDs are parsed in order and filtered per
        // player; the surviving list is written into the menu's opening buffer.
        if (entity instanceof ServerPlayer serverPlayer) {
            List<ResourceLocation> list = TensuraLegacyConfig.skillCreatorSkillIds().stream()
                    .map(ResourceLocation::parse)
                    .filter((location) -> this.canCreateSkill(location, serverPlayer, instance)).toList();
            serverPlayer.openMenu(new SimpleMenuProvider(ElyonMenu::new, Component.translatable("menu.skill_creator")),
                    (buf) -> {
                        // The client menu receives this collection as its extra data, so the order
                        // written here is the order the menu reads.
                        buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
                    });
            serverPlayer.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
        }

    }

    private boolean canCreateSkill(ResourceLocation location, ServerPlayer serverPlayer,
                                   ManasSkillInstance instance) {
        // An ID with no registered skill is rejected. Once this skill is mastered, a skill is
        // offered if the player lacks it or holds only a temporary copy. Before mastery, the skill
        // stored as "created_skill" is excluded and only skills the player does not hold at all
        // are offered. For example, an unmastered user holding a temporary copy of a skill is not
        // offered that skill.
        ManasSkill skill = ManasSkillRegistryCompat.get(location);
        if (skill == null) {
            return false;
        } else {
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(serverPlayer).getSkill(skill);
            if (instance.isMastered(serverPlayer)) {
                return optional.map(ManasSkillInstance::isTemporarySkill).orElse(true);
            } else {
                CompoundTag tag = instance.getTag();
                if (tag != null && tag.contains("created_skill")) {
                    ResourceLocation created = ResourceLocation.parse(tag.getString("created_skill"));
                    if (created.equals(location)) {
                        return false;
                    }
                }

                return optional.isEmpty();
            }
        }
    }

    private void triggerSeveranceBlade(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE))) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
        } else {
            // Pressing while the effect is active removes it, so mode 1 acts as an on/off switch.
            // Otherwise the effect lasts 1200 ticks (60 seconds) at amplifier 10 when mastered, or
            // 3 when not.
            int amp = instance.isMastered(entity) ? 10 : 3;
            entity.addEffect(
                    new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 1200, amp));
            entity.level().playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS,
                    1.0F, 1.0F);
        }

    }

    private void purifyEntity(LivingEntity entity) {
        Level level = entity.level();

        // Iterates a copy because removeEffect changes the live effect collection during the loop.
        for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
            if (effect instanceof TensuraMobEffectInstance t) {
                // Strips only effects that carry an ability source, and keeps anti-skill on the
                // user.
                if (t.tensura$hasAbility() && !effect.is(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL))) {
                    entity.removeEffect(effect.getEffect());
                }
            }
        }

        double radius = 10.0D;
        // inflate makes a box reaching 10 blocks past each face, so corners reach further than a
        // 10-block sphere. The user is excluded, and dead entities are skipped.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius),
                (e) -> e != entity && e.isAlive());

        for (LivingEntity target : nearby) {
            // Allies lose any anti-skill. Every other entity in range gets 200 ticks of anti-skill
            // at amplifier 0, non-ambient, with particles visible.
            if (entity.isAlliedTo(target)) {
                if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL))) {
                    target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
                }
            } else {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                        200,
                        0,
                        false,
                        true
                ));
            }
        }

        level.playSound(null, entity.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.5F);
    }

    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        // The counter is read before it is incremented, so mastery is added at counts 0, 12, 24
        // and so on; 24 calls give 2 points.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (time % 12 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        return instance.isToggled();
    }

    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (instance.isToggled()) {
            this.gainMastery(instance, entity);
        }

        // Allies in a 30-block box get Inspiration for 240 ticks at level 5 when mastered, or 3
        // when not, credited to the user. Subordinates are skipped here and are tracked through
        // the bond table instead.
        List<LivingEntity> nearby = entity.level()
                .getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(30.0D), (living) -> {
                    return living != entity && living.isAlive() && living.isAlliedTo(entity);
                });
        int effectLevel = instance.isMastered(entity) ? 5 : 3;

        for (LivingEntity target : nearby) {
            if (!LegacySkillHelper.isSubordinate(entity, target)) {
                target.addEffect(
                        new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 240, effectLevel,
                                false, false, false), entity);
            }
        }

        // UUIDs are stored as strings because they serve as the compound keys of the bond table.
        Set<String> subordinateUUIDs = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(30.0),
                        e -> LegacySkillHelper.isSubordinate(entity, e))
                .stream().map(e -> e.getUUID().toString())
                .collect(Collectors.toSet());

        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains("UnyieldingList")) {
            CompoundTag list = tag.getCompound("UnyieldingList");
            // Copies the keys because entries are removed from the table inside the loop.
            List<String> keys = new ArrayList<>(list.getAllKeys());

            // Update existing entries: nearby subordinates gain points, absent ones decay
            for (String key : keys) {
                if (subordinateUUIDs.contains(key)) {
                    // Each subordinate that is present gains 5 when mastered, or 3 when not, and
                    // is dropped from the set so the next loop sees only new subordinates. An
                    // absent entry loses 1 per call and is deleted at zero: a score of 3
                    // disappears after three calls away.
                    list.putInt(key, list.getInt(key) + (instance.isMastered(entity) ? 5 : 3));
                    subordinateUUIDs.remove(key);
                } else {
                    int point = list.getInt(key) - 1;
                    if (point <= 0) {
                        list.remove(key);
                    } else {
                        list.putInt(key, point);
                    }
                }
            }

            // Add subordinates not yet tracked
            for (String key : subordinateUUIDs) {
                // A missing key reads as 0, so a newly seen subordinate starts at 10; min keeps
                // this starting value at or below 1200.
                list.putInt(key, Math.min(list.getInt(key) + 10, 1200));
            }
        } else if (!subordinateUUIDs.isEmpty()) {
            // When the table is created for the first time, every subordinate in range starts at 1
            // rather than 10.
            CompoundTag list = new CompoundTag();
            for (String uuid : subordinateUUIDs) {
                list.putInt(uuid, 1);
            }
            tag.put("UnyieldingList", list);
        }

        // Marked dirty on every call, even if nothing in the tag changed.
        instance.markDirty();
    }

    public void onSubordinateDeath(@NotNull ManasSkillInstance instance, @NotNull LivingEntity owner,
                                   LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Rewards apply only when the owner itself kills one of its own subordinates. Each 120
        // bond points give 1 reward point, capped at 10: a score of 600 gives 5, 1500 gives 10,
        // and 100 gives 0. The entry is removed before the zero check, so a low score is still
        // cleared.
        if (event.getSource().getEntity() == owner && LegacySkillHelper.isSubordinate(owner, dead)) {
            int point = Math.min(this.getUnyieldingPoint(instance, dead) / 120, 10);
            this.removeUnyielding(instance, dead);
            if (point < 1) {
                return;
            }

            this.addMasteryPoint(instance, owner, point);
            TensuraEPCapability.getFrom(dead).ifPresent(cap -> {
                // With 10000 EP and 5 points, gain is 10000 × 0.1 × 5 = 5000, split as 2500 MP and
                // 2500 AP.
                double gain = cap.getEP() * 0.1D * (double) point;
                LegacySkillHelper.gainMP(owner, gain / 2.0D, false);
                LegacySkillHelper.gainAP(owner, gain / 2.0D, false);
                if (owner instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.ep.acquire_fallen", gain, dead.getDisplayName()).withStyle(ChatFormatting.GOLD), false);
                    player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
                }

                // Max MP/AP growth and the EP drain from the victim apply to non-players always,
                // and to players only when the EP-steal game rule allows it. EP is clamped at 0,
                // and the normal EP drop is skipped.
                boolean allowMaxGain = !(dead instanceof Player) || TensuraGameRules.canEpSteal(dead.level());
                if (allowMaxGain) {
                    LegacySkillHelper.gainMaxMP(owner, gain / 2.0D);
                    LegacySkillHelper.gainMaxAP(owner, gain / 2.0D);
                    cap.setEP(Math.max(0.0D, cap.getEP() - gain));
                    cap.setSkippingEPDrop(true);
                }

            });
            // Works on a copy of the victim's learned skills so that learning skills does not
            // iterate a live collection.
            List<ManasSkillInstance> skills = List.copyOf(SkillAPI.getSkillsFrom(dead).getLearnedSkills());

            for (ManasSkillInstance targetInstance : skills) {
                // Each copied skill is learned with this instance's remove time; the message and
                // sound play only for players, and only when learning succeeds.
                if (this.canGainSkill(targetInstance, point)) {
                    boolean success = LegacySkillHelper.learnSkill(owner, targetInstance.getSkill(),
                            instance.getRemoveTime());
                    if (success && owner instanceof Player player) {
                        player.displayClientMessage(
                                Component.translatable("tensura.skill.copy_fallen", targetInstance.getSkill().getName(),
                                        dead.getDisplayName()).withStyle(ChatFormatting.AQUA),
                                false);
                        player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
                    }
                }
            }
        }
    }

    private void displayBondPoints(ManasSkillInstance instance, LivingEntity entity) {
        // Looks up the entity targeted within 6 blocks. The score is shown on the action bar only
        // for a player user looking at an ally.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 6.0D, false);
        if (target != null && target.isAlliedTo(entity) && entity instanceof Player player) {
            int bondPoints = this.getUnyieldingPoint(instance, target);
            player.displayClientMessage(
                    Component.translatable("tensura.skill.mode.bond.check_point", target.getName(), bondPoints)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE)),
                    true);
        }
    }

    /**
     * Returns 0 when no table exists or when the target is not tracked.
     */
    private int getUnyieldingPoint(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains("UnyieldingList")) {
            return 0;
        }
        return tag.getCompound("UnyieldingList").getInt(target.getUUID().toString());
    }

    private void removeUnyielding(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains("UnyieldingList")) {
            return;
        }
        // Nothing is marked dirty when the table does not exist.
        tag.getCompound("UnyieldingList").remove(target.getUUID().toString());
        instance.markDirty();
    }

    private boolean canGainSkill(ManasSkillInstance targetInstance, int point) {
        // A skill can be copied only if it is not this skill, not temporary, has mastery of at
        // least 0, and is not ultimate. Unique skills also need at least 5 points, so a kill worth
        // 4 points copies only lower types.
        if (targetInstance.getSkill() == this) {
            return false;
        } else if (!targetInstance.isTemporarySkill() && !(targetInstance.getMastery() < 0.0D)) {
            Skill skill = (Skill) targetInstance.getSkill();
            if (skill.getType() == SkillType.ULTIMATE) {
                return false;
            } else if (skill.getType() == SkillType.UNIQUE && point < 5) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
