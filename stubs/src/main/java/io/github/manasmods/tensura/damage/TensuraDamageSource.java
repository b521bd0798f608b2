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
    @Nullable Entity getEntity();
    @Nullable Entity getDirectEntity();
    @Nullable ManasSkillInstance tensura$getAbilityInstance();
    DamageSource tensura$setAbilityInstance(@Nullable ManasSkillInstance instance);
    int tensura$getAbilityMode();
    DamageSource tensura$setAbilityMode(int mode);
    @Nullable AbilitySlot tensura$getSourceAbility();
    DamageSource tensura$setSourceAbility(@Nullable AbilitySlot slot);
    float tensura$getBarrierBypassLevel();
    DamageSource tensura$setBarrierBypassLevel(float level);
    float tensura$getResistanceBypassLevel();
    DamageSource tensura$setResistanceBypassLevel(float level);
    boolean tensura$isDodgeBypass();
    DamageSource tensura$setDodgeBypass();
    @Nullable Element tensura$getElement();
    DamageSource tensura$setElement(@Nullable Element element);
    @Nullable Magic.MagicType tensura$getMagicType();
    DamageSource tensura$setMagicType(@Nullable Magic.MagicType type);
    @Nullable Skill.SkillType tensura$getSkillType();
    DamageSource tensura$setSkillType(@Nullable Skill.SkillType type);
    double tensura$getMagiculeCost();
    DamageSource tensura$setMagiculeCost(double cost);
    double tensura$getAuraCost();
    DamageSource tensura$setAuraCost(double cost);
    boolean tensura$isNotActualDeath();
    DamageSource tensura$setNotActualDeath(boolean value);
    @Nullable String tensura$getCustomMessage();
    DamageSource tensura$setCustomMessage(@Nullable String message);
    boolean tensura$isSpiritual();
    DamageSource tensura$setSpiritual();
    boolean tensura$isSlotting();
    DamageSource tensura$setSlotting();
    boolean tensura$isPhysicalConverted();
    DamageSource tensura$setPhysicalConverted();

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
        @Override public DamageSource tensura$setAbilityInstance(ManasSkillInstance i) { abilityInstance = i; return this; }
        @Override public int tensura$getAbilityMode() { return abilityMode; }
        @Override public DamageSource tensura$setAbilityMode(int m) { abilityMode = m; return this; }
        @Override public AbilitySlot tensura$getSourceAbility() { return sourceAbility; }
        @Override public DamageSource tensura$setSourceAbility(AbilitySlot s) { sourceAbility = s; return this; }
        @Override public float tensura$getBarrierBypassLevel() { return barrierBypass; }
        @Override public DamageSource tensura$setBarrierBypassLevel(float l) { barrierBypass = l; return this; }
        @Override public float tensura$getResistanceBypassLevel() { return resistanceBypass; }
        @Override public DamageSource tensura$setResistanceBypassLevel(float l) { resistanceBypass = l; return this; }
        @Override public boolean tensura$isDodgeBypass() { return dodgeBypass; }
        @Override public DamageSource tensura$setDodgeBypass() { dodgeBypass = true; return this; }
        @Override public Element tensura$getElement() { return element; }
        @Override public DamageSource tensura$setElement(Element e) { element = e; return this; }
        @Override public Magic.MagicType tensura$getMagicType() { return magicType; }
        @Override public DamageSource tensura$setMagicType(Magic.MagicType t) { magicType = t; return this; }
        @Override public Skill.SkillType tensura$getSkillType() { return skillType; }
        @Override public DamageSource tensura$setSkillType(Skill.SkillType t) { skillType = t; return this; }
        @Override public double tensura$getMagiculeCost() { return magiculeCost; }
        @Override public DamageSource tensura$setMagiculeCost(double c) { magiculeCost = c; return this; }
        @Override public double tensura$getAuraCost() { return auraCost; }
        @Override public DamageSource tensura$setAuraCost(double c) { auraCost = c; return this; }
        @Override public boolean tensura$isNotActualDeath() { return notActualDeath; }
        @Override public DamageSource tensura$setNotActualDeath(boolean v) { notActualDeath = v; return this; }
        @Override public String tensura$getCustomMessage() { return customMessage; }
        @Override public DamageSource tensura$setCustomMessage(String m) { customMessage = m; return this; }
        @Override public boolean tensura$isSpiritual() { return spiritual; }
        @Override public DamageSource tensura$setSpiritual() { spiritual = true; return this; }
        @Override public boolean tensura$isSlotting() { return slotting; }
        @Override public DamageSource tensura$setSlotting() { slotting = true; return this; }
        @Override public boolean tensura$isPhysicalConverted() { return physicalConverted; }
        @Override public DamageSource tensura$setPhysicalConverted() { physicalConverted = true; return this; }
    }
}
