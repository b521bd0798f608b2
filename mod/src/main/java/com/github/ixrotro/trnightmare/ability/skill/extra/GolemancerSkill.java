/*
 * Defines a three-mode extra skill for commanding owned constructs. The static helpers of, has,
 * mastered and sightOn look up the skill instance on an entity, and the rest of the class goes
 * through them. A press in wheel mode sends a packet so the client opens the wheel, and a press in
 * sight mode flips a boolean in the instance tag. Holding in pulse mode spends magicule every five
 * ticks and shares the resulting charge across owned constructs, starting with the lowest. The
 * static command method resolves which constructs a GolemMode goes to, hands them to
 * GolemCommands.issue, and reports the outcome.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.GolemancerConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemMode;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.GolemWheelOpenPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Golemancer — commands the constructs its owner controls. Three modes:
 *   <li>COMMAND WHEEL: press to open the command wheel (shift state is passed along).</li>
 *   <li>RESONANCE PULSE: hold to spend magicule recharging nearby owned constructs
 *       ({@code pulse_magicule_per_second}).</li>
 *   <li>GOLEM SIGHT: press to toggle the {@code GolemSight} flag.</li>
 */
public class GolemancerSkill extends Skill{

    /**
     * These mode indices follow the order nextMode cycles through and match the cases in
     * getModeId, and getModes reports exactly three.
     */
    public static final int MODE_WHEEL = 0;
    public static final int MODE_PULSE = 1;
    public static final int MODE_SIGHT = 2;

    /**
     * This is the key of the boolean in the instance tag that onPressed flips and sightOn reads,
     * and an absent key reads as off.
     */
    public static final String TAG_SIGHT = "GolemSight";

