/*
 * Unique skill that, while toggled, has three effects. It grants a flat crit-chance modifier,
 * swaps a locked sword in the main hand for its unlocked form, and gives a one-in-three chance to
 * cancel incoming attacks and projectile impacts. onToggleOn and onToggleOff add and remove the
 * modifier keyed by SWORD_SAINT. onTick tests the held item and the m_21188_ entity through
 * canDrawSword. onBeingDamaged also counts dodges in the instance tag and awards mastery at
 * intervals.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.registry.main.NightmareTools;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

public class SwordSaintSkill extends Skill {
    public SwordSaintSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * onToggleOn adds the modifier under this id and onToggleOff removes by it, so both must use
     * this same constant.
     */
    private static final UUID SWORD_SAINT = UUID.fromString("d44a2b26-90fe-4e9b-a1a2-ffaf7eaa96ef");

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/laguna/sword_saint.png");
    }

    public double learningCost() { return 2000d; }

    @Override
    public double getObtainingEpCost() { return 100000d; }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity user) {
        if (!instance.isToggled()) return;

        // This branch runs only while the held item is the locked sword. Once that item is
        // replaced with the unlocked one it no longer matches, so each locked sword is drawn at
        // most once.
        if (user instanceof Player player && player.m_21205_().m_41720_() == NightmareTools.REINHARDT_SWORD_LOCKED.get()) {

            LivingEntity target = player.m_21188_();
            // A null m_21188_ result, or a target that fails canDrawSword, leaves the locked sword
            // in hand.
            if (target != null && canDrawSword(player, target)) {
                // A new stack replaces the held one through m_21008_, so nothing on the locked
                // stack is copied across. m_41721_(0) is applied before the swap.
                ItemStack drawn = new ItemStack(NightmareTools.REINHARDT_SWORD_UNLOCKED.get());
                // Set durability
                drawn.m_41721_(0);
                player.m_21008_(InteractionHand.MAIN_HAND, drawn);
                player.m_5496_(SoundEvents.f_11887_, 1.0f, 1.2f);
                player.m_5661_(
                        Component.m_237115_("trnightmare.skill.sword_saint.drawn")
                                .m_130940_(ChatFormatting.AQUA),
                        true
                );
            }
        }
    }

    /**
     * Checks conditions for allowing the sword to be drawn.
     * Returns true if the target has EP >= your EP,
     * OR if the target has learned any ultimate skill.
     */
    private boolean canDrawSword(Player player, LivingEntity target) {
        // --- EP comparison ---
        double playerEP = TensuraPlayerCapability.getFrom(player)
                .map(c -> c.getMagicule())
                .orElse(0.0);

        // Non-player targets, and players without the capability, read as 0. With any positive
        // player value, 0 >= playerEP is false against a mob, so only hasUltimate can allow the
        // draw.
        double targetEP = target instanceof Player targetPlayer
                ? TensuraPlayerCapability.getFrom(targetPlayer)
                .map(c -> c.getMagicule())
                .orElse(0.0)
                : 0.0;

        // Example: at 80000 for the player, a target player at 80000 passes, while one at 79999
        // passes only through hasUltimate.
        boolean hasHigherOrEqualEP = targetEP >= playerEP;

        // --- Ultimate skill check ---
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        // The scan covers every learned skill of the target, player or not. One instance whose
        // skill is a Skill of type ULTIMATE is enough.
        boolean hasUltimate = storage.getLearnedSkills().stream()
                .anyMatch(instance -> {
                    var skill = instance.getSkill();
                    return skill instanceof Skill s && s.getType() == SkillType.ULTIMATE;
                });

        return hasHigherOrEqualEP || hasUltimate;
    }

    @Override
    public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(ManasCoreAttributes.CRIT_CHANCE.get());
        AttributeModifier attributemodifier = new AttributeModifier(SWORD_SAINT, "Sword_Saint",
                100.0D, AttributeModifier.Operation.ADDITION);
        // The m_22109_ check keeps a repeated toggle-on from adding this modifier a second time.
        if(instance != null)
            if (!instance.m_22109_(attributemodifier))
                instance.m_22125_(attributemodifier);
    }

    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(ManasCoreAttributes.CRIT_CHANCE.get());
        // Removal uses only the SWORD_SAINT id, matching the id onToggleOn used.
        if (instance != null)
            instance.m_22120_(SWORD_SAINT);
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (!instance.isToggled()) return;
        if (event.isCanceled()) return;

        DamageSource source = event.getSource();
        // Returns for sources where m_19378_ is true, that have no m_7640_ entity, or whose
        // m_7639_ and m_7640_ differ. Only hits where both are the same entity can be dodged here.
        if (source.m_19378_() || source.m_7640_() == null || source.m_7639_() != source.m_7640_()) return;

        LivingEntity entity = event.getEntity();
        // Comparing m_188503_(3) to 1 picks one of three outcomes, so most attacks still land.
        if (entity.m_217043_().m_188503_(3) == 1) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123766_, 1.0);
            entity.f_19853_.m_6263_(null,
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS,
                    1.5F, 1.2F);
            // Cancelling the event is what makes the dodge; the particles and sound are only
            // feedback.
            event.setCanceled(true);

            // Increment dodge counter
            CompoundTag tag = instance.getOrCreateTag();
            int times = tag.m_128451_("sword_saint_dodge_count");
            // The test uses the count before it is raised. Stored counts 0, 6 and 12 pass, so
            // mastery is added on the 1st, 7th and 13th dodge.
            if (times % 6 == 0) {
                addMasteryPoint(instance, entity);
            }
            tag.m_128405_("sword_saint_dodge_count", times + 1);
        }
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
        if (!instance.isToggled()) return;

        // Projectiles SkillUtils marks as always-hit are never dodged. Other impacts use the same
        // one-in-three roll but leave the dodge counter and mastery untouched.
        if (SkillUtils.isProjectileAlwaysHit(event.getProjectile())) return;

        if (entity.m_217043_().m_188503_(3) == 1) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123766_, 1.0);
            entity.f_19853_.m_6263_(null,
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS,
                    1.5F, 1.2F);
            event.setCanceled(true);
        }
    }
}
