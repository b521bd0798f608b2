/*
 * Defines a unique skill with two pressed modes. Giant's Requiem summons tamed clones of the
 * player, and Cowardice grants Speed II and Jump Boost II. Both drain magicule first and stop if
 * the drain fails. While the skill is toggled, the bare-handed mining handlers raise break speed
 * and allow harvesting, tiered by the player's EP. The damage hook also adds EP-tiered bonus
 * damage to the holder's direct physical attacks. The EP thresholds 20,001, 500,001 and 2,000,000
 * are repeated separately in each of those three methods, so changing a tier means editing all of
 * them.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ArelkosSkill extends Skill {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/arelkos.png");

    private static final String CLONE_SOUND_UUID = "arelkos-clone-spawn";

    // Giant's Requiem
    private static final int GIANTS_REQUIEM_COST = 2000;
    /**
     * Mastered values replace the base cost and cooldown on the neighbouring lines: 1500 instead
     * of 2000 magicule, and a cooldown of 30 instead of 20 * 6 = 120.
     */
    private static final int GIANTS_REQUIEM_COST_MASTERY = 1500;
    private static final int GIANTS_REQUIEM_COOLDOWN = 20 * 6;
    private static final int GIANTS_REQUIEM_COOLDOWN_MASTERY = 30;

    // Cowardice
    private static final int COWARDICE_DURATION = 20 * 6;
    private static final int COWARDICE_COOLDOWN = 20 * 3;
    private static final int COWARDICE_COST = 1500;

    public ArelkosSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public double getObtainingEpCost() {
        return 50000D;
    }

    public double learningCost() {
        return 350D;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event, ManasSkillInstance instance) {
        Player player = event.getEntity();
        // Nothing changes unless the skill instance exists and is toggled on.
        if (instance == null || !instance.isToggled()) return;

        double ep = TensuraEPCapability.getEP(player);
        int harvestLevel;
        float speed;
        // Tiers by EP: 2,000,000 and up gives level 5 and speed 15, 500,001 and up gives 4 and 12,
        // 20,001 and up gives 3 and 9, and anything lower gives 3 and 8. The lowest harvest level
        // is therefore 3.
        if (ep >= 2_000_000) { harvestLevel = 5; speed = 15f; }
        else if (ep >= 500_001) { harvestLevel = 4; speed = 12f; }
        else if (ep >= 20_001) { harvestLevel = 3; speed = 9f; }
        else { harvestLevel = 3; speed = 8f; }

        // Only an empty main hand gets the bonus; holding any item leaves the normal speed.
        if (player.getMainHandItem().isEmpty()) {
            net.minecraft.world.level.block.state.BlockState state = event.getState();
            if (!state.requiresCorrectToolForDrops()) {
                event.setNewSpeed(speed);
            } else if (harvestLevel >= 3 && state.is(net.minecraft.tags.BlockTags.NEEDS_DIAMOND_TOOL)) {
                event.setNewSpeed(speed);
            } else if (harvestLevel >= 2 && state.is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL)) {
                event.setNewSpeed(speed);
            } else if (harvestLevel >= 1 && state.is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL)) {
                event.setNewSpeed(speed);
            }
        }
    }

    @SubscribeEvent
    public void onHarvestCheck(PlayerEvent.HarvestCheck event, ManasSkillInstance instance) {
        Player player = event.getEntity();
        if (instance == null || !instance.isToggled()) return;

        double ep = TensuraEPCapability.getEP(player);
        int harvestLevel;
        // Same EP tiers as onBreakSpeed; again the level never drops below 3.
        if (ep >= 2_000_000) harvestLevel = 5;
        else if (ep >= 500_001) harvestLevel = 4;
        else if (ep >= 20_001) harvestLevel = 3;
        else harvestLevel = 3;

        net.minecraft.world.level.block.state.BlockState state = event.getTargetBlock();
        if (player.getMainHandItem().isEmpty()) {
            if (!state.requiresCorrectToolForDrops()) {
                // Harvesting is only ever granted here, never denied, so blocks outside these
                // cases keep whatever result the event already had.
                event.setCanHarvest(true);
            } else if (harvestLevel >= 3 && state.is(net.minecraft.tags.BlockTags.NEEDS_DIAMOND_TOOL)) {
                event.setCanHarvest(true);
            } else if (harvestLevel >= 2 && state.is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL)) {
                event.setCanHarvest(true);
            } else if (harvestLevel >= 1 && state.is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL)) {
                event.setCanHarvest(true);
            }
        }
    }

    // 0 = Giant's Requiem
    // 1 = Cowardice
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Modes wrap around; with 2 modes, forward and reverse both simply switch between 0
            // and 1.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        }
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Giant's Requiem");
            case 1 -> Component.literal("Cowardice");
            default -> Component.empty();
        };
    }

    // =====================
    //  Pressed
    // =====================

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Dispatches on the mode stored in the instance, not the mode argument; any other value
        // does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> castGiantsRequiem(instance, entity);
            case 1 -> castCowardice(instance, entity);
        }
    }


    // =====================
    //  Damage Entity (ON trigger for bonus damage)
    // =====================

    public void onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity attacker,
            LivingIncomingDamageEvent e
    ) {
        // The bonus only applies while the skill is toggled on.
        if (!instance.isToggled()) return;
        DamageSource source = e.getSource();
        // Damage dealt by this skill's own abilities is skipped, so the bonus never applies to
        // that damage.
        if (source instanceof TensuraDamageSource damageSource) {
            var abilityInst = damageSource.tensura$getAbilityInstance();
            if (abilityInst != null) {
                var sk = abilityInst.getSkill();
                if (sk instanceof ArelkosSkill) return;
            }
        }
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return;
        // Only physical attacks made directly by the skill holder qualify; damage whose source
        // entity is someone else is ignored.
        if (source.getEntity() != attacker) return;

        double ep = TensuraEPCapability.getEP(attacker);

        double bonusMultiplier = 0;
        double tierBaseDamage = 0;

        if (ep >= 2_000_000) {
            bonusMultiplier = 0.50;
            tierBaseDamage = 40;
        } else if (ep >= 500_001) {
            bonusMultiplier = 0.35;
            tierBaseDamage = 20;
        } else if (ep >= 20_001) {
            bonusMultiplier = 0.20;
            tierBaseDamage = 8;
        } else {
            bonusMultiplier = 0.10;
            tierBaseDamage = 7;
        }

        double baseAttack = attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The bonus is the attack attribute times the tier multiplier plus a flat tier amount; for
        // example, EP 600,000 with attack 10 gives 10 * 0.35 + 20 = 23.5 added to the hit.
        double bonus = (baseAttack * bonusMultiplier) + tierBaseDamage;

        e.setAmount((float)(e.getAmount() + bonus));

        // Each boosted hit grants one mastery point.
        instance.addMasteryPoint(attacker);
    }

    // =====================
    //  Giant's Requiem
    // =====================

    private void castGiantsRequiem(ManasSkillInstance instance, LivingEntity entity) {
        // Only players can cast this, since the clones are tamed to the caster.
        if (!(entity instanceof Player player)) return;

        boolean mastery = instance.isMastered(entity);
        int cost = mastery ? GIANTS_REQUIEM_COST_MASTERY : GIANTS_REQUIEM_COST;
        int cooldown = mastery ? GIANTS_REQUIEM_COOLDOWN_MASTERY : GIANTS_REQUIEM_COOLDOWN;
        // Magicule is drained before any clone appears; if the drain fails, nothing happens,
        // including no cooldown and no mastery.
        if (!EnergyHelper.drainEnergy(entity, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;

        // Summon clones
        int cloneCount = mastery ? 3 : 2;
        Level level = entity.level();
        Vec3 pos = entity.position();

        for (int i = 0; i < cloneCount; i++) {
            // Each clone appears up to 1 block away from the caster on X and Z, at the caster's
            // height.
            Vec3 offset = pos.add(
                    (level.random.nextDouble() - 0.5) * 2,
                    0,
                    (level.random.nextDouble() - 0.5) * 2
            );

            CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
            clone.setPos(offset.x, offset.y, offset.z);
            clone.setSkill(instance);
            // Clones copy the caster's stats and all skills, then take the caster's rotation,
            // before being added to the world.
            clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.ALL, true);
            if (player != null) {
                clone.tame(player);
            }
            CloneEntity.copyRotation(entity, clone);

            level.addFreshEntity(clone);

            // Spawn particles
            TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.END_ROD,2.0d);
        }

        // Cooldown and a mastery point come once per cast, not per clone.
        SkillInstanceCompat.setCooldownForInstance(instance, cooldown);
        instance.addMasteryPoint(entity);

        level.playSound(null, entity.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // =====================
    //  Cowardice
    // =====================

    private void castCowardice(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        // The 1500 magicule drain must succeed before any effect, cooldown or message.
        if (!EnergyHelper.drainEnergy(entity, null, COWARDICE_COST, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;

        // Speed II + Jump Boost II
        Level level = player.level();

        // Both effects are amplifier 1 (level II) for 120 ticks; the flags make them non-ambient
        // with visible particles and icon.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, COWARDICE_DURATION, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, COWARDICE_DURATION, 1, false, true, true));

        // The cooldown is COWARDICE_COOLDOWN, 20 * 3 = 60.
        SkillInstanceCompat.setCooldownForInstance(instance, COWARDICE_COOLDOWN);

        level.playSound(null, player.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Passing true shows the text in the action bar instead of chat.
        player.displayClientMessage(Component.literal("Cowardice activated!"), true);
    }
}