    public GolemancerSkill(){
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon(){
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/golemancer.png");
    }


    /**
     * Returns null for a null entity or an entity without the skill, so every caller has to handle
     * null.
     */
    @Nullable
    public static ManasSkillInstance of(@Nullable LivingEntity entity){
        if (entity == null) return null;
        return SkillUtils.getSkillOrNull(entity, ExtraSkills.GOLEMANCER.get());
    }

    public static boolean has(@Nullable LivingEntity entity){
        return of(entity) != null;
    }

    public static boolean mastered(@Nullable LivingEntity entity){
        ManasSkillInstance skill = of(entity);
        return skill != null && skill.isMastered(entity);
    }

    public static boolean sightOn(@Nullable LivingEntity entity){
        ManasSkillInstance skill = of(entity);
        return skill != null && skill.getOrCreateTag().getBoolean(TAG_SIGHT);
    }


    @Override
    public int getModes(ManasSkillInstance instance){
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse){
        // floorMod keeps the result in 0..2 when stepping back, so reversing from MODE_WHEEL gives
        // floorMod(-1, 3) = 2, which is MODE_SIGHT.
        return Math.floorMod(mode + (reverse ? -1 : 1), 3);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode){
        return switch (mode){
            case MODE_WHEEL -> "golemancer.command_wheel";
            case MODE_PULSE -> "golemancer.resonance_pulse";
            case MODE_SIGHT -> "golemancer.golem_sight";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode){
        // magicule is billed explicitly where it is spent
        return 0;
    }


    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int skillMode){
        // Only the server acts on presses, and pulse mode has no press branch because it works
        // only through onHeld.
        if (entity.level().isClientSide) return;
        if (skillMode == MODE_WHEEL){
            // the wheel itself is opened on the client; shift state is passed along
            if (entity instanceof ServerPlayer player){
                NightmareNetwork.sendTo(new GolemWheelOpenPacket(player.isShiftKeyDown()), player);
            }
            return;
        }
        if (skillMode == MODE_SIGHT){
            // A missing tag reads as false, so the first press turns sight on.
            boolean on = !instance.getOrCreateTag().getBoolean(TAG_SIGHT);
            instance.getOrCreateTag().putBoolean(TAG_SIGHT, on);
            // Both the instance and the entity's whole skill storage are marked dirty, so the
            // flipped flag goes out with the next storage update.
            instance.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
            if (entity instanceof Player player){
                player.displayClientMessage(Component.translatable(on
                        ? "trnightmare.golemancer.sight.on"
                        : "trnightmare.golemancer.sight.off")
                        .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    on ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS, 0.8F, on ? 1.4F : 0.8F);
        }
    }

    /**
     * Because held ticks are tested with modulo, pulses land on ticks 0, 5, 10 and so on, which is
     * four per second at 20 ticks per second.
     */
    private static final int PULSE_TICKS = 5;

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode){
        if (mode != MODE_PULSE) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        if (ticksHeld % PULSE_TICKS != 0) return true;
        GolemancerConfig cfg = GolemancerConfig.get();
        // The floor keeps the divisor positive, so the demand sum never divides by zero or changes
        // sign.
        double perMagicule = Math.max(1.0E-4, cfg.pulseChargePerMagicule);

        List<AbstractConstructEntity> candidates = new ArrayList<>(
                GolemCommands.owned(entity, Math.max(1.0, cfg.pulseRadius)));
        // A construct within half a point of its maximum counts as full and gets nothing.
        candidates.removeIf(construct -> construct.charge() >= construct.maxCharge() - 0.5F);
        // When no construct needs charge, the "none" message appears only on tick 0, which returns
        // true, and later pulses return false.
        if (candidates.isEmpty()){
            if (ticksHeld == 0 && entity instanceof Player player){
                player.displayClientMessage(Component.translatable("trnightmare.golemancer.pulse.none")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return ticksHeld == 0;
        }
        // what the constructs can still usefully accept this pulse
        double demand = 0;
        for (AbstractConstructEntity construct : candidates){
            // Demand is measured in magicule: for example, max 100, charge 70 and perMagicule 2
            // give (100 - 70) / 2 = 15.
            demand += (construct.maxCharge() - construct.charge()) / perMagicule;
        }
        // The per-second rate is scaled to one five-tick pulse, so 40 per second becomes 40 * 5 /
        // 20 = 10, and spend is min(15, 10) = 10.
        double magiculePerTick = Math.max(0, cfg.pulseMagiculePerSecond) * PULSE_TICKS / 20.0;
        double spend = Math.min(demand, magiculePerTick);
        // No construct is charged when there is nothing to spend or when EnergyHelper reports the
        // entity out of energy for that amount.
        if (spend <= 0 || EnergyHelper.isOutOfEnergy(entity, 0, spend)) return false;

        // lowest charge gets fed first
        candidates.sort(Comparator.comparingDouble(AbstractConstructEntity::chargeFraction));
        // With the numbers above, 10 magicule * 2 = 20 charge units, and subtracting what
        // addCharge returns passes any amount a construct did not take on to the next one.
        double remaining = spend * perMagicule; // already in charge units
        for (AbstractConstructEntity construct : candidates){
            if (remaining <= 0) break;
            remaining -= construct.addCharge(remaining);
            // Every fourth pulse, only the constructs reached before the budget ran out show the
            // visual pulse.
            if (ticksHeld % 20 == 0){
                construct.pulse();
            }
        }
        // Once per second of a successful pulse, the skill plays a sound, swings the arm and adds
        // one mastery point.
        if (ticksHeld % 20 == 0){
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9F, 1.2F);
            entity.swing(InteractionHand.MAIN_HAND, true);
            instance.addMasteryPoint(entity);
        }
        return true;
    }


    /**
     * Issues a golem command to the player's constructs. In single mode the
     * command goes to the looked-at construct, or for ATTACK to the owned
     * construct closest to the looked-at target.
     *
     * @param singleTarget address one construct instead of every one nearby.
     */
    public static void command(ServerPlayer player, int modeOrdinal, boolean singleTarget){
        // Players without the skill and dead players are ignored with no message.
        if (!has(player) || !player.isAlive()) return;
        GolemancyConfig cfg = GolemancyConfig.get();
        GolemMode mode = GolemMode.byOrdinal(modeOrdinal);
        List<AbstractConstructEntity> targets = new ArrayList<>();
        if (singleTarget){
            if (mode == GolemMode.ATTACK){
                // In ATTACK mode the skill picks the owned construct within commandRadius that is
                // nearest the looked-at target, and it picks nothing when no target is within
                // commandRange.
                LivingEntity hostile = GolemCommands.lookedAtTarget(player, cfg.commandRange);
                AbstractConstructEntity chosen = hostile == null ? null
                        : GolemCommands.closestTo(
                                GolemCommands.owned(player, cfg.commandRadius), hostile);
                if (chosen != null) targets.add(chosen);
            } else {
                // In any other mode only the construct under the player's view within commandRange
                // is addressed.
                AbstractConstructEntity looked = GolemCommands.lookedAtConstruct(player, cfg.commandRange);
                if (looked != null) targets.add(looked);
            }
        } else {
            // every owned construct within the command radius
            targets.addAll(GolemCommands.owned(player, cfg.commandRadius));
        }
        if (targets.isEmpty()){
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.command_golem.fail.none")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // issue returns how many constructs accepted, and when that is zero or less the fail key
        // follows the mode: no_target for ATTACK, no_job for WORK, dormant for the rest.
        int accepted = GolemCommands.issue(player, targets, mode, cfg.commandRange);
        if (accepted <= 0){
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.command_golem.fail." + (mode == GolemMode.ATTACK ? "no_target"
                            : mode == GolemMode.WORK ? "no_job" : "dormant"))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        player.displayClientMessage(Component.translatable("trnightmare.magic.command_golem.done",
                mode.displayName(), accepted).withStyle(ChatFormatting.AQUA), true);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, 0.6F, 1.4F);
        // every successful command grants mastery
        ManasSkillInstance instance = of(player);
        if (instance != null) instance.addMasteryPoint(player);
    }
}
