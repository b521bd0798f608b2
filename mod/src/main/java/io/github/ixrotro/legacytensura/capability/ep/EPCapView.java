/*
 * Presents one entity's IExistence through the ITensuraEPCapability interface. The view keeps only
 * the two references handed to its constructor, so views built over the same entity and existence
 * read and write the same data. Majin status is the one value this class computes itself: it reads
 * a flag from the entity's persistent data, then falls back to the existence's alignment and then
 * to a race check in TensuraEPCapability. Every other overridden method passes its arguments and
 * results straight through.
 */
package io.github.ixrotro.legacytensura.capability.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

import org.jetbrains.annotations.Nullable;

/**
 * Thin view over {@link IExistence}. Every mirrored field delegates to the facade, except
 * {@code isMajin}/{@code setMajin}: the facade has no majin flag, so it is kept in a sub-tag of the
 * entity's persistent data.
 */
public final class EPCapView implements ITensuraEPCapability {

    /** Key of the majin flag inside the compat sub-tag. */
    private static final String MAJIN_SUBTAG = "TrNightmareMajin";

    /**
     * Owner of the persistent data that holds the majin flag, and the argument for the race check
     * in isMajin.
     */
    private final LivingEntity entity;
    /**
     * Receiver of every forwarded call and the source of the alignment that isMajin checks.
     */
    private final IExistence existence;

    // Returns the compat sub-tag, storing it on the entity so it exists even when it was absent.
    private CompoundTag compatTag() {
        // getCompound returns the stored compound, or a new empty one when the key is missing or
        // holds another tag type.
        CompoundTag root = entity.getPersistentData();
        String key = "trnightmare:ep_compat";
        CompoundTag tag = root.getCompound(key);
        // Putting the tag back is what makes writes through the returned tag reach the entity;
        // without it, a putBoolean on a fresh empty tag would be lost. It also means even a read
        // such as isMajin leaves an empty sub-tag in the persistent data, and replaces any
        // non-compound value stored under the key.
        root.put(key, tag);
        return tag;
    }

    public EPCapView(LivingEntity entity, IExistence existence) {
        this.entity = entity;
        this.existence = existence;
    }

    @Override
    public boolean isMajin() {
        // Majin if the stored flag, the alignment or the race says so.
        if (compatTag().getBoolean(MAJIN_SUBTAG)) return true;
        var alignment = existence.getAlignment();
        // The checks short-circuit in this order, so setMajin(false) does not make this false
        // while the alignment is MAJIN or CHAOS or the race reports majin.
        if (alignment == Alignment.MAJIN || alignment == Alignment.CHAOS) return true;
        // Reached only when the stored flag is false and the alignment is neither MAJIN nor CHAOS.
        if (TensuraEPCapability.raceReportsMajin(entity)) return true;
        return false;
    }

    @Override
    public void setMajin(boolean value) {
        // Only the stored flag changes, and alignment and race are left alone. Right after
        // setMajin(true), isMajin returns true, but setMajin(false) may leave it true.
        compatTag().putBoolean(MAJIN_SUBTAG, value);
        // The flag lives in entity data, not in the existence, yet the existence is still marked
        // dirty after the write.
        existence.markDirty();
    }

    @Override
    public boolean isSpiritualForm() {
        return existence.isSpiritualForm();
    }

    @Override
    public void setSpiritualForm(boolean value) {
        // Forwarded setters like this one add no markDirty call of their own; in this class only
        // setMajin does.
        existence.setSpiritualForm(value);
    }

    @Override
    public void markDirty() {
        existence.markDirty();
    }

    @Override
    @Nullable
    public UUID getSummoner() {
        return existence.getSummoner();
    }

    @Override
    public void setSummoner(@Nullable UUID summoner) {
        // A null summoner is passed on as is; this class adds no null handling to any of the
        // nullable owner or name fields.
        existence.setSummoner(summoner);
    }

    @Override
    public AbilitySlot getSummonedAbility() {
        return existence.getSummonedAbility();
    }

    @Override
    public void setSummonedAbility(ManasSkill skill, int slot) {
        // Skill and slot go to the existence unchanged, with no range check on slot here.
        existence.setSummonedAbility(skill, slot);
    }

    @Override
    public int getSummonedSecond() {
        return existence.getSummonedSecond();
    }

    @Override
    public void setSummonedSecond(int seconds) {
        existence.setSummonedSecond(seconds);
    }

    @Override
    @Nullable
    public UUID getTemporaryOwner() {
        return existence.getTemporaryOwner();
    }

    @Override
    public void setTemporaryOwner(@Nullable UUID id) {
        existence.setTemporaryOwner(id);
    }

    @Override
    @Nullable
    public UUID getPermanentOwner() {
        return existence.getPermanentOwner();
    }

    @Override
    public void setPermanentOwner(@Nullable UUID id) {
        existence.setPermanentOwner(id);
    }

    @Override
    public boolean isNameable() {
        return existence.isNameable();
    }

