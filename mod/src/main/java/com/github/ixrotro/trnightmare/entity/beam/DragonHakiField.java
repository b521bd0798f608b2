/*
 * A `HakiField` that is kept alive by repeated `pulse` calls and stays centred on its owner. The
 * skill instance's tag remembers the field's UUID, so a later pulse can find the field and extend
 * its life instead of spawning a new one. A synced integer carries the dragon factor element.
 * `hitTarget` and `applyEffect` are empty, so this subclass adds no hit or effect logic of its
 * own.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class DragonHakiField extends HakiField {
    /**
     * The radius the field's model is built at. `pulse` scales effects by radius / 5.6, so a
     * radius of 11.2 gives a multiplier of 2.
     */
    public static final float MODEL_RADIUS = 5.6F;

    /**
     * Extra ticks added to each pulse interval. With an interval of 20, a field lives 32 ticks,
     * which covers the gap until the next pulse.
     */
    private static final int SUSTAIN_PADDING = 12;
    private static final String TAG_FIELD_ID = "DragonHakiFieldId";
    private static final EntityDataAccessor<Integer> ELEMENT =
            SynchedEntityData.defineId(DragonHakiField.class, EntityDataSerializers.INT);
    /**
     * Cached enum values that `getFactor` indexes into.
     */
    private static final DragonRaceBase.DragonFactorElement[] ELEMENTS = DragonRaceBase.DragonFactorElement.values();

    public DragonHakiField(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Returns true only when a new field is spawned. It returns false on the client and when an
     * existing field is extended.
     */
    public static boolean pulse(LivingEntity owner, ManasSkillInstance instance, TensuraSkill skill,
                                DragonRaceBase.DragonFactorElement element, float radius, int pulseInterval) {
        if (!(owner.level() instanceof ServerLevel level)) return false;
        int life = Math.max(1, pulseInterval) + SUSTAIN_PADDING;
        CompoundTag tag = instance.getOrCreateTag();
        // A stored field is reused only if it still exists, is alive, has the same owner and
        // element, and has more than 10 ticks left. Otherwise a new field is spawned and the tag
        // is overwritten, which leaves the old field to expire on its own.
        if (tag.hasUUID(TAG_FIELD_ID)
                && level.getEntity(tag.getUUID(TAG_FIELD_ID)) instanceof DragonHakiField existing
                && existing.isAlive()
                && existing.getOwner() == owner
                && existing.getFactor() == element
                && existing.getLife() - existing.getAge() > 10) {
            // Setting the life to age + life resets the remaining time to a full `life`.
            existing.setLife(existing.getAge() + life);
            return false;
        }
        DragonHakiField field = new DragonHakiField(NightmareEntityTypes.DRAGON_HAKI_FIELD.get(), level);
        field.setVariant(HakiField.HakiVariant.DEMON_LORD);
        field.setFactor(element);
        field.setOwner(owner);
        field.setSkill(owner, instance, skill, 0);
        field.setEp(EnergyHelper.getMaxEP(owner));
        field.setEffectSizeMultiplier(radius / MODEL_RADIUS);
        field.setSize(radius);
        field.setLife(life);
        // The field is positioned before it is added, so it starts at the owner rather than at the
        // origin.
        field.followOwner(owner);
        level.addFreshEntity(field);
        // `markDirty` records that the instance's tag changed, now that it holds the new field
        // UUID.
        tag.putUUID(TAG_FIELD_ID, field.getUUID());
        instance.markDirty();
        return true;
    }

    private void followOwner(LivingEntity owner) {
        this.setPos(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
    }

    @Override
    public void tick() {
        super.tick();
        // Following happens only on the server and only while the owner is a living entity that is
        // alive; otherwise the field stays where it was last placed.
        if (!this.level().isClientSide() && this.getOwner() instanceof LivingEntity owner && owner.isAlive()) {
            this.followOwner(owner);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ELEMENT, 0);
    }

    public float modelScale() {
        float size = this.getSize();
        // A size of 0 or less returns 0, which avoids dividing by zero.
        return size <= 0.0F ? 0.0F : this.getEffectSizeMultiplier() * this.getVisualSize() / size;
    }

    public DragonRaceBase.DragonFactorElement getFactor() {
        int index = this.entityData.get(ELEMENT);
        // Out-of-range indexes, such as a bad value read back by `readAdditionalSaveData`, fall
        // back to FIRE.
        return index >= 0 && index < ELEMENTS.length ? ELEMENTS[index] : DragonRaceBase.DragonFactorElement.FIRE;
    }

    public void setFactor(DragonRaceBase.DragonFactorElement factorElement) {
        this.entityData.set(ELEMENT, factorElement.ordinal());
    }

    @Override
    protected void hitTarget(boolean ignoreTimer) {
    }

    @Override
    public void applyEffect(LivingEntity target, boolean effectOnly) {
    }

    /**
     * Although the field is never saved, the save hooks below still write and read the element
     * alongside the parent's data.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DragonFactorElement", this.entityData.get(ELEMENT));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(ELEMENT, tag.getInt("DragonFactorElement"));
    }
}
