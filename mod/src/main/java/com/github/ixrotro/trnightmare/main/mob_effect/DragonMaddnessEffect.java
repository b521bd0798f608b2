/*
 * Imposes a worsening madness: lower max health and speed while active, plus amplifier-gated
 * punishments every 40 ticks. A toggled abnormal condition resistance lowers the working amplifier
 * by 2 before any threshold is checked. Higher levels add insanity damage near the source player,
 * fear damage that may push the target toward majin, and a curse hit worth full max health. That
 * hit can turn a low-health, unevolved, non-majin player into a Wight. Players also lose flight
 * unless another ability lets them fly. A client hook plays a heartbeat paced by the amplifier.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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
    /**
     * Ids for the constructor's modifiers: -25% max health and -5% movement speed, both scaling
     * the final value.
     */
    private static final ResourceLocation DRAGON_MADNESS_HEALTH = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_madness_health");
    private static final ResourceLocation DRAGON_MADNESS_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_madness_speed");

    public DragonMaddnessEffect(MobEffectCategory category, int color) {
        super(category, color);
        this.addAttributeModifier(Attributes.MAX_HEALTH, DRAGON_MADNESS_HEALTH, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, DRAGON_MADNESS_SPEED, -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        // The -25% max health modifier can leave current health above the new maximum, so it is
        // clamped down on each firing.
        if (livingEntity.getHealth() > livingEntity.getMaxHealth())
            livingEntity.setHealth(livingEntity.getMaxHealth());
        // The reduction is local to this call: amplifier 5 with the resistance toggled acts as 3,
        // and every threshold below uses the reduced value.
        if (SkillUtils.isSkillToggled(livingEntity, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()))
            amplifier -= 2;
        if (amplifier >= 4) {
            Player source = TensuraEffectsCompat.getEffectSource(livingEntity, this);
            // Only player targets within 7 blocks of the source player take insanity damage:
            // amplifier 4 deals 2, amplifier 6 deals 6.
            if (source != null && livingEntity instanceof Player target && target.distanceTo(source) < 7) {
                target.hurt(LegacyTensuraDamageSources.insanity(source), 2F * (amplifier - 3));
            }

            if (amplifier >= 9) {
                // Amplifier 9 deals 3, amplifier 11 deals 9; without a source player the fear
                // comes from the level.
                float damage = 3F * (amplifier - 8);
                if (source == null) {
                    livingEntity.hurt(LegacyTensuraDamageSources.fear(livingEntity.level()), damage);
                } else {
                    livingEntity.hurt(LegacyTensuraDamageSources.fear(source), damage);
                    // The majin chance is rolled only on the server, for player targets, while the
                    // source uses Villain in mode 1 or has Demon Lord Haki in its active preset.
                    if (!livingEntity.level().isClientSide() &&
                            livingEntity instanceof Player player &&
                            usingDemonLordHaki(source)) RaceHelper.applyMajinChance(player);
                }
            }
        }
        // Flight is cut at any amplifier; mayfly is cleared too, and onUpdateAbilities sends the
        // change to the client.
        if (livingEntity instanceof Player player && player.getAbilities().flying) {
            if (!canStillFly(player)) {
                player.getAbilities().flying = false;
                player.getAbilities().mayfly = false;
                player.onUpdateAbilities();
            }
        }

        // The curse hit equals max health; the Wight check runs only when hurt reports that damage
        // was taken.
        if (amplifier >= 3 && livingEntity.hurt(LegacyTensuraDamageSources.curse(livingEntity.level()), livingEntity.getMaxHealth()))
            wightTransformation(livingEntity);

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return (duration % 40) == 0;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
    /**
     * Amplifier 2 or more beats every 4 ticks at pitch 1.15; lower levels beat every 14 ticks at
     * 0.85; nothing plays without the effect.
     */
    public static void onClientTick(Player player, float soundVolume) {
        MobEffectInstance instance = player.getEffect(NightmareMobEffects.DRAGONMADDNESS);
        if (instance != null) {
            int interval = instance.getAmplifier() >= 2 ? 4 : 14;
            if (player.tickCount % interval == 0)
                playDragonMadnessHeartbeat(player, soundVolume, interval == 14);
        }
    }
    /**
     * Creative or spectator mode, spiritual form, bat mode, the Lesser Daemon race or a full Holy
     * Armaments set let a player keep flying.
     */
    private static boolean canStillFly(Player player) {
        if (player.isSpectator() || player.isCreative()) return true;
        if (TensuraPlayerCapability.isSpiritualForm(player)) return true;
        if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BATS_MODE))) return true;
        return (Object) TensuraPlayerCapability.getRace(player) instanceof LesserDaemonRace
                || HolyArmamentsArmorItem.isFullSet(player);
    }

    private static void playDragonMadnessHeartbeat(Player player, float volume, boolean slowBeat) {
        player.playSound(SoundEvents.WARDEN_HEARTBEAT, volume, slowBeat ? 0.85F : 1.15F);
    }

    /**
     * Villain counts only when it is in the active preset and its active mode is 1; otherwise the
     * result is whether Demon Lord Haki is in the active preset.
     */
    private static boolean usingDemonLordHaki(Player source) {
        IAbility ability = TensuraStorages.getAbilityFrom(source);
        if (ability.isAbilityInActivePreset(UniqueSkills.VILLAIN.get())) {
            Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(source).getSkill(UniqueSkills.VILLAIN.get());
            if (instance.isPresent() && SkillInstanceCompat.getActiveMode(source, instance.get()) == 1) return true;
        }
        return ability.isAbilityInActivePreset(ExtraSkills.DEMON_LORD_HAKI.get());
    }

    private static void wightTransformation(LivingEntity livingEntity) {
        if (livingEntity.level().isClientSide()) return;
        if (livingEntity instanceof Player player) {
            //Checks
            if (player.getHealth() >= player.getMaxHealth() * 0.05) return;
            Optional<ManasRaceInstance> instOpt = RaceAPI.getRaceFrom(player).getRace();
            if (instOpt.isEmpty() || !canBecomeWight(player, instOpt.get())) return;

            ManasRace wightRace = TensuraRaces.WIGHT.get();
            // The race is evolved first so the lookup below returns the Wight instance whose
            // intrinsic skills are granted.
            RaceHelper.evolveRace(player, wightRace, false, false);
            // Marking the player majin also makes canBecomeWight fail from now on, so the
            // transformation cannot repeat.
            TensuraEPCapability.getFrom(player).ifPresent(ep -> ep.setMajin(true));

            RaceAPI.getRaceFrom(player).getRace().ifPresent(wightInst -> {
                for (ManasSkill skill : wightRace.getIntrinsicSkills(wightInst, player)) {
                    // Only skills that learnSkill reports as learned get the message and, when
                    // toggleable, are switched on at once.
                    if (LegacySkillHelper.learnSkill(player, skill)) {
                        player.displayClientMessage(Component.translatable("tensura.skill.acquire", skill.getName()).withStyle(ChatFormatting.GOLD), false);
                        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(si -> {
                            if (skill.canBeToggled(si, player)) {
                                si.setToggled(true);
                                skill.onToggleOn(si, player);
                            }
                        });
                    }
                }
            });
            TensuraPlayerCapability.sync(player);
        }
    }
    private static boolean canBecomeWight(Player player, ManasRaceInstance instance) {
        // Only a non-majin player whose race has no previous evolutions qualifies.
        if (TensuraEPCapability.isMajin(player)) return false;
        return instance.getPreviousEvolutions(player).isEmpty();
    }
}
