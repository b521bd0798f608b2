// Stand-in for Tensura's ExistenceStorage: one entity's existence data held in plain fields.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

public class ExistenceStorage implements IExistence {
    public record Key(String id) {}
    private static final Key KEY = new Key("tensura:existence");
    public static Key getKey() { return KEY; }
    public static boolean isInSleepMode(IExistence existence) { return existence.getSleepModeTime() > 0; }

    protected final LivingEntity entity;
    private double ep, magicule, aura, gainedEP, spiritualHealth;
    private Alignment alignment = Alignment.DEFAULT, originalAlignment = Alignment.DEFAULT;
    private MobSpawnType spawnType;
    private boolean skippingEPDrop, harvestGift, spiritualForm, trueDemonLord, trueHero, demonLordSeed, heroEgg, blessed, nameable;
    private int harvestGiftTick, harvestTick, sleepModeTime, soulPoints, summonedSecond, humanKill, dirtyCount;
    private UUID permanentOwner, temporaryOwner, summoner;
    private String name;
    private AbilitySlot summonedAbility;
    private final Set<UUID> neutral = new LinkedHashSet<>();

    protected ExistenceStorage(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
    public int getDirtyCount() { return dirtyCount; }
    @Override public void markDirty() { dirtyCount++; }
    @Override public double getEP() { return ep; }
    @Override public void setEP(double v) { ep = v; }
    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double v) { magicule = v; }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double v) { aura = v; }
    @Override public double getGainedEP() { return gainedEP; }
    @Override public void setGainedEP(double v) { gainedEP = v; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double v) { spiritualHealth = v; }
    @Override public Alignment getAlignment() { return alignment; }
    @Override public void setAlignment(Alignment v) { alignment = v; }
    @Override public Alignment getOriginalAlignment() { return originalAlignment; }
    @Override public void setOriginalAlignment(Alignment v) { originalAlignment = v; }
    @Override public MobSpawnType getSpawnType() { return spawnType; }
    @Override public void setSpawnType(MobSpawnType v) { spawnType = v; }
    @Override public boolean isSkippingEPDrop() { return skippingEPDrop; }
    @Override public void setSkippingEPDrop(boolean v) { skippingEPDrop = v; }
    @Override public boolean hasHarvestGift() { return harvestGift; }
    @Override public void setHarvestGift(boolean v) { harvestGift = v; }
    @Override public int getHarvestGiftTick() { return harvestGiftTick; }
    @Override public void setHarvestGiftTick(int v) { harvestGiftTick = v; }
    @Override public int getHarvestTick() { return harvestTick; }
    @Override public void setHarvestTick(int v) { harvestTick = v; }
    @Override public int getSleepModeTime() { return sleepModeTime; }
    @Override public void setSleepModeTime(int v) { sleepModeTime = v; }
    @Override public int getSoulPoints() { return soulPoints; }
    @Override public void setSoulPoints(int v) { soulPoints = v; }
    @Override public UUID getPermanentOwner() { return permanentOwner; }
    @Override public void setPermanentOwner(UUID v) { permanentOwner = v; }
    @Override public UUID getTemporaryOwner() { return temporaryOwner; }
    @Override public void setTemporaryOwner(UUID v) { temporaryOwner = v; }
    @Override public String getName() { return name; }
    @Override public void setName(String v) { name = v; }
    @Override public boolean isSpiritualForm() { return spiritualForm; }
    @Override public void setSpiritualForm(boolean v) { spiritualForm = v; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueDemonLord(boolean v) { trueDemonLord = v; }
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public void setTrueHero(boolean v) { trueHero = v; }
    @Override public boolean isDemonLordSeed() { return demonLordSeed; }
    @Override public void setDemonLordSeed(boolean v) { demonLordSeed = v; }
    @Override public boolean isHeroEgg() { return heroEgg; }
    @Override public void setHeroEgg(boolean v) { heroEgg = v; }
    @Override public boolean isBlessed() { return blessed; }
    @Override public void setBlessed(boolean v) { blessed = v; }
    @Override public boolean isNameable() { return nameable; }
    @Override public void setNameable(boolean v) { nameable = v; }
    @Override public UUID getSummoner() { return summoner; }
    @Override public void setSummoner(UUID v) { summoner = v; }
    @Override public int getSummonedSecond() { return summonedSecond; }
    @Override public void setSummonedSecond(int v) { summonedSecond = v; }
    @Override public AbilitySlot getSummonedAbility() { return summonedAbility; }
    @Override public void setSummonedAbility(ManasSkill skill, int mode) { summonedAbility = skill == null ? null : new AbilitySlot(skill, mode); }
    @Override public int getHumanKill() { return humanKill; }
    @Override public void setHumanKill(int v) { humanKill = v; }
    @Override public void addNeutralTarget(UUID uuid) { neutral.add(uuid); }
    @Override public void removeNeutralTarget(UUID uuid) { neutral.remove(uuid); }
    @Override public void clearNeutralTargets() { neutral.clear(); }
    @Override public Collection<UUID> getTargetNeutralList() { return neutral; }
}
