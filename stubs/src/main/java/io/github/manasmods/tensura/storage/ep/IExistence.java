// Stand-in for Tensura's IExistence: the existence data (EP, magicule, aura, souls, owners...) the mod reads per entity.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.MobSpawnType;
import org.jetbrains.annotations.Nullable;

public interface IExistence {
    void markDirty();
    double getEP();
    void setEP(double value);
    double getMagicule();
    void setMagicule(double value);
    double getAura();
    void setAura(double value);
    double getGainedEP();
    void setGainedEP(double value);
    double getSpiritualHealth();
    void setSpiritualHealth(double value);
    Alignment getAlignment();
    void setAlignment(Alignment value);
    Alignment getOriginalAlignment();
    void setOriginalAlignment(Alignment value);
    MobSpawnType getSpawnType();
    void setSpawnType(MobSpawnType value);
    boolean isSkippingEPDrop();
    void setSkippingEPDrop(boolean value);
    boolean hasHarvestGift();
    void setHarvestGift(boolean value);
    int getHarvestGiftTick();
    void setHarvestGiftTick(int value);
    int getHarvestTick();
    void setHarvestTick(int value);
    int getSleepModeTime();
    void setSleepModeTime(int value);
    // the rest have defaults so views over an existence may leave them out
    default int getSoulPoints() { return 0; }
    default void setSoulPoints(int value) {}
    default @Nullable UUID getPermanentOwner() { return null; }
    default void setPermanentOwner(@Nullable UUID id) {}
    default @Nullable UUID getTemporaryOwner() { return null; }
    default void setTemporaryOwner(@Nullable UUID id) {}
    default @Nullable String getName() { return null; }
    default void setName(@Nullable String name) {}
    default boolean isSpiritualForm() { return false; }
    default void setSpiritualForm(boolean value) {}
    default boolean isTrueDemonLord() { return false; }
    default void setTrueDemonLord(boolean value) {}
    default boolean isTrueHero() { return false; }
    default void setTrueHero(boolean value) {}
    default boolean isDemonLordSeed() { return false; }
    default void setDemonLordSeed(boolean value) {}
    default boolean isHeroEgg() { return false; }
    default void setHeroEgg(boolean value) {}
    default boolean isBlessed() { return false; }
    default void setBlessed(boolean value) {}
    default boolean isNameable() { return false; }
    default void setNameable(boolean value) {}
    default @Nullable UUID getSummoner() { return null; }
    default void setSummoner(@Nullable UUID summoner) {}
    default int getSummonedSecond() { return 0; }
    default void setSummonedSecond(int seconds) {}
    default @Nullable AbilitySlot getSummonedAbility() { return null; }
    default void setSummonedAbility(@Nullable ManasSkill skill, int mode) {}
    default int getHumanKill() { return 0; }
    default void setHumanKill(int value) {}
    default boolean isTargetNeutral(UUID uuid) { return getTargetNeutralList().contains(uuid); }
    default void addNeutralTarget(UUID uuid) {}
    default void removeNeutralTarget(UUID uuid) {}
    default void clearNeutralTargets() {}
    default Collection<UUID> getTargetNeutralList() { return List.of(); }
}
