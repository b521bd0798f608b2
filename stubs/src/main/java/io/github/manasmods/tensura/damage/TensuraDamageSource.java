// Stand-in for Tensura's TensuraDamageSource: the extra data Tensura keeps on a damage source (ability, bypass levels, element...).
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public interface TensuraDamageSource {
    @Nullable ManasSkillInstance tensura$getAbilityInstance();
    void tensura$setAbilityInstance(@Nullable ManasSkillInstance instance);
    int tensura$getAbilityMode();
    void tensura$setAbilityMode(int mode);
    @Nullable AbilitySlot tensura$getSourceAbility();
    void tensura$setSourceAbility(@Nullable AbilitySlot slot);
    float tensura$getBarrierBypassLevel();
    void tensura$setBarrierBypassLevel(float level);
    float tensura$getResistanceBypassLevel();
    void tensura$setResistanceBypassLevel(float level);
    boolean tensura$isDodgeBypass();
    void tensura$setDodgeBypass();
    @Nullable Element tensura$getElement();
    void tensura$setElement(@Nullable Element element);
    @Nullable Magic.MagicType tensura$getMagicType();
    void tensura$setMagicType(@Nullable Magic.MagicType type);
    @Nullable Skill.SkillType tensura$getSkillType();
    void tensura$setSkillType(@Nullable Skill.SkillType type);
    double tensura$getMagiculeCost();
    void tensura$setMagiculeCost(double cost);
    double tensura$getAuraCost();
    void tensura$setAuraCost(double cost);
    boolean tensura$isNotActualDeath();
    void tensura$setNotActualDeath(boolean value);
    @Nullable String tensura$getCustomMessage();
    void tensura$setCustomMessage(@Nullable String message);
    boolean tensura$isSpiritual();
    void tensura$setSpiritual();
    boolean tensura$isSlotting();
    void tensura$setSlotting();
    boolean tensura$isPhysicalConverted();
    void tensura$setPhysicalConverted();

    /** A damage source carrying Tensura's data in plain fields. */
    class Source extends DamageSource implements TensuraDamageSource {
        private ManasSkillInstance abilityInstance;
        private AbilitySlot sourceAbility;
        private int abilityMode;
        private float barrierBypass, resistanceBypass;
        private boolean dodgeBypass, notActualDeath, spiritual, slotting, physicalConverted;
        private Element element;
        private Magic.MagicType magicType;
        private Skill.SkillType skillType;
        private double magiculeCost, auraCost;
        private String customMessage;

        public Source(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) { super(type, direct, causing); }

        @Override public ManasSkillInstance tensura$getAbilityInstance() { return abilityInstance; }
        @Override public void tensura$setAbilityInstance(ManasSkillInstance i) { abilityInstance = i; }
        @Override public int tensura$getAbilityMode() { return abilityMode; }
        @Override public void tensura$setAbilityMode(int m) { abilityMode = m; }
        @Override public AbilitySlot tensura$getSourceAbility() { return sourceAbility; }
        @Override public void tensura$setSourceAbility(AbilitySlot s) { sourceAbility = s; }
        @Override public float tensura$getBarrierBypassLevel() { return barrierBypass; }
        @Override public void tensura$setBarrierBypassLevel(float l) { barrierBypass = l; }
        @Override public float tensura$getResistanceBypassLevel() { return resistanceBypass; }
        @Override public void tensura$setResistanceBypassLevel(float l) { resistanceBypass = l; }
        @Override public boolean tensura$isDodgeBypass() { return dodgeBypass; }
        @Override public void tensura$setDodgeBypass() { dodgeBypass = true; }
        @Override public Element tensura$getElement() { return element; }
        @Override public void tensura$setElement(Element e) { element = e; }
        @Override public Magic.MagicType tensura$getMagicType() { return magicType; }
        @Override public void tensura$setMagicType(Magic.MagicType t) { magicType = t; }
        @Override public Skill.SkillType tensura$getSkillType() { return skillType; }
        @Override public void tensura$setSkillType(Skill.SkillType t) { skillType = t; }
        @Override public double tensura$getMagiculeCost() { return magiculeCost; }
        @Override public void tensura$setMagiculeCost(double c) { magiculeCost = c; }
        @Override public double tensura$getAuraCost() { return auraCost; }
        @Override public void tensura$setAuraCost(double c) { auraCost = c; }
        @Override public boolean tensura$isNotActualDeath() { return notActualDeath; }
        @Override public void tensura$setNotActualDeath(boolean v) { notActualDeath = v; }
        @Override public String tensura$getCustomMessage() { return customMessage; }
        @Override public void tensura$setCustomMessage(String m) { customMessage = m; }
        @Override public boolean tensura$isSpiritual() { return spiritual; }
        @Override public void tensura$setSpiritual() { spiritual = true; }
        @Override public boolean tensura$isSlotting() { return slotting; }
        @Override public void tensura$setSlotting() { slotting = true; }
        @Override public boolean tensura$isPhysicalConverted() { return physicalConverted; }
        @Override public void tensura$setPhysicalConverted() { physicalConverted = true; }
    }
}
