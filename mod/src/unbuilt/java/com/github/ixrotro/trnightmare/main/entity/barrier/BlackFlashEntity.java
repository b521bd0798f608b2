/*
 * Makes a one-shot strike around the owner. The constructor first rolls isBlackFlash. When
 * f_46443_ is false it then damages every living entity except the owner within 2.5 of its box,
 * sends an effect and a sound chosen by the roll, and calls m_146870_, all before returning. The
 * roll decides both the divisor applied to apCost and which effect method runs. m_8119_ also calls
 * m_146870_ once f_19797_ passes 3.
 */
package com.github.ixrotro.trnightmare.main.entity.barrier;

import com.github.ixrotro.trnightmare.registry.main.NightmareEntity;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;
import com.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public class BlackFlashEntity extends BarrierEntity {

    /**
     * Set once in the shooter constructor and read only there; the EntityType constructor leaves
     * it false.
     */
    private boolean isBlackFlash;

    public BlackFlashEntity(Level world, LivingEntity shooter, float apCost, boolean strong) {
        this(NightmareEntity.BLACK_FLASH.get(), world);
        this.m_5602_(shooter);
        // The position is taken from the shooter before any damage, so the box that dealDamage
        // inflates is built around the shooter's spot.
        this.m_146884_(shooter.m_20182_());
        this.m_20242_(true);

        // Rolled whatever f_46443_ is, though only the branch below reads it.
        isBlackFlash = calculateBlackFlash(); // 1% chance of black flash

        if (!world.f_46443_) {

            int damage;
            // With apCost 100, a black flash deals round(100 / 5) = 20 and a normal hit deals
            // round(100 / 10) = 10. An apCost under 2.5 for a black flash, or under 5 for a normal
            // hit, rounds to 0.
            if (isBlackFlash) {
                // ✅ Black Flash = 2x stronger
                damage = Math.round(apCost / (strong ? 5.0f : 5.0f));
            } else {
                // Normal hit
                damage = Math.round(apCost / 10.0f);
            }

            // Damage comes before the effect packet and m_146870_, so the targets are taken while
            // the entity is still present.
            dealDamage(damage);

            // FX based on hit type
            if (isBlackFlash) {
                playBlackFlashFX();
            } else {
                playNormalPunchFX();
            }

            this.m_146870_();
        }
    }

    /**
     * Used alone, this sets no owner, position or roll, and isBlackFlash stays false.
     */
    public BlackFlashEntity(EntityType<? extends BlackFlashEntity> entityType, Level world) {
        super(entityType, world);
    }

    // =====================================================
    // ✅ BLACK FLASH LOGIC
    // =====================================================
    private boolean calculateBlackFlash() {
        double chance = 0.01f; // 1% Black Flash
        return this.f_19796_.m_188501_() <= chance;
    }

    // =====================================================
    // ✅ DAMAGE HANDLING
    // =====================================================
    private void dealDamage(int damage) {
        // small AoE around the entity
        AABB box = this.m_20191_().m_82400_(2.5);

        // Only the owner is filtered out, so allies and every other living entity in the box are
        // targets.
        java.util.List<LivingEntity> targets =
                this.f_19853_.m_6443_(
                        LivingEntity.class,
                        box,
                        entity -> entity != this.m_37282_()
                );

        for (LivingEntity target : targets) {

            // A new source is built for each target from the owner, marked no-knockback with an
            // ignore-barrier value of 2.0 and passed through m_238403_.
            DamageSource barrierSource =
                    DamageSourceHelper.turnTensura(
                                    NightmareDamageSources.nuclearDamage(this.m_37282_())
                            )
                            .setNoKnock()
                            .setIgnoreBarrier(2.0f)
                            .m_238403_();

            target.m_6469_(barrierSource, damage);
        }
    }

    // =====================================================
    // ✅ FX METHODS
    // =====================================================
    private void playBlackFlashFX() {
        // This name has no namespace prefix, so ResourceLocation puts it under its default
        // namespace, unlike trnightmare:impact.
        playFX("blackflashexport", 0f, 1f, 0f);
        this.m_5496_(SoundEvents.f_12089_, 3.0f, 1.0f);
    }

    private void playNormalPunchFX() {
        playFX("trnightmare:impact", 0f, 0.5f, 0f);
        this.m_5496_(SoundEvents.f_12316_, 2.0f, 0.9f);
    }

    /**
     * The packet goes to clients tracking the owner and to the owner itself, and carries the
     * owner's id from m_19879_ together with the given offsets.
     */
    private void playFX(String effectName, float xOffset, float yOffset, float zOffset) {
        // No client ever tracks the flash, which is removed before it is added, so the effect is
        // anchored on the owner, where the flash is made.
        TensuraNetwork.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> this.m_37282_()),
                new RequestFxSpawningPacket(
                        new ResourceLocation(effectName),
                        this.m_37282_().m_19879_(),
                        xOffset,
                        yOffset,
                        zOffset,
                        false,
                        true
                )
        );
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Short-lived: removed after 3 ticks
        if (this.f_19797_ > 3 && !this.f_19853_.f_46443_) {
            // The shooter constructor already calls m_146870_ when f_46443_ is false, so this
            // check matters for instances not removed there, such as those from the EntityType
            // constructor.
            this.m_146870_();
        }
    }

    // Immune to damage
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    // walkthrough effect
    public boolean canWalkThrough() {
        return true;
    }
}
