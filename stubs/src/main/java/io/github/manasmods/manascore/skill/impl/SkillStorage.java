// Stand-in for ManasCore's SkillStorage: one entity's learned skills and held presses; learning, forgetting, activation and ticking.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.ManasCoreSkill;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class SkillStorage implements Skills {
    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final List<TickingSkill> heldSkills = new ArrayList<>();
    private boolean dirty;
    private int ticks;

    public SkillStorage(LivingEntity owner) { this.owner = owner; }

    public LivingEntity getOwner() { return owner; }

    @Override public Collection<ManasSkillInstance> getLearnedSkills() { return skills.values(); }
    @Override public Optional<ManasSkillInstance> getSkill(ManasSkill skill) { return skill == null ? Optional.empty() : getSkill(skill.getRegistryName()); }
    @Override public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) { return Optional.ofNullable(skillId == null ? null : skills.get(skillId)); }
    @Override public List<TickingSkill> getHeldSkills() { return heldSkills; }

    @Override public boolean learnSkill(ManasSkill skill) { return learnSkill(skill.createDefaultInstance()); }

    @Override public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, Component.translatable("manascore.skill.learned", instance.getDisplayName()));
    }

    /** Learns the instance unless it is known already or an UNLOCK_SKILL listener cancels; the message goes to a player owner. */
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent unlockMessage) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        Changeable<MutableComponent> message = Changeable.of(unlockMessage);
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, message).isFalse()) return false;
        skills.put(id, instance);
        instance.setOwningStorage(this);
        instance.markDirty();
        instance.onLearnSkill(owner);
        if (message.isPresent() && owner instanceof Player player) player.sendSystemMessage(message.get());
        markDirty();
        return true;
    }

    @Override public void forgetSkill(ManasSkill skill) { if (skill != null) forgetSkill(skill.getRegistryName()); }
    @Override public void forgetSkill(ManasSkillInstance instance) { forgetSkill(instance.getSkillId()); }

    /** Forgets the skill unless a REMOVE_SKILL listener cancels; a toggled skill is switched off first. */
    @Override public void forgetSkill(ResourceLocation skillId) { forgetSkill(skillId, null); }

    /** As above, with the message sent to a player owner unless a listener changes it. */
    @Override public void forgetSkill(ResourceLocation skillId, MutableComponent forgetMessage) {
        ManasSkillInstance instance = skillId == null ? null : skills.get(skillId);
        if (instance == null) return;
        Changeable<MutableComponent> message = Changeable.of(forgetMessage);
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(instance, owner, message).isFalse()) return;
        if (instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        }
        heldSkills.removeIf(t -> t.getSkill() == instance.getSkill());
        skills.remove(skillId);
        instance.setOwningStorage(null);
        instance.onForgetSkill(owner);
        if (message.isPresent() && owner instanceof Player player) player.sendSystemMessage(message.get());
        markDirty();
    }

    @Override public void updateSkill(ManasSkillInstance instance, boolean sync) {
        ResourceLocation id = instance.getSkillId();
        if (id == null) return;
        skills.put(id, instance);
        instance.setOwningStorage(this);
        instance.markDirty();
        if (sync) markDirty();
    }

    @Override public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    @Override public void checkAndMarkDirty(ManasSkillInstance instance) { if (instance.isDirty()) markDirty(); }

    /** Sends the storage to the client's copy of its player, then clears the dirty flags. */
    public void sync() {
        // Unlike ManasCore, which syncs a skill storage to clients over the network, this stub
        // does so only when the owner is the server player of the in-process client, by loading a
        // full save of this storage into that client player's storage; for any other owner nothing
        // is sent, yet the dirty flags below are still cleared.
        if (owner instanceof ServerPlayer player && NetworkRegistry.isClientOf(player)) {
            ((SkillStorage) SkillAPI.getSkillsFrom(NetworkRegistry.clientPlayer)).load(save(new CompoundTag()));
        }
        dirty = false;
        skills.values().forEach(ManasSkillInstance::resetDirty);
    }

    // --- activation

    /** A key press: ACTIVATE_SKILL may cancel or swap the instance; then cooldown and canInteractSkill are checked and onPressed runs. */
    public boolean handleSkillActivation(ManasSkillInstance instance, int keyNumber, int mode) {
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(changeable, owner, keyNumber, mode).isFalse()) return false;
        ManasSkillInstance target = changeable.get();
        if (target == null || !target.canInteractSkill(owner)) return false;
        if (target.onCoolDown(mode) && !target.canIgnoreCoolDown(owner, mode)) return false;
        target.onPressed(owner, keyNumber, mode);
        checkAndMarkDirty(target);
        return true;
    }

    /** A press that starts a hold: the activation, then a held entry ticking onHeld each tick. */
    public boolean startHoldSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        if (!handleSkillActivation(instance, keyNumber, mode)) return false;
        heldSkills.removeIf(t -> t.matches(instance.getSkill(), mode));
        heldSkills.add(new TickingSkill(instance.getSkill(), keyNumber, mode));
        instance.addHeldAttributeModifiers(owner, mode);
        return true;
    }

    /** A key release: ends the hold, fires RELEASE_SKILL and calls onRelease with the ticks held. */
    public boolean handleSkillRelease(ManasSkillInstance instance, int keyNumber, int mode, boolean ignoreCooldown) {
        int held = 0;
        for (TickingSkill t : new ArrayList<>(heldSkills)) {
            if (t.matches(instance.getSkill(), mode)) {
                held = Math.max(held, t.getDuration());
                heldSkills.remove(t);
            }
        }
        instance.removeAttributeModifiers(owner, mode);
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        Changeable<Integer> heldTicks = Changeable.of(held);
        if (SkillEvents.RELEASE_SKILL.invoker().releaseSkill(changeable, owner, keyNumber, mode, heldTicks).isFalse()) return false;
        ManasSkillInstance target = changeable.get();
        if (target == null || !target.canInteractSkill(owner)) return false;
        if (!ignoreCooldown && target.onCoolDown(mode) && !target.canIgnoreCoolDown(owner, mode)) return false;
        target.onRelease(owner, heldTicks.get() == null ? 0 : heldTicks.get(), keyNumber, mode);
        checkAndMarkDirty(target);
        return true;
    }

    /** A toggle key: TOGGLE_SKILL may cancel; the flag flips and onToggleOn/Off runs. */
    public boolean handleSkillToggle(ManasSkillInstance instance) {
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(changeable, owner).isFalse()) return false;
        ManasSkillInstance target = changeable.get();
        if (target == null || !target.canInteractSkill(owner) || !target.canBeToggled(owner)) return false;
        target.setToggled(!target.isToggled());
        if (target.isToggled()) target.onToggleOn(owner); else target.onToggleOff(owner);
        checkAndMarkDirty(target);
        return true;
    }

    /** A scroll: SKILL_SCROLL may cancel or change mode and delta; then onScroll runs. */
    public boolean handleSkillScroll(ManasSkillInstance instance, int mode, double delta) {
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        Changeable<Integer> modeChange = Changeable.of(mode);
        Changeable<Double> deltaChange = Changeable.of(delta);
        if (SkillEvents.SKILL_SCROLL.invoker().scroll(changeable, owner, modeChange, deltaChange).isFalse()) return false;
        ManasSkillInstance target = changeable.get();
        if (target == null || modeChange.isEmpty() || deltaChange.isEmpty() || !target.canInteractSkill(owner) || !target.canScroll(owner, modeChange.get())) return false;
        target.onScroll(owner, deltaChange.get(), modeChange.get());
        checkAndMarkDirty(target);
        return true;
    }

    // --- ticking (once per owner tick): onTick each tick while canTick

    public void tick() {
        boolean second = ++ticks % 20 == 0;
        for (ManasSkillInstance instance : new ArrayList<>(skills.values())) {
            if (skills.get(instance.getSkillId()) != instance) continue;
            try {
                if (second && tickSecond(instance)) continue;
                if (instance.canTick(owner) && !SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse()) {
                    instance.onTick(owner);
                    SkillEvents.SKILL_POST_TICK.invoker().tick(instance, owner);
                }
                checkAndMarkDirty(instance);
            } catch (RuntimeException e) {
                ManasCoreSkill.LOG.error("Skill {} failed to tick", instance.getSkillId(), e);
            }
        }
        for (TickingSkill held : new ArrayList<>(heldSkills)) {
            if (!heldSkills.contains(held)) continue;
            if (!held.tick(this, owner)) {
                heldSkills.remove(held);
                getSkill(held.getSkill()).ifPresent(i -> i.removeAttributeModifiers(owner, held.getMode()));
            }
        }
        if (dirty) sync();
    }

    /** Once a second: cooldowns and the temporary-skill timer count down; true when the skill ran out and was forgotten. */
    private boolean tickSecond(ManasSkillInstance instance) {
        List<Integer> cds = instance.getCooldownList();
        for (int mode = 0; mode < cds.size(); mode++) {
            int cd = cds.get(mode);
            if (cd <= 0) continue;
            Changeable<Integer> next = Changeable.of(cd - 1);
            if (SkillEvents.SKILL_UPDATE_COOLDOWN.invoker().cooldown(instance, owner, mode, cd, next).isFalse() || next.isEmpty()) continue;
            instance.setCoolDown(next.get(), mode);
        }
        if (instance.isTemporarySkill()) {
            instance.decreaseRemoveTime(1);
            if (instance.getRemoveTime() == 0) {
                forgetSkill(instance);
                return true;
            }
        }
        return false;
    }

    // --- NBT

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        skills.values().forEach(i -> list.add(i.toNBT()));
        tag.put("skills", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        skills.clear();
        heldSkills.clear();
        ListTag list = tag.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
                skills.put(instance.getSkillId(), instance);
                instance.setOwningStorage(this);
            } catch (RuntimeException e) {
                ManasCoreSkill.LOG.warn("Skipped a saved skill: {}", e.getMessage());
            }
        }
    }
}
