/*
 * Applies a draconic terror. Registered modifiers cut max health by 25% and speed by 5%. Every 40
 * ticks the tick clamps health, scales its harm by an effective amplifier and removes flight from
 * players who have no exemption. From amplifier 3 it also deals a curse hit equal to max health,
 * which can turn a weak player into a Wight. The effective amplifier is the real one minus 2 when
 * Abnormal Condition Resistance is toggled. A separate client entry point plays heartbeats whose
 * tempo depends on the amplifier.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.item.armor.custom.HolyArmamentsArmorItem;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.demon.LesserDaemonRace;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class DragonMaddnessEffect extends TensuraMobEffect {
    private static final ResourceLocation DRAGON_MADNESS_HEALTH = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_madness_health");
    private static final ResourceLocation DRAGON_MADNESS_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_madness_speed");

    public DragonMaddnessEffect(MobEffectCategory category, int color) {
        super(category, color);

        this.addAttributeModifier(Attributes.MAX_HEALTH, DRAGON_MADNESS_HEALTH, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, DRAGON_MADNESS_SPEED, -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Max health drops by a quarter while the effect is active, so current health can exceed
        // it and is pulled back down.
        if (entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }
        // Only this local copy is lowered, and every threshold below compares against it: raw
        // amplifier 5 with the resistance toggled behaves as 3.
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get())) amplifier -= 2;

        Player source;
        // The tiers add up: amplifier 4 and above adds insanity damage, and 9 and above adds fear
        // damage on top.
        if (amplifier >= 4) {
            source = TensuraEffectsCompat.getEffectSource(entity, this);
            if (source != null && entity instanceof Player target) {
                // Insanity hits only player targets within 7 blocks of the source; amplifier 5
                // deals 2 * (5 - 3) = 4.
                if (target.distanceTo(source) < 7.0F) {
                    target.hurt(LegacyTensuraDamageSources.insanity(source), 2.0F * (amplifier - 3));
                }
            }

            if (amplifier >= 9) {
                // Amplifier 10 gives 3 * (10 - 8) = 6 fear damage.
                float damage = 3.0F * (amplifier - 8);

                if (source == null) {
                    entity.hurt(LegacyTensuraDamageSources.fear(entity.level()), damage);
                } else {
                    entity.hurt(LegacyTensuraDamageSources.fear(source), damage);
                    // On the server, a player target also goes through applyMajinChance when the
                    // source is using Demon Lord Haki.
                    if (!entity.level().isClientSide() && entity instanceof Player player &&
                            DragonMaddnessEffect.usingDemonLordHaki(source)) {
                        RaceHelper.applyMajinChance(player);
                    }
                }
            }
        }

        if (entity instanceof Player player) {
            // Flight is removed only from a player who is flying and meets none of the exemptions
            // in canStillFly. onUpdateAbilities sends the changed abilities to the client.
            if (player.getAbilities().flying && !DragonMaddnessEffect.canStillFly(player)) {
                player.getAbilities().flying = false;
                player.getAbilities().mayfly = false;
                player.onUpdateAbilities();
            }
        }

        if (amplifier >= 3) {
            // The curse deals damage equal to full max health. Only a hit that lands, as reported
            // by hurt, leads on to the Wight check.
            if (entity.hurt(LegacyTensuraDamageSources.curse(entity.level()), entity.getMaxHealth())) {
                DragonMaddnessEffect.wightTransformation(entity);
            }
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 40 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }

    /**
     * Heartbeat cues while Dragon Maddness is applied.
     * Amplifier below 2 uses a slow interval (14 ticks), amplifier >= 2 switches to a fast interval (4 ticks).
     */
    public static void onClientTick(Player player, float soundVolume) {
        MobEffectInstance reg = player.getEffect(NightmareMobEffects.DRAGONMADDNESS);

        if (reg != null) {
            int interval = (reg.getAmplifier() >= 2) ? 4 : 14;
            // The beat is keyed to the player's tick counter, so with interval 14 it plays when
            // tickCount is 0, 14, 28 and so on.
            if (player.tickCount % interval == 0) {
                playDragonMadnessHeartbeat(player, soundVolume, interval == 14);
            }
        }
    }

    /**
     * Spectators, creative players, spiritual form, bat mode, the Lesser Daemon race and a full
     * Holy Armaments set all keep flight.
     */
    private static boolean canStillFly(Player player) {
        if (player.isSpectator() || player.isCreative()) return true;
        if (TensuraPlayerCapability.isSpiritualForm(player)) return true;
        if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BATS_MODE))) return true;
        return (Object) TensuraPlayerCapability.getRace(player) instanceof LesserDaemonRace ||
                HolyArmamentsArmorItem.isFullSet(player);
    }

    private static void playDragonMadnessHeartbeat(Player player, float volume, boolean slowBeat) {
        // Slow beats use a lower pitch (0.85) than fast ones (1.15).
        player.playSound(SoundEvents.WARDEN_HEARTBEAT, volume, slowBeat ? 0.85F : 1.15F);
    }

    private static boolean usingDemonLordHaki(Player source) {
        // Check if the source is activating the Demon Lord Haki method.
        IAbility ability = TensuraStorages.getAbilityFrom(source);
        // Villain counts only when it is in the active preset and its active mode is 1. Otherwise
        // the result is whether Demon Lord Haki is in the active preset.
        if (ability.isAbilityInActivePreset(UniqueSkills.VILLAIN.get())) {
            Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(source).getSkill(UniqueSkills.VILLAIN.get());
            if (instance.isPresent()) {
                if (SkillInstanceCompat.getActiveMode(source, instance.get()) == 1) return true;
            }
        }
        return ability.isAbilityInActivePreset(ExtraSkills.DEMON_LORD_HAKI.get());
    }

    private static void wightTransformation(LivingEntity entity) {
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // Requires a server-side player whose health after the curse hit is below 5% of max; at 40
        // max health that means under 2.
        if (player.getHealth() >= player.getMaxHealth() * 0.05) return;
        var instOpt = RaceAPI.getRaceFrom(player).getRace();
        if (instOpt.isEmpty()) return;
        if (!DragonMaddnessEffect.canBecomeWight(player, instOpt.get())) return;

        ManasRace wightRace = TensuraRaces.WIGHT.get();
        // The race is switched to Wight before its intrinsic skills are read, and the player is
        // then marked majin.
        RaceHelper.evolveRace(player, wightRace, false, false);

        TensuraEPCapability.getFrom(player).ifPresent(ep -> ep.setMajin(true));

        RaceAPI.getRaceFrom(player).getRace().ifPresent(wightInst -> {
            for (ManasSkill skill : wightRace.getIntrinsicSkills(wightInst, player)) {
                // Only skills that learnSkill reports as newly learned trigger the gold acquire
                // message. If toggleable, they are also toggled on and their toggle-on hook runs.
                if (LegacySkillHelper.learnSkill(player, skill)) {
                    player.displayClientMessage(
                            Component.translatable("tensura.skill.acquire", skill.getName()).withStyle(ChatFormatting.GOLD),
                            false
                    );
                    SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(si -> {
                        if (skill.canBeToggled(si, player)) {
                            si.setToggled(true);
                            skill.onToggleOn(si, player);
                        }
                    });
                }
            }
        });

        // Sends the changed race data to the client once all the changes are done.
        TensuraPlayerCapability.sync(player);
    }

    private static boolean canBecomeWight(Player player, ManasRaceInstance instance) {
        // A player who is already majin, or whose race instance lists any previous evolution,
        // cannot become a Wight.
        if (TensuraEPCapability.isMajin(player)) return false;

        return instance.getPreviousEvolutions(player).isEmpty();
    }
}
