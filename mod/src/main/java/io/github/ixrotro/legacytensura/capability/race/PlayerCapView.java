package io.github.ixrotro.legacytensura.capability.race;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collection;
import java.util.UUID;

import lombok.Generated;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class PlayerCapView implements ITensuraPlayerCapability {
    private static final String SPIRITUAL_FORM_KEY = "trnightmare:spiritual_form";

    private final Player player;
    private final IExistence existence;

    public PlayerCapView(Player player, IExistence existence) {
        this.player = player;
        this.existence = existence;
    }

    @Override
    public double getBaseAura() { return EnergyHelper.getBaseMaxAura(player); }

    @Override
    public void setBaseAura(double value, Player player) { EnergyHelper.setMaxAura(player, value); }

    @Override
    public double getBaseMagicule() { return EnergyHelper.getBaseMaxMagicule(player); }

    @Override
    public void setBaseMagicule(double value, Player player) { EnergyHelper.setMaxMagicule(player, value); }

    @Override
    public boolean isSpiritualForm() {
        return this.player.getPersistentData().getBoolean(SPIRITUAL_FORM_KEY) || this.existence.isSpiritualForm();
    }

    @Override
    public void setSpiritualForm(boolean value) {
        this.player.getPersistentData().putBoolean(SPIRITUAL_FORM_KEY, value);
        this.existence.setSpiritualForm(value);
        this.existence.markDirty();
    }

    @Override
    public void addNeutralTarget(UUID uuid) { this.existence.addNeutralTarget(uuid); }

    @Override
    public void removeNeutralTarget(UUID uuid) { this.existence.removeNeutralTarget(uuid); }

    @Override
    public void clearNeutralTargets() { this.existence.clearNeutralTargets(); }

    @Override
    public boolean isTargetNeutral(UUID uuid) { return this.existence.isTargetNeutral(uuid); }

    @Override
    public Collection<UUID> getTargetNeutralList() { return this.existence.getTargetNeutralList(); }

    @Override
    public void applyBaseAttributeModifiers(Player player) {
        player.refreshDimensions();
    }

    @Override
    public void markDirty() { this.existence.markDirty(); }

    @Override
    @Nullable
    public UUID getSummoner() { return this.existence.getSummoner(); }

    @Override
    public void setSummoner(@Nullable UUID summoner) { this.existence.setSummoner(summoner); }

    @Override
    public AbilitySlot getSummonedAbility() { return this.existence.getSummonedAbility(); }

    @Override
    public void setSummonedAbility(ManasSkill skill, int slot) { this.existence.setSummonedAbility(skill, slot); }

    @Override
    public int getSummonedSecond() { return this.existence.getSummonedSecond(); }

    @Override
    public void setSummonedSecond(int seconds) { this.existence.setSummonedSecond(seconds); }

    @Override
    @Nullable
    public UUID getTemporaryOwner() { return this.existence.getTemporaryOwner(); }

    @Override
    public void setTemporaryOwner(@Nullable UUID id) { this.existence.setTemporaryOwner(id); }

    @Override
    @Nullable
    public UUID getPermanentOwner() { return this.existence.getPermanentOwner(); }

    @Override
    public void setPermanentOwner(@Nullable UUID id) { this.existence.setPermanentOwner(id); }

    @Override
    public boolean isNameable() { return this.existence.isNameable(); }

    @Override
    public void setNameable(boolean value) { this.existence.setNameable(value); }

    @Override
    public void setName(String name) { this.existence.setName(name); }

    @Override
    @Nullable
    public String getName() { return this.existence.getName(); }

    @Override
    public boolean isTrueHero() { return this.existence.isTrueHero(); }

    @Override
    public void setTrueHero(boolean value) { this.existence.setTrueHero(value); }

    @Override
    public boolean isTrueDemonLord() { return this.existence.isTrueDemonLord(); }

    @Override
    public void setTrueDemonLord(boolean value) { this.existence.setTrueDemonLord(value); }

    @Override
    public boolean isDemonLordSeed() { return this.existence.isDemonLordSeed(); }

    @Override
    public void setDemonLordSeed(boolean value) { this.existence.setDemonLordSeed(value); }

    @Override
    public boolean isBlessed() { return this.existence.isBlessed(); }

    @Override
    public void setBlessed(boolean value) { this.existence.setBlessed(value); }

    @Override
    public boolean isHeroEgg() { return this.existence.isHeroEgg(); }

    @Override
    public void setHeroEgg(boolean value) { this.existence.setHeroEgg(value); }

    @Override
    public int getHumanKill() { return this.existence.getHumanKill(); }

    @Override
    public void setHumanKill(int value) { this.existence.setHumanKill(value); }

    @Override
    public int getSoulPoints() { return this.existence.getSoulPoints(); }

    @Override
    public void setSoulPoints(int value) { this.existence.setSoulPoints(value); }

    @Override @Generated public double getSpiritualHealth() { return this.existence.getSpiritualHealth(); }
    @Override @Generated public void setSpiritualHealth(double value) { this.existence.setSpiritualHealth(value); }
    @Override @Generated public double getEP() { return this.existence.getEP(); }
    @Override @Generated public void setEP(double value) { this.existence.setEP(value); }
    @Override @Generated public double getGainedEP() { return this.existence.getGainedEP(); }
    @Override @Generated public void setGainedEP(double value) { this.existence.setGainedEP(value); }
    @Override @Generated public boolean isSkippingEPDrop() { return this.existence.isSkippingEPDrop(); }
    @Override @Generated public void setSkippingEPDrop(boolean value) { this.existence.setSkippingEPDrop(value); }
    @Override @Generated public int getSleepModeTime() { return this.existence.getSleepModeTime(); }
    @Override @Generated public void setSleepModeTime(int value) { this.existence.setSleepModeTime(value); }
    @Override @Generated public int getHarvestTick() { return this.existence.getHarvestTick(); }
    @Override @Generated public void setHarvestTick(int value) { this.existence.setHarvestTick(value); }
    @Override @Generated public int getHarvestGiftTick() { return this.existence.getHarvestGiftTick(); }
    @Override @Generated public void setHarvestGiftTick(int value) { this.existence.setHarvestGiftTick(value); }
    @Override @Generated public boolean hasHarvestGift() { return this.existence.hasHarvestGift(); }
    @Override @Generated public void setHarvestGift(boolean value) { this.existence.setHarvestGift(value); }
    @Override @Generated public double getAura() { return this.existence.getAura(); }
    @Override @Generated public void setAura(double value) { this.existence.setAura(value); }
    @Override @Generated public void setMagicule(double value) { this.existence.setMagicule(value); }
    @Override @Generated public double getMagicule() { return this.existence.getMagicule(); }
    @Override @Generated public Alignment getAlignment() { return this.existence.getAlignment(); }
    @Override @Generated public void setAlignment(Alignment alignment) { this.existence.setAlignment(alignment); }
    @Override @Generated public Alignment getOriginalAlignment() { return this.existence.getOriginalAlignment(); }
    @Override @Generated public void setOriginalAlignment(Alignment alignment) { this.existence.setOriginalAlignment(alignment); }
    @Override @Generated public MobSpawnType getSpawnType() { return this.existence.getSpawnType(); }
    @Override @Generated public void setSpawnType(MobSpawnType spawnType) { this.existence.setSpawnType(spawnType); }
}
