/*
 * A unique skill with a toggled passive and a pressed strike. Toggling on adds a flat
 * attack-damage modifier under DIVIDE_ATTACK_ID, and toggling off removes it. While the skill is
 * toggled on and in a slot, onDamageEntity doubles the holder's physical hits. Pressing runs
 * dragonClawDivide, which spends magicules, hits the targeted entity, clears blocks behind it,
 * then sets a cooldown and adds mastery. getSkillIcon animates the icon by cycling through
 * ICON_FRAMES.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class DivideSkill extends Skill {
    /**
     * This one id ties onToggleOn to onToggleOff, so that the off handler removes exactly the
     * modifier the on handler added.
     */
    public static final ResourceLocation DIVIDE_ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divide_dragon_claw");

    public DivideSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Thirty-two animation frames, stepped through in order by getSkillIcon.
     */
    private static final net.minecraft.resources.ResourceLocation[] ICON_FRAMES = {
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide1.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide2.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide3.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide4.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide5.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide6.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide7.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide8.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide9.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide10.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide11.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide12.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide13.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide14.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide15.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide16.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide17.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide18.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide19.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide20.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide21.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide22.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide23.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide24.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide25.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide26.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide27.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide28.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide29.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide30.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide31.png"),
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/divide32.png")
    };

    /**
     * Advanced once per getSkillIcon call rather than per game tick, so the animation speed
     * follows how often the icon is requested.
     */
    private int tickCounter = 0;

    @Override
    public net.minecraft.resources.ResourceLocation getSkillIcon() {
        // With no client level loaded, the first frame is returned and the counter does not
        // advance.
        if (net.minecraft.client.Minecraft.getInstance().level == null) return ICON_FRAMES[0];
        // Each frame lasts four calls, so a full loop takes 128 calls; for example, counter 130
        // gives 130/4 = 32, and 32 % 32 = 0, which wraps back to frame 0.
        int frame = (tickCounter / 4) % ICON_FRAMES.length;
        tickCounter++;
        return ICON_FRAMES[frame];
    }

    public double learningCost() {
        return 250000D;
    }

    public double getObtainingEpCost() {
        return 150000D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    /**
     * A single mode; nextMode and getModeName below agree with this.
     */
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int current, boolean forward) {
        // Returns 1 whatever the current mode or direction, so cycling modes never leaves the one
        // mode.
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.divide.dragon_claw");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The entity may have no attack-damage attribute, so the null check is needed.
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        // Skipping the add when a modifier with this id already exists keeps a second toggle-on
        // from stacking or duplicating it.
        if (attack != null && attack.getModifier(DIVIDE_ATTACK_ID) == null) {
            // The bonus is fixed at toggle time as 8 + mastery/100; for example, mastery 500 gives
            // +13.0. Mastery gained while the skill stays on is not picked up until it is toggled
            // off and on again.
            attack.addPermanentModifier(new AttributeModifier(DIVIDE_ATTACK_ID,
                    8.0 + (instance.getMastery() / 100.0), AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(DIVIDE_ATTACK_ID) != null) {
            attack.removeModifier(DIVIDE_ATTACK_ID);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity user, int pressTime, int mode) {
        dragonClawDivide(instance, user);
    }

    public void dragonClawDivide(ManasSkillInstance instance, LivingEntity user) {
        // The strike works only bare-handed, and this check runs before any magicule cost.
        if (!user.getMainHandItem().isEmpty()) return;

        double baseMagiculeCost = 2500D;
        // Mastery cuts the cost by a quarter, from 2500 to 1875.
        double magiculeCost = instance.isMastered(user) ? baseMagiculeCost * 0.75D : baseMagiculeCost;
        if (LegacySkillHelper.outOfMagicule(user, magiculeCost)) return;

        // Reach adds 7 to the user's interaction range; with a range of 3 it is 10.
        double reach = 7.0 + user.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, reach, false);
        if (target == null || !target.isAlive()) return;

        // Mastery 1000 adds 20, so the damage becomes 140.
        float masteryBonus = (float) (instance.getMastery() / 50.0);
        float damage = 120.0f + masteryBonus;
        DamageSource mainSource = LegacySkillHelper.sourceWithMP(user.damageSources().mobAttack(user), user, instance);
        // If the hit is rejected, nothing later runs: no sound, no block clearing, no cooldown and
        // no mastery.
        if (!target.hurt(mainSource, damage)) return;

        user.level().playSound(null, user.blockPosition(), net.minecraft.sounds.SoundEvents.ANVIL_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 0.6f);

        Level level = user.level();
        Vec3 look = user.getLookAngle().normalize();
        // Carving starts from the target's mid-height, so the cleared rows straddle its body.
        Vec3 origin = target.position().add(0, target.getBbHeight() / 2.0f, 0);

        int width = 3;
        // Mastery stretches the tunnel from 5 to 8 steps.
        int depth = instance.isMastered(user) ? 8 : 5;
        int height = 3;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Steps start at 1, so the first slab sits one block past the target's centre along the
        // user's look direction.
        for (int d = 1; d <= depth; d++) {
            Vec3 step = origin.add(look.scale(d));
            int baseX = net.minecraft.util.Mth.floor(step.x);
            int baseY = net.minecraft.util.Mth.floor(step.y);
            int baseZ = net.minecraft.util.Mth.floor(step.z);

            // Each step clears a slab of 7 columns (x from -3 to 3) by 3 rows (y from -1 to 1).
            // The offset is applied only on world X at a fixed Z, so the slab's facing does not
            // turn with the look direction.
            for (int x = -width; x <= width; x++) {
                for (int y = -1; y < height - 1; y++) {
                    pos.set(baseX + x, baseY + y, baseZ);
                    BlockState state = level.getBlockState(pos);
                    // Air is skipped, and any block whose fluid state is not empty is left in
                    // place.
                    if (!state.isAir() && state.getFluidState().isEmpty()) {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        // The cooldown is halved once the skill is mastered.
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(user) ? 30 : 60);
        // Mastery is granted only after a hit that the target accepted.
        instance.addMasteryPoint(user);
        user.swing(InteractionHand.MAIN_HAND, true);
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker,
                               LivingIncomingDamageEvent event) {
        // The bonus needs the skill both to be in a slot and to be toggled on.
        if (!isInSlot(attacker) || !instance.isToggled()) return;
        DamageSource source = event.getSource();
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            float baseDamage = event.getAmount();
            // The extra damage equals the incoming amount, so physical hits are doubled; for
            // example, 10 becomes 20. This applies on top of the toggle's attack-damage modifier.
            float extraDamage = baseDamage;
            event.setAmount(baseDamage + extraDamage);
        }
    }
}
