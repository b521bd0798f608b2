/*
 * A unique skill with four pressed modes: spawning a copy of the user, a barrier that blocks dark
 * damage, commanding weaker nearby mobs, and copying skills from subordinates. Three configured id
 * lists (angelic, demonic, demonic-ultimate) decide who is affected: nearby angelic-only creatures
 * drop aggression when the holder is hurt, demonic holders are skipped by the command mode, and no
 * demonic skill can be copied. The barrier mode and the static attack handler share state only
 * through a flag in the player's persistent data, which the mode sets and the handler reads on
 * each attack.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.entity.template.TensuraHorseEntity;
import com.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DominatorSkill extends Skill {
    /**
     * The three lists are fetched from the config once, when the class is initialised, and every
     * later check reuses these references.
     */
    private static final List<String> ANGELIC_SKILLS = (List) NightmareMechanicConfig.INSTANCE.AngelicSkillsConfig.get();
    private static final List<String> DEMONIC_SKILLS = (List) NightmareMechanicConfig.INSTANCE.DemonicSkillsConfig.get();
    private static final List<String> DEMONIC_ULT_SKILLS = (List) NightmareMechanicConfig.INSTANCE.DemonicUltConfig.get();
    /**
     * A fixed UUID lets heavenlyBarrier find the modifier it added earlier and remove it, so a
     * repeat press replaces the old bonus instead of adding a second modifier with the same UUID.
     */
    private static final UUID HEAVENLY_BARRIER_UUID = UUID.fromString("1a84a27e-5706-11ee-8c99-0242ac120002");
    /**
     * Key of the boolean in the player's persistent data; heavenlyBarrier writes it and
     * onHeavenlyBarrierBlockDarkDamage reads it.
     */
    public static final String HEAVENLY_BARRIER_TAG = "HeavenlyBarrierActive";

    public DominatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/dominator.png");
    }

    /**
     * Returns false for anything that is not a Skill or has no registry id; otherwise returns true
     * unless the id string appears in either demonic list. totalDomination uses it as its filter
     * on copied skills.
     */
    public static boolean canGain(ManasSkill manasSkill) {
        if (manasSkill instanceof Skill skill) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getKey(skill);
            return id != null
                    && !DEMONIC_SKILLS.contains(id.toString())
                    && !DEMONIC_ULT_SKILLS.contains(id.toString());
        }
        return false;
    }

    /**
     * Only server players act; a mode outside 1 to 4 matches no case and does nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        switch (instance.getMode()) {
            case 1 -> angelicIncarnation(player);
            case 2 -> heavenlyBarrier(player);
            case 3 -> kingsCommand(player, instance);
            case 4 -> totalDomination(player);
        }
    }

    /**
     * Runs for player holders only. Every living entity in the box widened by 12.0 around the
     * holder is checked, not just the one that dealt the damage.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        List<LivingEntity> nearby = entity.f_19853_.m_45976_(LivingEntity.class, entity.m_20191_().m_82400_(12.0));

        for (LivingEntity attacker : nearby) {
            // Skips the holder itself and entities failing the m_6084_ check.
            if (attacker == entity || !attacker.m_6084_()) continue;

            // An entity with both angelic and demonic skills keeps its aggression; only
            // angelic-only ones are calmed.
            if (hasAnySkill(attacker, ANGELIC_SKILLS) && !hasAnySkill(attacker, DEMONIC_SKILLS)) {
                attacker.m_6703_(null); // Remove aggro
                // A mob's target is cleared only when it is this player, so a mob chasing someone
                // else keeps that target.
                if (attacker instanceof Mob mob && mob.m_5448_() == player) mob.m_6710_(null);
            }
        }
    }



    /**
     * Builds a clone carrying this skill, the player's stats, skills, equipment and effects,
     * assigns the player's UUID through m_21816_, and places it at the player's position and
     * rotation.
     */
    private void angelicIncarnation(ServerPlayer player) {
        Level level = player.f_19853_;

        CloneEntity angelicDouble = new CloneEntity(TensuraEntityTypes.CLONE_SLIM.get(), level);
        angelicDouble.setSkill(this);
        angelicDouble.copyStatsAndSkills(player, true);

        angelicDouble.m_20242_(true);
        angelicDouble.m_146915_(true);
        angelicDouble.m_21816_(player.m_20148_());

        angelicDouble.m_6593_(Component.m_237113_("§f[Angelic Incarnation]"));
        angelicDouble.m_20340_(true);

        // Position & rotation
        angelicDouble.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        CloneEntity.copyRotation(player, angelicDouble);

        angelicDouble.copyEquipments(player);
        CloneEntity.copyEffects(player, angelicDouble);

        // The clone is added to the level only after its position, rotation, equipment and effects
        // have been set.
        level.m_7967_(angelicDouble);

        player.m_213846_(Component.m_237113_("§bYou have incarnated an Angelic Body."));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.25F);
        TensuraParticleHelper.addServerParticlesAroundSelf(angelicDouble, ParticleTypes.f_123810_, 1.5);
    }


    /**
     * Sets the barrier bonus to 1.5 times the value from m_21233_; if that returns 20, the
     * modifier adds 30. When the player has no barrier attribute no modifier is added, but the
     * flag is still set.
     */
    private void heavenlyBarrier(ServerPlayer player) {
        AttributeInstance barrierAttr = player.m_21051_(TensuraAttributeRegistry.BARRIER.get());

        if (barrierAttr != null) {
            AttributeModifier existing = barrierAttr.m_22111_(HEAVENLY_BARRIER_UUID);
            // The old modifier is removed before the new one is added, so pressing twice leaves
            // one bonus of the latest size rather than two.
            if (existing != null) {
                barrierAttr.m_22130_(existing);
            }

            double barrierAmount = player.m_21233_() * 1.5;
            AttributeModifier heavenlyBarrier = new AttributeModifier(
                    HEAVENLY_BARRIER_UUID,
                    "Heavenly Barrier",
                    barrierAmount,
                    AttributeModifier.Operation.ADDITION
            );
            barrierAttr.m_22125_(heavenlyBarrier);
        }

        // Tag the player as having Heavenly Barrier active
        player.getPersistentData().m_128379_(HEAVENLY_BARRIER_TAG, true);

        player.m_213846_(Component.m_237113_("§bHeavenly Barrier deployed."));
        player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.25F);
        TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.f_123809_, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.f_123810_, 1.5);
    }

    /**
     * Returns early for events already canceled, non-player targets, players without the flag and
     * damage that is not dark. In the remaining case the whole attack event is canceled, so the
     * player takes nothing from that hit and only a sound plays.
     */
    @SubscribeEvent
    public static void onHeavenlyBarrierBlockDarkDamage(LivingAttackEvent event) {
        if (event.isCanceled()) return;

        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;

        // Barrier state is tracked via persistent data
        if (!player.getPersistentData().m_128471_(HEAVENLY_BARRIER_TAG)) return;

        // Check if damage is Dark type
        if (!DamageSourceHelper.isDarkDamage(event.getSource())) return;

        // Cancel the damage
        event.setCanceled(true);

        // Feedback
        player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 0.8F);

    }

    /**
     * Sorts each eligible mob within the box widened by 16.0 into two tiers by its EP against the
     * user's magicule. With userMP 1000 and no resistance, EP up to 250 is mind-controlled and EP
     * over 250 up to 500 is made neutral; resistance subtracts userMP/5 (200), dropping the limits
     * to 50 and 300. Each affected target costs 80 plus its EP, so EP 200 costs 280.
     */
    private void kingsCommand(ServerPlayer player, ManasSkillInstance instance) {
        Level level = player.f_19853_;
        double userMP = TensuraPlayerCapability.getMagicule(player);
        UUID userId = player.m_20148_();

        List<LivingEntity> nearby = level.m_45976_(LivingEntity.class, player.m_20191_().m_82400_(16.0));

        for (LivingEntity target : nearby) {
            // Non-mobs, the player, demonic skill holders and targets failing
            // CharmSkill.canMindControl are skipped before any EP check.
            if (!(target instanceof Mob mob) || target == player ||
                    hasAnySkill(target, DEMONIC_SKILLS) ||
                    !CharmSkill.canMindControl(target, level)) continue;

            double targetEP = TensuraEPCapability.getEP(target);
            double resisted = SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                    ? userMP / 5.0
                    : 0.0;

            // A target with spiritual attack nullification toggled on is skipped in both tiers,
            // whatever its EP.
            if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) continue;

            if (targetEP <= (userMP / 4) - resisted) {
                // If outOfMagicule reports true for this target's cost, only this target is
                // skipped and the loop goes on to the others.
                if (SkillHelper.outOfMagicule(player, 80 + targetEP)) continue;

                SkillHelper.checkThenAddEffectSource(target, player, TensuraMobEffects.MIND_CONTROL.get(), 6000, 0, false, false, false, true);

                // Ownership changes only if the mind-control effect is present after the add
                // attempt, since checkThenAddEffectSource may not apply it.
                if (target.m_21023_(TensuraMobEffects.MIND_CONTROL.get())) {
                    TensuraEPCapability.getFrom(target).ifPresent(epCap -> {
                        epCap.setTemporaryOwner(userId);

                        // Tensura tamables and horses go through their own resetOwner; plain
                        // tamable animals are tamed and given the owner UUID directly; any other
                        // mob gets only the temporary owner set above.
                        if (target instanceof TensuraTamableEntity tensuraTamable) {
                            tensuraTamable.resetOwner(userId);
                        } else if (target instanceof TensuraHorseEntity tensuraHorse) {
                            tensuraHorse.resetOwner(userId);
                        } else if (target instanceof TamableAnimal tamableAnimal) {
                            tamableAnimal.m_7105_(true); // Force tame
                            tamableAnimal.m_21816_(userId);
                        }
                    });

                    mob.m_21561_(false);
                    mob.m_6710_(null); // setTarget
                    mob.m_6593_(Component.m_237113_("§bControlled")); // setCustomName
                    player.m_21011_(InteractionHand.MAIN_HAND, true); // swing
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_12644_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(mob, ParticleTypes.f_123771_, 1.5);
                }
            } else if (targetEP <= (userMP / 2 - resisted)) {

                TensuraEPCapability.getFrom(target).ifPresent(epCap -> {
                    // Targets already neutral to this user cost nothing and get no repeat sound,
                    // particles or target reset.
                    if (!epCap.isTargetNeutral(userId) && !SkillHelper.outOfMagicule(player, 80 + targetEP)) {
                        epCap.addNeutralTarget(userId);
                        mob.m_21561_(false);
                        mob.m_6710_(null);
                        player.m_21011_(InteractionHand.MAIN_HAND, true);
                        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.25F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(mob, ParticleTypes.f_123809_, 1.0);
                    }
                });
            }
        }
        // The message and one mastery point come once per press, even when no target was affected.
        player.m_213846_(Component.m_237113_("§6King’s Command has taken effect."));
        instance.addMasteryPoint(player);
    }



    /**
     * For each subordinate not tagged NO_SKILL_PLUNDER and holding at least one angelic skill, the
     * player learns every skill of theirs that passes the filters below. Only the player's storage
     * is written, so the subordinate keeps what it had.
     */
    private void totalDomination(ServerPlayer player) {
        List<LivingEntity> subs = (List) SkillHelper.getSubordinateOwner((LivingEntity) player);
        SkillStorage playerStorage = SkillAPI.getSkillsFrom((LivingEntity) player);

        for (LivingEntity sub : subs) {
            if (sub.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_SKILL_PLUNDER)) continue;

            SkillStorage subStorage = SkillAPI.getSkillsFrom(sub);

            boolean hasAngelic = subStorage.getLearnedSkills().stream()
                    .map(ManasSkillInstance::getSkill)
                    .filter(skill -> skill instanceof Skill)
                    .anyMatch(skill -> ANGELIC_SKILLS.contains(((Skill) skill).getRegistryName().toString()));

            if (!hasAngelic) continue;

            for (ManasSkillInstance instance : subStorage.getLearnedSkills()) {
                if (!(instance.getSkill() instanceof Skill tensuraSkill)) continue;

                // Temporary skills, skills with negative mastery and this skill itself are never
                // copied.
                if (instance.isTemporarySkill() || instance.getMastery() < 0 || tensuraSkill == this)
                    continue;

                if (!canGain(tensuraSkill))
                    continue;

                // Skills the player already holds are skipped, so a skill shared by several
                // subordinates is learned once.
                if (playerStorage.getSkill(tensuraSkill).isPresent())
                    continue;

                SkillPlunderEvent event = new SkillPlunderEvent(sub, player, false, tensuraSkill);
                // The Forge event bus returns true when a listener cancels the plunder event, and
                // that skill is then skipped.
                if (MinecraftForge.EVENT_BUS.post(event)) continue;

                // Feedback and mastery follow only when learnSkill reports success.
                boolean success = SkillUtils.learnSkill(player, tensuraSkill);

                if (success) {
                    player.m_213846_(
                            Component.m_237110_(
                                    "trnightmare.skill.dominator.skills",
                                    tensuraSkill.getName()
                            ).m_130940_(ChatFormatting.GOLD)
                    );
                    player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.25F);
                    ((ServerLevel) player.f_19853_).m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + player.m_20206_() / 2.0, player.m_20189_(), 20, 0.3, 0.3, 0.3, 0.15);
                    // One mastery point per skill learned, so a subordinate yielding three skills
                    // gives three points.
                    playerStorage.getSkill(this).ifPresent(self -> self.addMasteryPoint(player));
                }
            }
        }
    }

    // True if the entity has learned any skill whose registry id is in the given list
    private static boolean hasAnySkill(LivingEntity entity, List<String> skillIds) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .anyMatch(skill -> skillIds.contains(((Skill) skill).getRegistryName().toString()));
    }

    public int modes() {
        return 4;
    }

    /**
     * Steps through 1 to 4 with wraparound: forward from 4 goes to 1, backward from 1 goes to 4;
     * backward from 3 gives 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        return reverse ? (current == 1 ? 4 : current - 1) : (current == 4 ? 1 : current + 1);
    }

    /**
     * A mode number with no name returns an empty component instead of failing.
     */
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.dominator.incarnation");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.dominator.barrier");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.dominator.command");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.dominator.domination");
            default -> Component.m_237119_();
        };
    }
}
