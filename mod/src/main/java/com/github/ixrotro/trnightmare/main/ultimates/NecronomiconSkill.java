/*
 * Defines an ultimate skill with four key-press modes, which nextMode cycles and onPressed
 * dispatches, and which act only for server-side players. The modes are: flip a holy/demonic
 * setting kept on this skill object; flip Holy/Demonic tags on the presser's subordinates; drive
 * the presser's learned possession skill against the entity they look at; and a spiritual strike
 * whose base damage shrinks for each trait the target has. The first mode's result lives in this
 * object's fields, not in the skill instance or in player data.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.RaceTraitCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class NecronomiconSkill extends Skill {
    private static final UUID DIMENSIONAL_BARRIER_UUID =
            UUID.fromString("a923c67c-b98c-4e2b-bdb1-820501003a45");

    /**
     * Two-state alignment, where toggle returns the opposite constant: HOLY becomes DEMONIC and
     * DEMONIC becomes HOLY.
     */
    private enum AlignmentMode {
        HOLY, DEMONIC;

        public AlignmentMode toggle() {
            return this == HOLY ? DEMONIC : HOLY;
        }
    }

    /**
     * Held on the skill object itself and flipped by swapAlignment; it starts as HOLY.
     */
    private AlignmentMode mode = AlignmentMode.HOLY;
    private boolean toggled = false;

    public NecronomiconSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/necronomicon.png");
    }

    public int getModes(ManasSkillInstance instance) {
        return 4; // Swap / Legion / Possess / Mental Crush
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions using the instance's mode count. With four modes, moving
        // forward from 3 gives 0, and moving in reverse from 0 gives 3.
        return reverse
                ? (mode == 0 ? instance.getModes() - 1 : mode - 1)
                : (mode == instance.getModes() - 1 ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The indices match the onPressed dispatch. Any other index gets an empty name.
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.necronomicon.mode.swap");
            case 1 -> Component.translatable("trnightmare.skill.necronomicon.mode.legion");
            case 2 -> Component.translatable("trnightmare.skill.necronomicon.mode.possess");
            case 3 -> Component.translatable("trnightmare.skill.necronomicon.mode.mental_crush");
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        Level level = entity.level();
        // Dispatches on the active mode read from the instance, not on the mode parameter. Values
        // outside 0–3 match no case and do nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> swapAlignment(player);
            case 1 -> legionSwap(player);
            case 2 -> possess(player);
            case 3 -> castMentalCrush(instance, entity, level);

        }
    }

    /**
     * Only this object's alignment field changes. The confirmation message goes only to server
     * players.
     */
    private void swapAlignment(LivingEntity entity) {
        toggled = true;
        mode = mode.toggle();
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.alignment_swapped")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /**
     * Toggles every subordinate that the helper returns. The single summary message is sent even
     * when the list is empty.
     */
    private void legionSwap(ServerPlayer player) {
        List<LivingEntity> subs = LegacySkillHelper.getSubordinatesOwnedBy(player);
        for (LivingEntity sub : subs) {
            toggleAlignment(sub);
        }
        player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.alignment_swapped_all")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    private void possess(ServerPlayer player) {
        Level level = player.level();
        // Looks for a target within 5 blocks. Missing, dead or allied targets end the press
        // silently, with no message.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(player, 5, false);

        if (target == null || !target.isAlive() || target.isAlliedTo(player)) return;

        // Uses the first learned skill that is a PossessionSkill. Without one, the press fails
        // with a red message.
        ManasSkillInstance possessionInstance = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(si -> si.getSkill() instanceof PossessionSkill)
                .findFirst().orElse(null);

        if (possessionInstance == null || !(possessionInstance.getSkill() instanceof PossessionSkill skill)) {
            player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.failed_possess")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // If the player has no capability, the lambda never runs and nothing happens. Spiritual
        // form is required before any possession check.
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            if (!cap.isSpiritualForm()) {
                player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.not_in_spirit_form")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            boolean canPossess = false;
            // PossessionSkill's canPossess is reached through reflection. If the lookup or the
            // call throws, the player gets a dark-red failure message and possession is not
            // attempted.
            try {
                Method method = PossessionSkill.class.getDeclaredMethod("canPossess", LivingEntity.class, Player.class);
                method.setAccessible(true);
                canPossess = (boolean) method.invoke(skill, target, player);
            } catch (Exception e) {
                e.printStackTrace();
                player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.failed_possess")
                        .withStyle(ChatFormatting.DARK_RED));
                return;
            }

            // A gray message means the possession skill itself refused this target.
            if (!canPossess) {
                player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.failed_possess")
                        .withStyle(ChatFormatting.GRAY));
                return;
            }

            // Hands the actual possession to the possession skill's own key handler, using key 0
            // and mode 0.
            skill.onPressed(possessionInstance, player, 0, 0);
            player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.gained", target.getName())
                    .withStyle(ChatFormatting.AQUA));
        });
    }



    /**
     * Starts at 50,000 damage and takes off 10,000 for each condition the target meets. The
     * conditions are: a player in spiritual form, a divine race, a player who is a true demon lord
     * or true hero, holding any ultimate skill, and having more EP than the caster. Each condition
     * counts at most once, so meeting all five leaves 0. For example, a true-hero player in
     * spiritual form with higher EP takes 50,000 − 30,000 = 20,000.
     */
    private void castMentalCrush(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // The magicule check runs before targeting, so it happens even when the strike then finds
        // no target.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 8, false);
        // Reach is 8 blocks. Returning here skips the cooldown, sound and particles.
        if (target == null || target.isInvulnerable()) return;

        float damage = 50_000.0F;

        if (target instanceof Player player && TensuraPlayerCapability.isSpiritualForm(player)) {
            damage -= 10_000.0F;
        }
        ManasRace race = TensuraPlayerCapability.getRace(target);
        if (race != null && RaceTraitCompat.isDivine(race)) {
            damage -= 10_000.0F;
        }
        if (target instanceof Player player &&
                (TensuraPlayerCapability.isTrueDemonLord(player) || TensuraPlayerCapability.isTrueHero(player))) {
            damage -= 10_000.0F;
        }

        var targetStorage = SkillAPI.getSkillsFrom(target);
        // The instanceof filter keeps learned skills that are not Skill subclasses out of the type
        // check.
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);

        if (hasUltimateSkill) {
            damage -= 10_000.0F;
        }

        double targetEP = TensuraEPCapability.getEP(target);
        double casterEP = TensuraEPCapability.getEP(entity);
        if (targetEP > casterEP) {
            damage -= 10_000.0F;
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        TensuraDamageHelper.directSpiritualHurt(target, entity, damage, 0.0F);

        // The cooldown is set only after the damage call, so a strike that hits always starts it.
        SkillInstanceCompat.setCooldownForInstance(instance, 60);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 1.0D);
    }

    /**
     * Cycles one entity's alignment tags: Holy becomes Demonic, Demonic becomes Holy, and an
     * entity with neither tag gains Holy. The Holy branch is checked first, so an entity holding
     * both tags loses Holy, keeps Demonic, and ends with only Demonic. The tags are edited in the
     * set that getTags returns.
     */
    private void toggleAlignment(LivingEntity target) {
        Set<String> tags = target.getTags();
        if (tags.contains("Holy")) {
            tags.remove("Holy");
            tags.add("Demonic");
        } else if (tags.contains("Demonic")) {
            tags.remove("Demonic");
            tags.add("Holy");
        } else {
            // Neutral entities become Holy by default
            tags.add("Holy");
        }
    }

}
