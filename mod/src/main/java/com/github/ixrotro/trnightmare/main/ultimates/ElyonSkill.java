/*
 * Implements an ultimate skill with four modes that the player cycles through. A key press runs
 * the action for the instance's stored active mode: open a skill-creation menu, toggle a
 * severance-blade effect, strip ability-sourced effects and spread anti-skill nearby, or show an
 * ally's bond points. While the skill is toggled, each tick adds mastery progress, gives nearby
 * non-subordinate allies inspiration, and updates a per-subordinate point table stored under
 * "UnyieldingList" in the instance tag. That table is read when bond points are shown and when the
 * owner kills a subordinate, where the points become mastery, EP and copied skills. Incoming magic
 * damage is cancelled in every mode, and in mode 3 the holder's physical hits apply anti-skill to
 * the target.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.menu.ElyonMenu;
import com.github.ixrotro.trnightmare.util.TensuraLegacyConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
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
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class ElyonSkill extends Skill {

    public ElyonSkill() {
 		super(SkillType.ULTIMATE);
    }

    public double getObtainingEpCost() {
        return 180000;
    }

    @Override
    public int getMaxMastery() {
        return 3000;
    }

    /**
     * Four modes, numbered 0 to 3, which match the cases in getModeName and onPressed.
     */
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The current mode is read from the instance through the compat helper, with null passed
        // for the entity.
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        // This cycles through 0 to 3 and wraps at both ends. The mode argument is not used.
        return reverse ? (current <= 0 ? 3 : current - 1) : (current >= 3 ? 0 : current + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The § codes in each literal set the text colour; any number outside 0–3 falls through to
        // the plain default name.
        MutableComponent component = switch (mode) {
            case 0 -> Component.literal("§dSkill Creation");
            case 1 -> Component.literal("§eBlessing Severance");
            case 2 -> Component.literal("§bAppraisal Vision");
            case 3 -> Component.literal("§aUnyielding Bond");
            default -> Component.literal("Unknown Mode");
        };
        return component;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onLearnSkill(instance, living);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The dispatch uses the active mode stored on the instance, not the mode argument, and
        // keyNumber is ignored; a stored value outside 0–3 matches no case and does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> CreatorSkill(instance, entity);
            case 1 -> triggerSeveranceBlade(instance, entity);
            case 2 -> purifyEntity(entity);
            case 3 -> displayBondPoints(instance, entity);
        }
    }

    /**
     * Not tied to a mode: any incoming magic damage is cancelled, whether the vanilla-style check
     * through the compat helper or Tensura's own magic check flags it. Sources tagged to bypass
     * invulnerability always get through. Events that are already cancelled are left alone, so the
     * block sound plays at most once per hit.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
        if (!event.isCanceled()) {
            DamageSource source = event.getSource();
            if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                boolean anti = TensuraDamageHelper.isTensuraMagic(source);
                if (DamageSourceCompat.isMagic(source) || anti) {
                    LivingEntity entity = event.getEntity();
                    event.setCanceled(true);
                    entity.level().playSound(null, entity.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent e) {
        // entity is the skill holder dealing the hit and e.getEntity() is the one being hit; only
        // mode 3 with a physical attack applies the debuff.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 3) {
            if (TensuraDamageHelper.isPhysicalAttack(e.getSource())) {
                final LivingEntity target = e.getEntity();
                // 100 ticks is 5 seconds of anti-skill at the default amplifier.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 100));
                LegacySkillHelper.removeMobEffectsWithAbilitySource(target);
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    private void CreatorSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only a ServerPlayer can open the menu, so this does nothing for other entities or on the
        // client side.
        if (entity instanceof ServerPlayer serverPlayer) {
            // Each configured id is parsed and kept only if canCreateSkill allows it for this
            // player.
            List<ResourceLocation> list = TensuraLegacyConfig.skillCreatorSkillIds().stream().map(ResourceLocation::parse)
                    .filter((location) -> this.canCreateSkill(location, serverPlayer, instance)).toList();
            // The filtered ids are written into the menu-open buffer, so the client-side menu gets
            // the same list the server built.
            serverPlayer.openMenu(new SimpleMenuProvider(ElyonMenu::new, Component.translatable("menu.skill_creator")), buf ->
                    buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation));
            serverPlayer.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1F);
        }
    }

    /**
     * Ids that are not in the registry are rejected. Once this skill is mastered, an id is allowed
     * if the player lacks that skill or holds it only as a temporary skill. Before mastery, an id
     * is allowed only if the player does not have it at all and it is not the id stored under
     * "created_skill". For example, an unmastered holder whose tag records a created skill cannot
     * see that skill offered again.
     */
    private boolean canCreateSkill(ResourceLocation location, ServerPlayer serverPlayer, ManasSkillInstance instance) {
        ManasSkill skill = ManasSkillRegistryCompat.get(location);
        if (skill == null) return false;
        else {
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(serverPlayer).getSkill(skill);
            if (instance.isMastered(serverPlayer)) {
                // No existing instance maps to the orElse(true), so an unowned skill is offered.
                return optional.map(ManasSkillInstance::isTemporarySkill).orElse(true);
            } else {
                CompoundTag tag = instance.getTag();
                if (tag != null) {
                    if (tag.contains("created_skill")) {
                        ResourceLocation created = ResourceLocation.parse(tag.getString("created_skill"));
                        if (created.equals(location)) return false;
                    }
                }
                return optional.isEmpty();
            }
        }
    }

    private void triggerSeveranceBlade(ManasSkillInstance instance, LivingEntity entity) {
        // Pressing again while the effect is active removes it, so this mode works as an on/off
        // toggle.
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE))) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
        }
        else {
            // The effect lasts 1200 ticks (60 seconds), at amplifier 10 once mastered and 3
            // before.
            int amp = instance.isMastered(entity) ? 10 : 3;
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 1200, amp));
            entity.level().playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private void purifyEntity(LivingEntity entity) {
        final Level level = entity.level();
        // The effects are copied into a new list first, because removeEffect changes the entity's
        // live effect collection during the loop.
        for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
            if (effect instanceof TensuraMobEffectInstance tensuraEffect) {
                if (tensuraEffect.tensura$hasAbility()) {
                    // Anti-skill is skipped, so purifying oneself never removes an anti-skill
                    // effect that is already on the user.
                    if (!effect.is(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)))
                        entity.removeEffect(effect.getEffect());
                }
            }
        }

        // inflate grows the bounding box by this much on every side, so the search area is a box,
        // not a sphere.
        double radius = 10.0;

        // The user itself and dead entities are left out of the list.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius), e -> e != entity && e.isAlive());
        for (LivingEntity target : nearby) {
            // Allies are freed from anti-skill. Every other nearby entity gets 200 ticks (10
            // seconds) of anti-skill at amplifier 0, not ambient and with particles shown.
            if (entity.isAlliedTo(target)) {
                if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)))
                    target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
            }
            else {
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

    // Adds a mastery point on every 12th activation
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        // The counter is stored in the instance tag and reads as 0 when missing, so the very first
        // call grants a point.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // The check runs before the increment, so the 1st, 13th and 25th calls (counts 0, 12, 24)
        // each grant a point.
        if (time % 12 == 0)
            this.addMasteryPoint(instance, entity);
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    /**
     * Ticking only happens while the skill is toggled on.
     */
    public boolean canTick(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // gainMastery runs once per tick, so "activatedTimes" in practice counts toggled ticks.
        if (instance.isToggled())
            this.gainMastery(instance, entity);

        // The search box grows by 30 blocks on every side and keeps living entities allied to the
        // holder.
        final List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(30),
                living -> living.isAlive() && living.isAlliedTo(entity));
        // Inspiration uses amplifier 5 once mastered, otherwise 3, for 240 ticks.
        int effectLevel = instance.isMastered(entity) ? 5 : 3;
        for (LivingEntity target : nearby) {
            // Subordinates are skipped here because their bond is tracked separately below. The
            // holder is passed as the source of the effect.
            if (!LegacySkillHelper.isSubordinate(target, entity)) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                        240, effectLevel, false, false, false), entity);
            }
        }

        // Subordinates in the same 30-block box are collected as UUID strings, which are also the
        // keys of the bond table.
        final Set<String> subordinateUUIDs = entity.level()
                .getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(30), member -> LegacySkillHelper.isSubordinate(member, entity))
                .stream().map(e -> e.getUUID().toString())
                .collect(Collectors.toSet());

        final CompoundTag tag = instance.getOrCreateTag();

        if (tag.contains("UnyieldingList")) {
            CompoundTag list = tag.getCompound("UnyieldingList");
            // The keys are copied first because the loop removes entries from the compound it
            // walks.
            List<String> keys = new ArrayList<>(list.getAllKeys());
            for (String key : keys) {
                // Each UUID that is handled here is removed from the set, so after this loop the
                // set holds only subordinates with no entry yet.
                if (subordinateUUIDs.contains(key)) {
                    // Subordinate already exists in list, increase affinity
                    list.putInt(key, list.getInt(key) + (instance.isMastered(entity) ? 5 : 3));
                    subordinateUUIDs.remove(key);
                } else {
                    int point = list.getInt(key) - 1;
                    // Subordinate is no longer nearby, decrease his affinity by 1
                    if (point <= 0) list.remove(key);
                    else {
                        list.putInt(key, point);
                    }
                }
            }
            // Remaining uuids in subordinateUUIDs are new sub
            for (String key : subordinateUUIDs) {
                // getInt returns 0 for a missing key, so each new entry starts at 10; the 1200 cap
                // only affects this starting value.
                list.putInt(key, Math.min(list.getInt(key) + 10, 1200));
            }
        } else {
            // New subordinates set, just add them to the compound tag
            if (!subordinateUUIDs.isEmpty()) {
                CompoundTag newList = new CompoundTag();
                for (String uuid : subordinateUUIDs) {
                    newList.putInt(uuid, 1);
                }
                tag.put("UnyieldingList", newList);
            }
        }
        // The instance is marked dirty on every tick, whether or not anything in the table
        // changed.
        instance.markDirty();
    }

    public void onSubordinateDeath(@NotNull ManasSkillInstance instance, @NotNull LivingEntity owner, LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();

        // Only a kill made by the owner itself, of one of its own subordinates, goes further.
        if (event.getSource().getEntity() == owner && LegacySkillHelper.isSubordinate(dead, owner)) {
            // Every 120 bond points give one point, capped at 10. For example, 600 gives 5, 1500
            // gives 10 and 119 gives 0.
            int point = Math.min(getUnyieldingPoint(instance, dead) / 120, 10);
            // The entry is removed before the early return, so even a kill worth 0 points clears
            // the subordinate's bond.
            removeUnyielding(instance, dead);
            if (point < 1) return;
            this.addMasteryPoint(instance, owner, point);

            TensuraEPCapability.getFrom(dead).ifPresent(cap -> {
                // gain is 10% of the dead subordinate's EP for each point. For example, 50,000 EP
                // and 5 points give 25,000, split as 12,500 MP and 12,500 AP.
                double gain = (cap.getEP() * 0.1) * point;
                LegacySkillHelper.gainMP(owner, gain / 2, false);
                LegacySkillHelper.gainAP(owner, gain / 2, false);

                if (owner instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.ep.acquire_fallen", gain, dead.getDisplayName()).withStyle(ChatFormatting.GOLD), false);
                    player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
                }

                // Max MP and AP rise, and EP is taken from the corpse, only when the dead entity
                // is not a player or the game rule allows EP stealing. EP is floored at 0 and the
                // normal EP drop is skipped.
                boolean allowMaxGain = !(dead instanceof Player) || TensuraGameRules.canEpSteal(dead.level());
                if (allowMaxGain) {
                    LegacySkillHelper.gainMaxMP(owner, gain / 2);
                    LegacySkillHelper.gainMaxAP(owner, gain / 2);

                    cap.setEP(Math.max(0, cap.getEP() - gain));
                    cap.setSkippingEPDrop(true);
                }
            });

            // Get all current sub's learned skills
            List<ManasSkillInstance> skills = List.copyOf(SkillAPI.getSkillsFrom(dead).getLearnedSkills());
            // Each learned skill that canGainSkill accepts is taught to the owner with this
            // instance's remove time, and the message only shows when learning reports success.
            for (ManasSkillInstance targetInstance : skills) {
                if (canGainSkill(targetInstance, point)) {
                    boolean majSuccess = LegacySkillHelper.learnSkill(owner, targetInstance.getSkill(), instance.getRemoveTime());
                    if (majSuccess && owner instanceof Player player) {
                        player.displayClientMessage(Component.translatable("tensura.skill.copy_fallen", targetInstance.getSkill().getName(), dead.getDisplayName()).withStyle(ChatFormatting.AQUA), false);
                        player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
                    }
                }
            }
        }
    }

    private void displayBondPoints(ManasSkillInstance instance, LivingEntity entity) {
        // The target is the entity the holder is aiming at within 6 blocks, as the helper finds
        // it, and it must be allied to the holder.
        final LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 6,false);
        if (target != null && target.isAlliedTo(entity)) {
            if (entity instanceof Player player) {
                int bondPoints = getUnyieldingPoint(instance, target);

                // The true flag shows the message on the action bar, not in chat. A target with no
                // entry shows 0.
                player.displayClientMessage(Component.translatable("tensura.skill.mode.bond.check_point", target.getName(), bondPoints).setStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE)), true);
            }
        }
    }

    private int getUnyieldingPoint(ManasSkillInstance instance, LivingEntity target) {
        // getOrCreateTag gives the instance an empty tag if it has none, so a plain read can still
        // add a tag.
        final CompoundTag tag = instance.getOrCreateTag();

        if (!tag.contains("UnyieldingList"))
            return 0;

        // getInt returns 0 when the UUID has no entry.
        return tag.getCompound("UnyieldingList").getInt(target.getUUID().toString());
    }

    private void removeUnyielding(ManasSkillInstance instance, LivingEntity target) {
        final CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains("UnyieldingList"))
            return;

        // Removing a key that is not present leaves the table unchanged, but the instance is still
        // marked dirty.
        tag.getCompound("UnyieldingList").remove(target.getUUID().toString());
        instance.markDirty();
    }

    private boolean canGainSkill(ManasSkillInstance targetInstance, int point) {
        // This skill itself, temporary skills, skills with negative mastery and other ultimates
        // can never be copied.
        if (targetInstance.getSkill() == this) return false;
        if (targetInstance.isTemporarySkill() || targetInstance.getMastery() < 0) return false;
        Skill skill = (Skill) targetInstance.getSkill();
        if (skill.getType() == SkillType.ULTIMATE) return false;
        // Unique skills need at least 5 points, which is 600 or more bond points at the time of
        // death.
        if (skill.getType() == SkillType.UNIQUE) {
            if (point < 5) return false;
        }
        return true;
    }


}