    @Override
    public void setNameable(boolean value) {
        existence.setNameable(value);
    }

    @Override
    public void setName(String name) {
        existence.setName(name);
    }

    @Override
    @Nullable
    public String getName() {
        return existence.getName();
    }

    @Override
    public boolean isTrueHero() {
        return existence.isTrueHero();
    }

    @Override
    public void setTrueHero(boolean value) {
        existence.setTrueHero(value);
    }

    @Override
    public boolean isTrueDemonLord() {
        return existence.isTrueDemonLord();
    }

    @Override
    public void setTrueDemonLord(boolean value) {
        existence.setTrueDemonLord(value);
    }

    @Override
    public boolean isDemonLordSeed() {
        return existence.isDemonLordSeed();
    }

    @Override
    public void setDemonLordSeed(boolean value) {
        existence.setDemonLordSeed(value);
    }

    @Override
    public boolean isBlessed() {
        return existence.isBlessed();
    }

    @Override
    public void setBlessed(boolean value) {
        existence.setBlessed(value);
    }

    @Override
    public boolean isHeroEgg() {
        return existence.isHeroEgg();
    }

    @Override
    public void setHeroEgg(boolean value) {
        existence.setHeroEgg(value);
    }

    @Override
    public void addNeutralTarget(UUID uuid) {
        existence.addNeutralTarget(uuid);
    }

    @Override
    public void clearNeutralTargets() {
        existence.clearNeutralTargets();
    }

    @Override
    public void removeNeutralTarget(UUID uuid) {
        existence.removeNeutralTarget(uuid);
    }

    @Override
    public boolean isTargetNeutral(UUID uuid) {
        return existence.isTargetNeutral(uuid);
    }

    @Override
    public Collection<UUID> getTargetNeutralList() {
        // Returns the existence's collection itself, adding no copy or wrapper of its own.
        return existence.getTargetNeutralList();
    }

    @Override
    public int getHumanKill() {
        return existence.getHumanKill();
    }

    @Override
    public void setHumanKill(int value) {
        existence.setHumanKill(value);
    }

    @Override
    public int getSoulPoints() {
        return existence.getSoulPoints();
    }

    @Override
    public void setSoulPoints(int value) {
        existence.setSoulPoints(value);
    }

    @Override
    public double getSpiritualHealth() {
        return existence.getSpiritualHealth();
    }

    @Override
    public void setSpiritualHealth(double value) {
        existence.setSpiritualHealth(value);
    }

    @Override
    public double getEP() {
        return existence.getEP();
    }

    @Override
    public void setEP(double value) {
        existence.setEP(value);
    }

    @Override
    public double getGainedEP() {
        return existence.getGainedEP();
    }

    @Override
    public void setGainedEP(double value) {
        existence.setGainedEP(value);
    }

    @Override
    public boolean isSkippingEPDrop() {
        return existence.isSkippingEPDrop();
    }

    @Override
    public void setSkippingEPDrop(boolean value) {
        existence.setSkippingEPDrop(value);
    }

    @Override
    public int getSleepModeTime() {
        return existence.getSleepModeTime();
    }

    @Override
    public void setSleepModeTime(int value) {
        existence.setSleepModeTime(value);
    }

    @Override
    public int getHarvestTick() {
        return existence.getHarvestTick();
    }

    @Override
    public void setHarvestTick(int value) {
        existence.setHarvestTick(value);
    }

    @Override
    public int getHarvestGiftTick() {
        return existence.getHarvestGiftTick();
    }

    @Override
    public void setHarvestGiftTick(int value) {
        existence.setHarvestGiftTick(value);
    }

    @Override
    public boolean hasHarvestGift() {
        return existence.hasHarvestGift();
    }

    @Override
    public void setHarvestGift(boolean value) {
        existence.setHarvestGift(value);
    }

    @Override
    public double getAura() {
        return existence.getAura();
    }

    @Override
    public void setAura(double value) {
        existence.setAura(value);
    }

    @Override
    public void setMagicule(double value) {
        existence.setMagicule(value);
    }

    @Override
    public double getMagicule() {
        return existence.getMagicule();
    }

    @Override
    public Alignment getAlignment() {
        return existence.getAlignment();
    }

    @Override
    public void setAlignment(Alignment value) {
        // This is the value isMajin tests, so setting MAJIN or CHAOS here can make isMajin true
        // even when the stored flag is false.
        existence.setAlignment(value);
    }

    @Override
    public Alignment getOriginalAlignment() {
        return existence.getOriginalAlignment();
    }

    @Override
    public void setOriginalAlignment(Alignment value) {
        // Original alignment is a separate value and plays no part in isMajin.
        existence.setOriginalAlignment(value);
    }

    @Override
    public MobSpawnType getSpawnType() {
        return existence.getSpawnType();
    }

    @Override
    public void setSpawnType(MobSpawnType value) {
        // Stored through the existence like the rest; the spawn type is not read anywhere else in
        // this class.
        existence.setSpawnType(value);
    }
}
