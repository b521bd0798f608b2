package io.github.ixrotro.legacytensura.capability.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.UUID;

import lombok.Generated;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link ITensuraEPCapability} impl returned by {@link TensuraEPCapability#getFrom}: a thin pass-through over the owner's {@code IExistence} for the base surface, plus the Majin flag (persisted in a namespaced slot of the owner's persistent data). {@link ITensuraEPCapability#isMajin()} also consults the race when it reports it, so a race-held Majin is detected without anything calling {@code setMajin}.
 */
public final class EPCapView implements ITensuraEPCapability {

    private static final String MAJIN_SUBTAG = "TrNightmareMajin";

    private final LivingEntity entity;
    private final IExistence existence;

    public EPCapView(LivingEntity entity, IExistence existence) {
        this.entity = entity;
        this.existence = existence;
    }

    private CompoundTag compatTag() {
        CompoundTag root = this.entity.getPersistentData();
        String key = "trnightmare:ep_compat";
        CompoundTag tag = root.getCompound(key);
        root.put(key, tag);
        return tag;
    }

    // --- The Majin surface ---

    @Override
    public boolean isMajin() {
        //Either our own stored flag or a race that reports it.
        return compatTag().getBoolean(MAJIN_SUBTAG) || TensuraEPCapability.raceReportsMajin(this.entity);
    }

    @Override
    public void setMajin(boolean value) {
        compatTag().putBoolean(MAJIN_SUBTAG, value);
        this.existence.markDirty();
    }

    // --- Pass-throughs to the owner's IExistence (base surface) ---

    @Override public boolean isSpiritualForm() { return this.existence.isSpiritualForm(); }
    @Override public void setSpiritualForm(boolean value) { this.existence.setSpiritualForm(value); }
    @Override public void markDirty() { this.existence.markDirty(); }

    @Override @Nullable public UUID getSummoner() { return this.existence.getSummoner(); }
    @Override public void setSummoner(@Nullable UUID summoner) { this.existence.setSummoner(summoner); }
    @Override public AbilitySlot getSummonedAbility() { return this.existence.getSummonedAbility(); }
    @Override public void setSummonedAbility(ManasSkill skill, int slot) { this.existence.setSummonedAbility(skill, slot); }
    @Override public int getSummonedSecond() { return this.existence.getSummonedSecond(); }
    @Override public void setSummonedSecond(int seconds) { this.existence.setSummonedSecond(seconds); }

    @Override @Nullable public UUID getTemporaryOwner() { return this.existence.getTemporaryOwner(); }
    @Override public void setTemporaryOwner(@Nullable UUID id) { this.existence.setTemporaryOwner(id); }
    @Override @Nullable public UUID getPermanentOwner() { return this.existence.getPermanentOwner(); }
    @Override public void setPermanentOwner(@Nullable UUID id) { this.existence.setPermanentOwner(id); }

    @Override public boolean isNameable() { return this.existence.isNameable(); }
    @Override public void setNameable(boolean value) { this.existence.setNameable(value); }

    @Override public boolean isTrueHero() { return this.existence.isTrueHero(); }
    @Override public void setTrueHero(boolean value) { this.existence.setTrueHero(value); }
    @Override public boolean isTrueDemonLord() { return this.existence.isTrueDemonLord(); }
    @Override public void setTrueDemonLord(boolean value) { this.existence.setTrueDemonLord(value); }

    @Override public boolean isDemonLordSeed() { return this.existence.isDemonLordSeed(); }
    @Override public void setDemonLordSeed(boolean value) { this.existence.setDemonLordSeed(value); }

    @Override public boolean isBlessed() { return this.existence.isBlessed(); }
    @Override public void setBlessed(boolean value) { this.existence.setBlessed(value); }
    @Override public boolean isHeroEgg() { return this.existence.isHeroEgg(); }
    @Override public void setHeroEgg(boolean value) { this.existence.setHeroEgg(value); }

    @Override public void addNeutralTarget(UUID uuid) { this.existence.addNeutralTarget(uuid); }
    @Override public void clearNeutralTargets() { this.existence.clearNeutralTargets(); }
    @Override public void removeNeutralTarget(UUID uuid) { this.existence.removeNeutralTarget(uuid); }
    @Override public boolean isTargetNeutral(UUID uuid) { return this.existence.isTargetNeutral(uuid); }
    @Override public List<UUID> getTargetNeutralList() { return this.existence.getTargetNeutralList(); }

    @Override public int getHumanKill() { return this.existence.getHumanKill(); }
    @Override public void setHumanKill(int value) { this.existence.setHumanKill(value); }

    @Override public int getSoulPoints() { return this.existence.getSoulPoints(); }
    @Override public void setSoulPoints(int value) { this.existence.setSoulPoints(value); }

    @Generated @Override public double getSpiritualHealth() { return this.existence.getSpiritualHealth(); }
    @Generated @Override public void setSpiritualHealth(double value) { this.existence.setSpiritualHealth(value); }
    @Generated @Override public double getEP() { return this.existence.getEP(); }
    @Generated @Override public void setEP(double ep) { this.existence.setEP(ep); }
    @Generated @Override public double getGainedEP() { return this.existence.getGainedEP(); }
    @Generated @Override public void setGainedEP(double value) { this.existence.setGainedEP(value); }
    @Generated @Override public boolean isSkippingEPDrop() { return this.existence.isSkippingEPDrop(); }
    @Generated @Override public void setSkippingEPDrop(boolean skip) { this.existence.setSkippingEPDrop(skip); }
    @Generated @Override public int getSleepModeTime() { return this.existence.getSleepModeTime(); }
    @Generated @Override public void setSleepModeTime(int time) { this.existence.setSleepModeTime(time); }
    @Generated @Override public int getHarvestTick() { return this.existence.getHarvestTick(); }
    @Generated @Override public void setHarvestTick(int tick) { this.existence.setHarvestTick(tick); }
    @Generated @Override public int getHarvestGiftTick() { return this.existence.getHarvestGiftTick(); }
    @Generated @Override public void setHarvestGiftTick(int tick) { this.existence.setHarvestGiftTick(tick); }
    @Generated @Override public boolean hasHarvestGift() { return this.existence.hasHarvestGift(); }
    @Generated @Override public void setHarvestGift(boolean value) { this.existence.setHarvestGift(value); }
    @Generated @Override public double getAura() { return this.existence.getAura(); }
    @Generated @Override public void setAura(double value) { this.existence.setAura(value); }
    @Generated @Override public void setMagicule(double value) { this.existence.setMagicule(value); }
    @Generated @Override public double getMagicule() { return this.existence.getMagicule(); }
    @Generated @Override public Alignment getAlignment() { return this.existence.getAlignment(); }
    @Generated @Override public void setAlignment(Alignment alignment) { this.existence.setAlignment(alignment); }
    @Generated @Override public Alignment getOriginalAlignment() { return this.existence.getOriginalAlignment(); }
    @Generated @Override public void setOriginalAlignment(Alignment alignment) { this.existence.setOriginalAlignment(alignment); }
    @Generated @Override public MobSpawnType getSpawnType() { return this.existence.getSpawnType(); }
    @Generated @Override public void setSpawnType(MobSpawnType spawnType) { this.existence.setSpawnType(spawnType); }
    @Generated @Override public String getName() { return this.existence.getName(); }
    @Generated @Override public void setName(String name) { this.existence.setName(name); }
}
