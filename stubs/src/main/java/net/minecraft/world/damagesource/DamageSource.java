// Stand-in for Minecraft's DamageSource: a damage type holder with its direct and causing entities.
package net.minecraft.world.damagesource;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// Tensura's mixin gives every damage source its ability data (TensuraDamageSource); the stand-in carries it in plain fields.
public class DamageSource implements TensuraDamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;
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

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 pos) {
        this.type = type; this.directEntity = direct; this.causingEntity = causing; this.damageSourcePosition = pos;
    }
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public boolean isDirect() { return causingEntity == directEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }
    public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }
    public Vec3 sourcePositionRaw() { return damageSourcePosition; }
    public String getMsgId() { return type.value().msgId(); }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }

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
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
