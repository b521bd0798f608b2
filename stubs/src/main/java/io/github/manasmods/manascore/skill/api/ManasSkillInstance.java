// Stand-in for ManasCore's ManasSkillInstance: one learned skill's state (mastery, cooldowns per mode, toggle, timer, tag), saved as NBT.
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    protected final ManasSkill skill;
    private double mastery;
    private final List<Integer> coolDowns = new ArrayList<>();
    private boolean toggled;
    private int removeTime = -1;
    private CompoundTag tag;
    private boolean dirty;
    private ManasSkill parentSkill;
    private SkillStorage owningStorage;
    private final Map<ManasSkill, ManasSkillInstance> subInstances = new LinkedHashMap<>();

    public ManasSkillInstance(ManasSkill skill) { this.skill = skill; }

    public ManasSkill getSkill() { return skill; }
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }
    public boolean is(TagKey<ManasSkill> tag) { return SkillAPI.getRegistry().wrapAsHolder(skill).is(tag); }

    // --- sub-instances held inside this one (a parent skill's copies of other skills)
    public Map<ManasSkill, ManasSkillInstance> getSubInstances() { return subInstances; }
    public ManasSkill getParentSkill() { return parentSkill; }
    public void setParentSkill(ManasSkill parentSkill) { this.parentSkill = parentSkill; }
    public boolean isSubInstance() { return parentSkill != null; }

    /** The storage this instance was learned into; null while it is not learned. */
    public SkillStorage getOwningStorage() { return owningStorage; }
    public void setOwningStorage(SkillStorage storage) { this.owningStorage = storage; }

    public ManasSkillInstance copy() {
        ManasSkillInstance c = skill.createDefaultInstance();
        c.deserialize(toNBT());
        return c;
    }

    // --- NBT
    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        nbt.putString("skill", id == null ? "" : id.toString());
        serialize(nbt);
        return nbt;
    }

    public CompoundTag serialize(CompoundTag nbt) {
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("CoolDownList", coolDowns.stream().mapToInt(Integer::intValue).toArray());
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        coolDowns.clear();
        for (int cd : nbt.getIntArray("CoolDownList")) coolDowns.add(cd);
        toggled = nbt.getBoolean("Toggled");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
    }

    /** Rebuilds an instance from {@link #toNBT()}; the skill is looked up in the skill registry. */
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(nbt.getString("skill")));
        if (skill == null) throw new IllegalArgumentException("Unknown skill " + nbt.getString("skill"));
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    public CompoundTag getTag() { return tag; }
    public void setTag(CompoundTag tag) { this.tag = tag; markDirty(); }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    // --- mastery
    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; markDirty(); }
    public int getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isMastered(LivingEntity entity) { return skill.isMastered(this, entity); }
    public void addMasteryPoint(LivingEntity entity) { skill.addMasteryPoint(this, entity); markDirty(); }
    public void addMasteryPoint(LivingEntity entity, double amount) { skill.addMasteryPoint(this, entity, amount); markDirty(); }

    // --- cooldowns, one per mode
    public int getCoolDown(int mode) { return mode >= 0 && mode < coolDowns.size() ? coolDowns.get(mode) : 0; }
    public int getCoolDown() { return getCoolDown(0); }
    public void setCoolDown(int coolDown, int mode) {
        if (mode < 0) return;
        while (coolDowns.size() <= mode) coolDowns.add(0);
        coolDowns.set(mode, Math.max(0, coolDown));
        markDirty();
    }
    public void setCoolDown(int coolDown) { setCoolDown(coolDown, 0); }
    public void setCoolDowns(int coolDown) { for (int m = 0; m < Math.max(1, getModes()); m++) setCoolDown(coolDown, m); }
    public void decreaseCoolDown(int amount, int mode) { setCoolDown(getCoolDown(mode) - amount, mode); }
    public void decreaseCoolDown(int amount) { for (int m = 0; m < coolDowns.size(); m++) decreaseCoolDown(amount, m); }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }
    public boolean onCoolDown() { return onCoolDown(0); }
    public List<Integer> getCooldownList() { return coolDowns; }
    public void setCoolDownList(List<Integer> list) { coolDowns.clear(); coolDowns.addAll(list); markDirty(); }
    public boolean canIgnoreCoolDown(LivingEntity entity, int mode) { return skill.canIgnoreCoolDown(this, entity, mode); }
    public boolean shouldShowCoolDown(LivingEntity entity, int mode) { return skill.shouldShowCoolDown(this, entity, mode); }

    // --- toggle and temporary time
    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; markDirty(); }
    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; markDirty(); }
    public boolean isTemporarySkill() { return removeTime >= 0; }
    public boolean shouldRemove() { return removeTime == 0; }
    public void decreaseRemoveTime(int amount) { if (removeTime > 0) setRemoveTime(Math.max(0, removeTime - amount)); }

    // --- modes
    public int getModes() { return skill.getModes(this); }
    public Component getModeName(int mode) { return skill.getModeName(this, mode); }
    public String getModeId(int mode) { return skill.getModeId(this, mode); }

    // --- the skill's hooks, called through the instance
    public boolean canBeToggled(LivingEntity entity) { return skill.canBeToggled(this, entity); }
    public boolean canTick(LivingEntity entity) { return skill.canTick(this, entity); }
    public boolean canInteractSkill(LivingEntity entity) { return skill.canInteractSkill(this, entity); }
    public boolean canScroll(LivingEntity entity, int mode) { return skill.canScroll(this, entity, mode); }
    public int getMaxHeldTime(LivingEntity entity) { return skill.getMaxHeldTime(this, entity); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }
    public void onTick(LivingEntity entity) { skill.onTick(this, entity); }
    public void onPressed(LivingEntity entity, int keyNumber, int mode) { skill.onPressed(this, entity, keyNumber, mode); }
    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) { return skill.onHeld(this, entity, heldTicks, mode); }
    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) { skill.onRelease(this, entity, heldTicks, keyNumber, mode); }
    public void onScroll(LivingEntity entity, double delta, int mode) { skill.onScroll(this, entity, delta, mode); }
    public void onLearnSkill(LivingEntity entity) { skill.onLearnSkill(this, entity, SkillEvents.UNLOCK_SKILL.invoker()); }
    public void onForgetSkill(LivingEntity entity) { skill.onForgetSkill(this, entity); }
    public void onSkillMastered(LivingEntity entity) { skill.onSkillMastered(this, entity); }
    public void addHeldAttributeModifiers(LivingEntity entity, int mode) { skill.addHeldAttributeModifiers(this, entity, mode); }
    public void removeAttributeModifiers(LivingEntity entity, int mode) { skill.removeAttributeModifiers(this, entity, mode); }
    public double getAttributeModifierAmplifier(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ManasSkill.AttributeTemplate template, int mode) {
        return skill.getAttributeModifierAmplifier(this, entity, attribute, template, mode);
    }

    public boolean onDamageEntity(LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return skill.onDamageEntity(this, owner, target, source, amount); }
    public boolean onTouchEntity(LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return skill.onTouchEntity(this, owner, target, source, amount); }
    public boolean onBeingDamaged(LivingEntity owner, DamageSource source, float amount) { return skill.onBeingDamaged(this, owner, source, amount); }
    public boolean onTakenDamage(LivingEntity owner, DamageSource source, Changeable<Float> amount) { return skill.onTakenDamage(this, owner, source, amount); }
    public boolean onDeath(LivingEntity owner, DamageSource source) { return skill.onDeath(this, owner, source); }
    public boolean onEffectAdded(LivingEntity owner, Entity source, Changeable<MobEffectInstance> effect) { return skill.onEffectAdded(this, owner, source, effect); }
    public boolean onBeingTargeted(Changeable<LivingEntity> target, LivingEntity owner) { return skill.onBeingTargeted(this, target, owner); }

    public void onRespawn(net.minecraft.server.level.ServerPlayer owner, boolean conqueredEnd) { skill.onRespawn(this, owner, conqueredEnd); }
    public void onProjectileHit(LivingEntity owner, net.minecraft.world.phys.EntityHitResult hit, net.minecraft.world.entity.projectile.Projectile projectile,
                                Changeable<net.minecraft.world.entity.projectile.ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        skill.onProjectileHit(this, owner, hit, projectile, deflection, result);
    }

    // --- display
    public MutableComponent getDisplayName() { return skill.getName(); }
    public MutableComponent getChatDisplayName(boolean withDescription) { return skill.getChatDisplayName(withDescription); }

    @Override public String toString() { return "ManasSkillInstance[" + getSkillId() + "]"; }
}
