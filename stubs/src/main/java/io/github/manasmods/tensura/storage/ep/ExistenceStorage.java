// Stand-in for Tensura's ExistenceStorage: one entity's existence data held in plain fields.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.manascore.storage.api.StorageKey;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

public class ExistenceStorage extends Storage implements IExistence {
    private static final StorageKey<ExistenceStorage> KEY = new StorageKey<>(ResourceLocation.fromNamespaceAndPath("tensura", "existence"), ExistenceStorage.class);
    public static StorageKey<ExistenceStorage> getKey() { return KEY; }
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

    protected ExistenceStorage(LivingEntity entity) {
        super(entity instanceof StorageHolder holder ? holder : null);
        this.entity = entity;
        // Whether the entity may still take a name. A player may (PureHeart makes an un-named player nameable again and
        // leaves other targets not); another entity only once a job sets it (merged spirits, unowned angels, minions).
        this.nameable = entity instanceof net.minecraft.world.entity.player.Player;
    }

    @Override public void save(CompoundTag tag) {
        tag.putDouble("EP", ep); tag.putDouble("Magicule", magicule); tag.putDouble("Aura", aura); tag.putDouble("GainedEP", gainedEP);
        tag.putDouble("SpiritualHealth", spiritualHealth); tag.putString("Alignment", alignment.name()); tag.putString("OriginalAlignment", originalAlignment.name());
        tag.putInt("SoulPoints", soulPoints); tag.putInt("HumanKill", humanKill); tag.putInt("SummonedSecond", summonedSecond);
        tag.putBoolean("SpiritualForm", spiritualForm); tag.putBoolean("TrueDemonLord", trueDemonLord); tag.putBoolean("TrueHero", trueHero);
        tag.putBoolean("DemonLordSeed", demonLordSeed); tag.putBoolean("HeroEgg", heroEgg); tag.putBoolean("Blessed", blessed); tag.putBoolean("Nameable", nameable);
        if (permanentOwner != null) tag.putUUID("PermanentOwner", permanentOwner);
        if (temporaryOwner != null) tag.putUUID("TemporaryOwner", temporaryOwner);
        if (summoner != null) tag.putUUID("Summoner", summoner);
        if (name != null) tag.putString("Name", name);
    }

    @Override public void load(CompoundTag tag) {
        ep = tag.getDouble("EP"); magicule = tag.getDouble("Magicule"); aura = tag.getDouble("Aura"); gainedEP = tag.getDouble("GainedEP");
        spiritualHealth = tag.getDouble("SpiritualHealth");
        if (tag.contains("Alignment")) alignment = Alignment.valueOf(tag.getString("Alignment"));
        if (tag.contains("OriginalAlignment")) originalAlignment = Alignment.valueOf(tag.getString("OriginalAlignment"));
        soulPoints = tag.getInt("SoulPoints"); humanKill = tag.getInt("HumanKill"); summonedSecond = tag.getInt("SummonedSecond");
        spiritualForm = tag.getBoolean("SpiritualForm"); trueDemonLord = tag.getBoolean("TrueDemonLord"); trueHero = tag.getBoolean("TrueHero");
        demonLordSeed = tag.getBoolean("DemonLordSeed"); heroEgg = tag.getBoolean("HeroEgg"); blessed = tag.getBoolean("Blessed"); nameable = tag.getBoolean("Nameable");
        permanentOwner = tag.hasUUID("PermanentOwner") ? tag.getUUID("PermanentOwner") : null;
        temporaryOwner = tag.hasUUID("TemporaryOwner") ? tag.getUUID("TemporaryOwner") : null;
        summoner = tag.hasUUID("Summoner") ? tag.getUUID("Summoner") : null;
        name = tag.contains("Name") ? tag.getString("Name") : null;
    }

    public LivingEntity getEntity() { return entity; }
    public int getDirtyCount() { return dirtyCount; }
    @Override public void markDirty() { dirtyCount++; super.markDirty(); }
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
