/*
 * Runs a four-mode ultimate skill: each key press on the server runs one of four actions, picked
 * by the instance's current mode. Modes 1 and 2 flip a Holy/Demonic tag pair, on the holder or on
 * every nearby subordinate, both through toggleAlignment. Mode 3 hands a targeted entity to the
 * holder's learned PossessionSkill, after checking spirit form and that skill's private canPossess
 * test. Mode 4 deals spiritual damage that starts at 50000 and drops by 10000 for each protective
 * trait the target has, then sets a cooldown. Mode cycling, mode names and dispatch all use the
 * same range, 1 to 4.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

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
    private static final UUID DIMENSIONAL_BARRIER_UUID = UUID.fromString("a923c67c-b98c-4e2b-bdb1-820501003a45");

    public NecronomiconSkill() {
        super(Skill.SkillType.ULTIMATE);
    }
    public ResourceLocation getSkillIcon(){ return new ResourceLocation("trnightmare","textures/skill/necronomicon.png");}
    @Override
    public int modes() {
        return 4;
    }
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        // Cycles through 1..4 and wraps both ways: forward from 4 gives 1, reverse from 1 gives 4,
        // and any other mode steps by one. For example, mode 2 goes to 3 forward and to 1 in
        // reverse.
        return reverse ? (mode == 1 ? 4 : mode - 1) : (mode == 4 ? 1 : mode + 1);
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.necronomicon.mode.swap");
            case 2 -> Component.m_237115_("trnightmare.skill.necronomicon.mode.legion");
            case 3 -> Component.m_237115_("trnightmare.skill.necronomicon.mode.possess");
            case 4 -> Component.m_237115_("trnightmare.skill.necronomicon.mode.mental_crush");
            // Any mode number outside 1 to 4 gets the default component instead of a translation
            // key.
            default -> Component.m_237119_();
        };
    }
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities and entities that are not ServerPlayer get no effect, since the
        // first three modes need a ServerPlayer.
        if (!(entity instanceof ServerPlayer player)) return;

        Level level = entity.m_9236_();

        // A mode outside 1 to 4 matches no case, so the press does nothing.
        switch (instance.getMode()) {
            case 1 -> swapAlignment(player);
            case 2 -> legionSwap(player);
            case 3 -> possess(player);
            case 4 -> castMentalCrush(instance, entity, level);
        }
    }

    private void swapAlignment(LivingEntity entity) {
        // The alignment is kept in the entity's own tags, so each holder swaps only their own.
        toggleAlignment(entity);
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.alignment_swapped")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }

    }
    private void legionSwap(ServerPlayer player){
        // Collects every living entity within 128.0 of the player's box that SkillHelper counts as
        // the player's subordinate; the player is excluded explicitly.
        List<LivingEntity> subs = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(128.0),
                e -> e != player && SkillHelper.isSubordinate(player, e));
        for (LivingEntity sub : subs) {
            toggleAlignment(sub);
        }
        // The message is sent even when no subordinate was found and nothing changed.
        player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.alignment_swapped_all")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    private void possess(ServerPlayer player) {
        Level level = player.f_19853_;
        // Searches up to 5.0 blocks; a missing target, or one that fails either of the two entity
        // checks below, ends the call with no message.
        LivingEntity target = SkillHelper.getTargetingEntity(player, 5.0, false);
        if (target == null || !target.m_6084_() || target.m_7307_(player)) return;

        // Get the possession skill instance from the player's learned skills
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(i -> i.getSkill() instanceof PossessionSkill)
                .findFirst().orElse(null);
        // The stream already filtered by type, so this check mainly binds the cast skill. A null
        // here means the player has learned no PossessionSkill, which gets the red failure
        // message.
        if (instance == null || !(instance.getSkill() instanceof PossessionSkill skill)) {
            player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.failed_possess")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        // Check spirit form
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            if (!cap.isSpiritualForm()) {
                player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.not_in_spirit_form")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            // Use reflection to call canPossess
            boolean canPossess = false;
            try {
                // canPossess is looked up by name and by the parameter types (LivingEntity,
                // Player) on PossessionSkill itself. A lookup or invocation failure is printed and
                // reported in dark red, while a plain refusal is reported in gray, so the colour
                // tells the two cases apart.
                Method method = PossessionSkill.class.getDeclaredMethod("canPossess", LivingEntity.class, Player.class);
                method.setAccessible(true);
                canPossess = (boolean) method.invoke(skill, target, player);
            } catch (Exception e) {
                e.printStackTrace();
                player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.failed_possess")
                        .m_130940_(ChatFormatting.DARK_RED));
                return;
            }

            if (!canPossess) {
                player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.failed_possess")
                        .m_130940_(ChatFormatting.GRAY));
                return;
            }

            // Delegates to the possession skill's own press handler, passing that skill's instance
            // rather than this one; the success message names the target found here.
            skill.onPressed(instance, player); // Possess
            player.m_213846_(Component.m_237110_("skill.holy_demonic_inversion.gained", target.m_7755_())
                    .m_130940_(ChatFormatting.AQUA));
        });
    }



    private void castMentalCrush(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Check if the player has enough magicule to activate the skill
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        // Get the target entity within 8 block range
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null)
            return;

        // If the target is invulnerable, abort the mental crush skill
        if(target.m_20147_())
            return;

        // Five independent checks each subtract 10000, so damage ranges from 50000 down to 0.
        // Example: a spiritual-form player with a learned ultimate skill and more EP than the
        // caster takes 50000 − 3 × 10000 = 20000.
        float damage = 50000;

        // If the target is a spiritual form, reduce damage by 10000
        if (target instanceof Player player && TensuraPlayerCapability.isSpiritualForm(player)) damage -= 10000;

        // If the target is a divine race, reduce damage by 10000
        if (TensuraPlayerCapability.getRace(target) != null && TensuraPlayerCapability.getRace(target).isDivine())
            damage -= 10000;

        // If the target is a True Demon Lord or True Hero, reduce damage by 10000
        if (target instanceof Player p && (TensuraPlayerCapability.isTrueDemonLord(p) || TensuraPlayerCapability.isTrueHero(p)))
            damage -= 10000;

        // If the target has a learned ultimate skill, reduce damage by 10000
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        // Only learned skills that are Skill subclasses count; any other skill type is dropped by
        // the filter before the ULTIMATE type check.
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(s -> s instanceof Skill)
                .map(s -> (Skill) s)
                .anyMatch(s -> s.getType() == Skill.SkillType.ULTIMATE);

        if (hasUltimateSkill) damage -= 10000;

        // If the target's EP is higher than the caster's, reduce damage by 10000
        double targetEP = TensuraEPCapability.getEP(target);
        double casterEP = TensuraEPCapability.getEP(entity);
        // Equal EP gives no reduction; only a strictly higher target EP does.
        if (targetEP > casterEP) damage -= 10000;

        // Swing the main hand and apply the spiritual damage
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        // The caster is the damage source. The cooldown of 60 is set only after this hit, so every
        // early return above leaves the skill off cooldown.
        DamageSourceHelper.directSpiritualHurt(target, entity, damage, 0.0F);

        // Set the skill cooldown to 60
        instance.setCoolDown(60);

        // Play sound and particle effects on the server
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 1.0F);
        // The particles spawn around the target, while the sound plays at the caster's position.
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123809_, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123762_, 1.0D);
    }

    private void toggleAlignment(LivingEntity target) {
        Set<String> tags = target.m_19880_();
        // Holy is checked first, so an entity tagged both Holy and Demonic ends with only Demonic.
        // An untagged entity becomes Holy, and repeated calls then alternate between the two tags.
        if (tags.contains("Holy")) {
            tags.remove("Holy");
            tags.add("Demonic");
        } else if (tags.contains("Demonic")) {
            tags.remove("Demonic");
            tags.add("Holy");
        } else {
            // Default to Holy if neither tag exists
            tags.add("Holy");
        }
    }
}
