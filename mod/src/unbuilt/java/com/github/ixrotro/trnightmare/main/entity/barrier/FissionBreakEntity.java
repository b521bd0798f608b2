/*
 * An area entity tied to its owner that holds, slows and finally hurts nearby targets other than
 * the owner. When added with f_46443_ false it sends four layered effects. On that side each
 * m_8119_ plays a sound, adds a second one from tick 250, and calls m_146870_ once the owner is
 * null. applyEffect compares f_19797_ with a bind length that is cut for spirit races and toggled
 * spiritual skills. From tick 250 it hurts the target for its m_21233_ value.
 */
package com.github.ixrotro.trnightmare.main.entity.barrier;

import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class FissionBreakEntity extends BarrierEntity {
    public FissionBreakEntity(Level level, LivingEntity owner) {
        this(TensuraEntityTypes.DISINTEGRATION.get(), level);
        this.m_5602_(owner);
    }

    public FissionBreakEntity(EntityType<? extends FissionBreakEntity> entityType, Level level) {
        super(entityType, level);
    }

    public boolean canWalkThrough() {
        return true;
    }

    public boolean canWalkThrough(Entity entity) {
        Entity owner = this.m_37282_();
        // Lets through the owner and anything m_7307_ reports as allied with it; with no owner,
        // nothing passes.
        return owner == null ? false : entity.m_7307_(owner) || entity == owner;
    }

    @Override
    public boolean m_6469_(DamageSource pSource, float pAmount) {
        return false;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (this.f_19853_.f_46443_) return;

        // Sent once on addition rather than every tick. All four share this entity's id and differ
        // only in name and height: 0.5, 1, 1.2 and 1.5.
        this.playFX("trnightmare:explosionmagiccirclefinal", 0, 0.5f, 0);
        this.playFX("trnightmare:explosionmagiccirclefinal", 0, 1f, 0);
        this.playFX("trnightmare:nightexplosionbeam", 0, 1.2f, 0);
        this.playFX("trnightmare:magiccircleexplosion", 0, 1.5f, 0);
    }

    private void playFX(String name, float x, float y, float z) {
        // The effects are anchored on this entity's own id, for clients tracking it, not on the
        // owner.
        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()-> {
            return this;
        }), new RequestFxSpawningPacket(new ResourceLocation(name), this.m_19879_(), x, y, z, false, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (!this.f_19853_.f_46443_) {

            // The method does not return here, so the sounds below still play on the tick the
            // owner is found missing.
            if (this.m_37282_() == null) this.m_146870_();

            // The pitch is 0.95 plus a tenth of the m_188501_ draw, so a draw of 0.5 gives 1.0.
            this.m_5496_(SoundEvents.f_11784_, 5f, 0.95f + f_19796_.m_188501_() * 0.1f);

            // Tick 250 is the same threshold at which applyEffect starts dealing damage.
            if (this.f_19797_ >= 250 ) {
                this.m_5496_(SoundEvents.f_11892_, 5f, 0.95f + f_19796_.m_188501_() * 0.1f);
            }
        }


    }

    @Override
    protected void hitTarget() {
        super.hitTarget();

        this.playFX("trnightmare:magiccircleexplosion", 0, 0.5f, 0);

        // Destroy items in the area
        for (ItemEntity item : this.m_9236_().m_45976_(ItemEntity.class, this.getAffectedArea())) {
            // The source's cause is this entity, not the owner; each item entity in
            // getAffectedArea takes 1000.
            item.m_6469_(NightmareDamageSources.nuclearDamage(this), 1000.0F);
        }
    }

    public void applyEffect(LivingEntity target) {
        if (target != this.m_37282_()) {
            // Players for whom m_7500_ or m_20147_ is true skip both the hold and the damage.
            if (target instanceof Player player && (player.m_7500_() || player.m_20147_())) return;

            int tick = this.f_19797_;
            // Hold the target in place until the bind time runs out, then only slow it
            if (tick < this.getAstraBindTick(target)) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 20, 9, false, false, false));
                // Every call moves the target onto this entity's position, zeroes its motion and
                // sets f_19864_.
                target.m_20219_(this.m_20182_());
                target.m_20256_(Vec3.f_82478_);
                target.f_19864_ = true;
            } else {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 20, 4, false, false, false));
            }

            // Because 250 is below the 300-tick base bind, an unresisted target is still held when
            // damage starts. m_20254_(5) runs only if m_6469_ returns true.
            if (tick >= 250) {
                if (target.m_6469_(getDisintegrationDamage(this.m_37282_()), target.m_21233_())) {
                    target.m_20254_(5);
                }
            }
        }
    }

    /**
     * Each cut applies to the running value. Nullification alone gives 150 and resistance alone
     * gives 225. A spiritual life form with resistance goes from 300 to 225 to 168.75 before
     * m_14165_ makes it an int. Nullification wins when both skills are toggled.
     */
    private int getAstraBindTick(LivingEntity target) {
        double bindTick = 300.0;
        if (RaceHelper.isSpiritualLifeForm(target)) {
            bindTick -= bindTick * 0.25;
        }

        if (SkillUtils.isSkillToggled(target, (ManasSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            bindTick -= bindTick * 0.5;
        } else if (SkillUtils.isSkillToggled(target, (ManasSkill)ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            bindTick -= bindTick * 0.25;
        }

        return Mth.m_14165_(bindTick);
    }

    /**
     * A null source is handed straight to nuclearDamage. Compared with BlackFlashEntity's chain,
     * this uses ignore-barrier 3.0 instead of 2.0 and adds m_19382_ and m_19381_.
     */
    public static DamageSource getDisintegrationDamage(@Nullable Entity source) {
        DamageSource disintegrationDamage = NightmareDamageSources.nuclearDamage(source);
        return DamageSourceHelper.turnTensura(disintegrationDamage).setNoKnock().setIgnoreBarrier(3.0F).m_238403_().m_19382_().m_19381_();
    }
}
