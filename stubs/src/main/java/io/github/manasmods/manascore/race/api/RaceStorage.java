// Stand-in for ManasCore's per-entity race storage: holds the entity's race; setting one fires RaceEvents.SET_RACE, swaps the
// race's attribute modifiers, heals to the new max health and learns the race's intrinsic skills.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public class RaceStorage {
    private final LivingEntity owner;
    private ManasRaceInstance race;
    private boolean dirty;

    public RaceStorage(LivingEntity owner) { this.owner = owner; }

    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    public boolean setRace(ManasRace race, boolean evolution) { return setRace(race.createDefaultInstance(), evolution, null); }
    public boolean setRace(ManasRaceInstance instance, boolean evolution) { return setRace(instance, evolution, null); }

    /**
     * Sets the race unless a SET_RACE listener cancels: the old race's modifiers go and it is told it is removed; the new
     * race's modifiers come, it is told it is set, health fills to the new maximum and its intrinsic skills are learned.
     */
    public boolean setRace(ManasRaceInstance instance, boolean evolution, MutableComponent message) {
        Changeable<Boolean> teleport = Changeable.of(!evolution);
        Changeable<MutableComponent> msg = Changeable.of(message);
        if (RaceEvents.SET_RACE.invoker().set(race, owner, instance, evolution, teleport, msg).isFalse()) return false;
        if (race != null) {
            race.getRace().getAttributeModifiers().forEach((attribute, modifier) -> {
                AttributeInstance attr = owner.getAttribute(attribute);
                if (attr != null) attr.removeModifier(modifier.id());
            });
            race.getRace().onRaceRemoved(race, owner);
        }
        race = instance;
        if (instance != null) {
            instance.getRace().getAttributeModifiers().forEach((attribute, modifier) -> {
                AttributeInstance attr = owner.getAttribute(attribute);
                if (attr != null) attr.addOrReplacePermanentModifier(modifier);
            });
            instance.getRace().onRaceSet(instance, owner);
            owner.setHealth(owner.getMaxHealth());
            SkillStorage skills = SkillAPI.getSkillsFrom(owner);
            for (ManasSkill skill : instance.getIntrinsicSkills(owner)) skills.learnSkill(skill);
        }
        if (msg.isPresent() && owner instanceof Player player) player.sendSystemMessage(msg.get());
        markDirty();
        return true;
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }

    public CompoundTag save(CompoundTag tag) {
        if (race != null) tag.put("race", race.toNBT());
        return tag;
    }

    public void load(CompoundTag tag) { race = tag.contains("race") ? ManasRaceInstance.fromNBT(tag.getCompound("race")) : null; }
}
