/*
 * Implements a unique skill with two modes; mode 1 cycles a submode stored under "rigorMode" in
 * the instance tag, and mode 2 runs that submode's action: an aura-funded punch (1), a dash along
 * the look direction that strikes entities on the path (2), or a counter stance that suppresses
 * the user's attacks (3). Every hit taken banks half its damage in "storedDamage" in the same tag.
 * onDeath spends that bank to cancel a death, but only while submode 3 is selected. Each press is
 * gated on outOfMagicule returning false before either mode runs.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import io.github.Memoires.trmysticism.util.TimerUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public class RigorSkill extends Skill {

    /**
     * Fixed id for the counter modifier, shared by the attack speed and attack damage attributes,
     * so both can be checked for and removed by this one UUID.
     */
    private static final UUID RIGOR_COUNTER_UUID = UUID.fromString("79edc950-fed4-4507-bae6-b87143057423");

    public RigorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/rigor.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 80000;
    }

    @Override
    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public int modes() {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance instance, boolean isSneaking) {
        int mode = instance.getMode();
        if (isSneaking)
        {
            return mode == 1 ? 2 : mode - 1;
        }
        else
        {
            return mode == 2 ? 1 : mode + 1;
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity) {
        if (!SkillHelper.outOfMagicule(livingEntity, instance)){
            int mode = instance.getMode();
            switch (mode){
                case 1:
                    modeSwap(instance, livingEntity);
                    break;
                case 2:
                    rigorTraining(instance, livingEntity);
                    break;
            }
        }
    }

    @Override
    public Component getModeName(int m) {
        return switch (m) {
            case 1 ->
                 Component.m_237115_("trnightmare.skill.rigor.mode.swap");
            case 2 ->
                     Component.m_237115_("trnightmare.skill.rigor.mode.training");
            // Any mode outside 1..2 gets an empty name.
            default -> Component.m_237119_();
        };
    }

    @Override
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        // A missing key reads as 0, so the bank starts empty; it grows without limit in every
        // submode, e.g. a 40 damage hit adds 20.
        float storedDamage = instance.getOrCreateTag().m_128457_("storedDamage");
        instance.getOrCreateTag().m_128350_("storedDamage", storedDamage + event.getAmount() * 0.5F);

    }

    @Override
    public void onDeath(ManasSkillInstance instance, LivingEntity livingEntity, LivingDeathEvent event){
        // Reads 0 until the first submode swap, so a fresh instance never prevents death.
        int mode = instance.getOrCreateTag().m_128451_("rigorMode");
        // Death is only prevented in submode 3 and only while banked damage is above zero.
        if (mode == 3)
        {
            float storedDamage = instance.getOrCreateTag().m_128457_("storedDamage");
            if (storedDamage > 0) {
                event.setCanceled(true);
                // Health becomes the smaller of max health and the bank, e.g. bank 150 with max
                // 100 restores 100. Zeroing the bank on the next line means a second death is not
                // prevented until more damage is banked.
                livingEntity.m_21153_(Math.min(livingEntity.m_21233_(), storedDamage));
                instance.getOrCreateTag().m_128350_("storedDamage", 0f);
                livingEntity.f_19853_.m_5594_((Player) null, livingEntity.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.0F);
                instance.addMasteryPoint(livingEntity);
            }
        }
    }

    public void modeSwap(ManasSkillInstance instance, LivingEntity livingEntity){
        Level level = livingEntity.f_19853_;
        CompoundTag tag = instance.getOrCreateTag();
        int mode = instance.getMode();

        // Only a sneaking player cycles the submode; any other press in mode 1 changes nothing.
        if (livingEntity.m_6144_() && livingEntity instanceof Player player) {
            int currentMode = tag.m_128451_("rigorMode");
            int nextMode = switch (currentMode) {
                case 1 -> 2; // Empowered Punch -> Lariat Dash
                case 2 -> 3; // Lariat Dash -> Rigor Counter
                case 3 -> 1; // Rigor Counter -> Empowered Punch
                // A missing tag reads 0 and falls to this default, so the first cycle selects
                // submode 1.
                default -> 1;
            };
            tag.m_128405_("rigorMode", nextMode);
            Component msg = switch (nextMode) {
                case 1 -> Component.m_237115_("trnightmare.skill.rigor.submode.empowered").m_130940_(ChatFormatting.DARK_AQUA);
                case 2 -> Component.m_237115_("trnightmare.skill.rigor.submode.lariat").m_130940_(ChatFormatting.DARK_AQUA);
                case 3 -> Component.m_237115_("trnightmare.skill.rigor.submode.counter").m_130940_(ChatFormatting.DARK_AQUA);
                default -> Component.m_237113_("Unknown Rigor Submode");
            };
            player.m_5661_(msg, true);
            // Flags the instance as changed after its tag was written.
            instance.markDirty();
        }
    }

    public void rigorTraining(ManasSkillInstance instance, LivingEntity livingEntity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A value of 0 or anything outside 1..3 runs no action, so the submode must be cycled at
        // least once first.
        int blockMode = tag.m_128451_("rigorMode");

        switch (blockMode) {
            case 1:
                performEmpoweredPunch(instance, livingEntity);
                break;
            case 2:
                performLariatDash(instance, livingEntity);
                break;
            case 3:
                activateCounter(instance, livingEntity);
                break;
        }
    }

    private void performEmpoweredPunch(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Base cost is 2000, or 4000 once mastered; for players it is capped at a tenth of their
        // aura. Example: aura 15000 when mastered gives min(1500, 4000) = 1500, so damage 15 and
        // knockback 0.225.
        double auraCost = instance.isMastered(livingEntity) ? 4000.0 : 2000.0;
        if (livingEntity instanceof Player player) {
            auraCost = Math.min(TensuraPlayerCapability.getAura(player) * 0.1, auraCost);
        }
        if (!SkillHelper.outOfAura(livingEntity, auraCost)) {
            // Reach is 3 plus the attack range attribute.
            double range = (double) 3.0F + livingEntity.m_21133_(ForgeMod.ATTACK_RANGE.get());
            LivingEntity target = SkillHelper.getTargetingEntity(livingEntity, range, false);

            if (target != null) {
                float damage = (float) (auraCost / 100.0);
                // Cost is passed as 0 here because the aura was already checked through outOfAura
                // above.
                DamageSource source = DamageSourceHelper.addSkillAndCost(DamageSource.m_19370_(livingEntity), 0.0, instance);
                target.m_6469_(source, damage);

                // Knockback scales with damage at 0.015 per point.
                float knockbackPower = 0.015F * damage;
                SkillHelper.knockBack(livingEntity, target, (float) knockbackPower);

                instance.addMasteryPoint(livingEntity);
                // Mastery, swing and sound happen only when a target was found.
                livingEntity.m_21011_(livingEntity.m_7655_(), true);
                livingEntity.f_19853_.m_5594_(null, livingEntity.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    private void performLariatDash(ManasSkillInstance instance, LivingEntity livingEntity) {

        // The dash is skipped when both entity state checks fail. The sound at the end of the
        // method still runs in every case.
        if (!livingEntity.m_20096_() && !livingEntity.m_20072_()) {

        } else if (!SkillHelper.outOfAura(livingEntity, instance)) {

            // Mastery is gained for every dash that passes the state and aura checks, even if the
            // barrier or border then stops the move.
            this.addMasteryPoint(instance, livingEntity);
            Level world = livingEntity.m_9236_();
            // Reach of the dash ray: 15 blocks, 20 once mastered.
            int radius = instance.isMastered(livingEntity) ? 20 : 15;
            BlockHitResult hitResult = SkillHelper.getPlayerPOVHitResult(world, livingEntity, ClipContext.Fluid.NONE, radius);
            // Lands in the block next to the struck face, so the destination is on the near side
            // of the hit surface.
            BlockPos targetBlockPos = hitResult.m_82425_().m_121955_(hitResult.m_82434_().m_122436_());
            Vec3 pos = SkillHelper.getFloorPos(targetBlockPos);
            // When the material check on that block fails, the floor position is taken from the
            // block below instead.
            if (!world.m_8055_(targetBlockPos).m_60767_().m_76333_()) {
                pos = SkillHelper.getFloorPos(targetBlockPos.m_7495_());
            }

            // A struck labyrinth barrier only plays a sound, and the entity stays in place.
            if (world.m_8055_(hitResult.m_82425_()).m_60713_((Block)TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
                world.m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else if (!world.m_6857_().m_61937_(new BlockPos(pos))) {
                if (livingEntity instanceof Player) {
                    Player playerE = (Player)livingEntity;
                    playerE.m_5661_(Component.m_237115_("tensura.skill.teleport.out_border").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                }
            } else {
                // Path starts at half the eye height above the feet.
                Vec3 vec3 = livingEntity.m_20182_().m_82520_((double)0.0F, (double)livingEntity.m_20192_() / (double)2.0F, (double)0.0F);
                Vec3 vec31 = pos.m_82546_(vec3);

                // One step per whole block of distance, skipping both ends, e.g. a 7.8 block path
                // runs i = 1..6. Each step searches its own box, so an entity near several steps
                // can be struck more than once.
                for(int i = 1; i < Mth.m_14107_(vec31.m_82553_()); ++i) {
                    Vec3 vec32 = vec3.m_82549_(vec31.m_82541_().m_82490_((double)i));
                    ((ServerLevel)world).m_8767_(ParticleTypes.f_123760_, vec32.f_82479_, vec32.f_82480_, vec32.f_82481_, 1, (double)0.0F, (double)0.0F, (double)0.0F, (double)0.0F);
                    TensuraParticleHelper.addServerParticlesAroundPos(livingEntity.m_217043_(), world, vec32, ParticleTypes.f_123810_, (double)3.0F);
                    TensuraParticleHelper.addServerParticlesAroundPos(livingEntity.m_217043_(), world, vec32, ParticleTypes.f_123810_, (double)2.0F);
                    double attackRange = livingEntity.m_21051_(ForgeMod.ATTACK_RANGE.get()).m_22135_();
                    AABB aabb = new AABB(new BlockPos(vec32));
                    // The box around each step is inflated by the attack range, never by less than
                    // 2.
                    aabb = aabb.m_82400_(Math.max(attackRange, (double)2.0F));
                    // Excludes the user and anything counted as allied with it.
                    List<LivingEntity> nearbyTargets = world.m_6443_(LivingEntity.class, aabb, (target) -> !target.m_7307_(livingEntity) && target != livingEntity);
                    if (!nearbyTargets.isEmpty()) {
                        // Damage is attack damage times the crit multiplier, plus 75 when
                        // mastered. Example: 10 × 1.5 = 15, or 90 mastered.
                        float extraDamage = instance.isMastered(livingEntity) ? 75.0F : 0.0F;
                        double baseAD = livingEntity.m_21051_(Attributes.f_22281_).m_22135_();
                        double critMult = livingEntity.m_21051_((Attribute)ManasCoreAttributes.CRIT_MULTIPLIER.get()).m_22135_();
                        float currentDamage = (float)(baseAD * critMult);
                        // getMode is always 2 here, since rigorTraining is reached only from mode
                        // 2.
                        DamageSource lightningSource = TensuraDamageSources.elementalAttack("tensura.lightning_attack", livingEntity, instance.getMode(), instance, false);

                        for(LivingEntity target2 : nearbyTargets) {
                            // Item hit hook, sound and animation run only for hits the target
                            // actually accepted.
                            if (target2.m_6469_(lightningSource, currentDamage + extraDamage)) {
                                ItemStack stack = livingEntity.m_21205_();
                                stack.m_41720_().m_7579_(stack, target2, livingEntity);
                                world.m_6263_((Player)null, target2.m_20185_(), target2.m_20186_(), target2.m_20189_(), SoundEvents.f_12089_, livingEntity.m_5720_(), 1.0F, 1.0F);
                                if (world instanceof ServerLevel serverWorld) {
                                    serverWorld.m_7726_().m_8394_(livingEntity, new ClientboundAnimatePacket(livingEntity, 4));
                                }
                            }
                        }
                    }
                }

                // Dismounts and clears velocity before moving to pos. The fall distance is reset
                // after the move so the jump itself adds no fall damage.
                livingEntity.m_8127_();
                livingEntity.m_20256_(Vec3.f_82478_);
                livingEntity.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                livingEntity.f_19789_ = 0.0F;
                livingEntity.m_21011_(InteractionHand.MAIN_HAND, true);
                world.m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11953_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }


        }


        livingEntity.f_19853_.m_5594_((Player) null, livingEntity.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void activateCounter(ManasSkillInstance instance, LivingEntity livingEntity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Set now and cleared by the timer callback, so it stays true for the timer's duration.
        tag.m_128379_("CounterActive", true);

        AttributeInstance atkSpeed = livingEntity.m_21051_(Attributes.f_22283_);
        AttributeInstance atkDamage = livingEntity.m_21051_(Attributes.f_22281_);
        // A −1000 addition to both attack speed and attack damage effectively suppresses attacks
        // while the counter runs.
        AttributeModifier slowDown = new AttributeModifier(RIGOR_COUNTER_UUID, "Rigor Counter Disable", -1000, AttributeModifier.Operation.ADDITION);

        // The presence check matters because an attribute instance rejects a modifier whose UUID
        // is already applied, so a repeat press within the window would otherwise fail.
        if (atkSpeed != null && !atkSpeed.m_22109_(slowDown)) atkSpeed.m_22118_(slowDown);
        if (atkDamage != null && !atkDamage.m_22109_(slowDown)) atkDamage.m_22118_(slowDown);

        // The same timer name is requested on every activation, so the callback closes over this
        // press's tag and attribute instances.
        TimerUtils.Timer counterTimer = TimerUtils.getOrCreateTimer("rigor_counter");
        // When the timer fires, the flag is cleared, both modifiers are removed by UUID, and the
        // timer is stopped and reset so it can start again.
        counterTimer.start(60, () -> {
            tag.m_128379_("CounterActive", false);

            if (atkSpeed != null) atkSpeed.m_22120_(RIGOR_COUNTER_UUID);
            if (atkDamage != null) atkDamage.m_22120_(RIGOR_COUNTER_UUID);

            counterTimer.stop();
            counterTimer.reset();
        });

        livingEntity.f_19853_.m_5594_(null, livingEntity.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 0.5F);
        // Cooldown and mastery apply on every activation, whether or not the modifiers were
        // already present.
        instance.setCoolDown(20);
        instance.addMasteryPoint(livingEntity);
    }
}
