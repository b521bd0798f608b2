package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Extra skill that reports where an online player is, picked by the name of the item held in the
 * main hand, with a random error of up to half the error rate on each axis.
 */
public class Scrying extends Skill {
    public static final ResourceLocation wave = new ResourceLocation("trnightmare", "scrying");
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/scry.png");
    }
    private final double epUnlockCost = 200000;
    private final double learnCost = 1000.0;
    // Base error rate (adjusted per target)
    private double baseErrorRate = 1000;
    private Player target; // Track the target of the scrying

    public Scrying() {
        super(SkillType.EXTRA);
    }

    /**
     * Only server players qualify, and only while the SCRY_ENABLED gamerule is on. Then the
     * current EP must be at least 200000.
     */
    public boolean meetEPRequirement(Player entity, double curEP) {
        if (entity instanceof ServerPlayer player) {
            Level level = entity.m_9236_();

            if (!level.m_46469_().m_46207_(TRNightmareGamerules.SCRY_ENABLED)) {
                return false;
            }

            return curEP >= epUnlockCost;
        }
        return false;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            ServerLevel level = (ServerLevel) entity.f_19853_;
            processScrying(instance, (Player) entity);
        }
    }

    private void processScrying(ManasSkillInstance instance, Player player) {
        // Retrieve the item in the main hand
        ItemStack itemInHand = player.m_21205_();

        // An empty main hand only sends a hint. No mastery point is given and no cooldown is set.
        if (!itemInHand.m_41619_()) {
            // Extract the name from the item's display name, which is wrapped in square brackets
            String itemName = itemInHand.m_41611_().getString()
                    .replaceAll("[\\[\\]]", "") // Remove square brackets
                    .trim()
                    .toLowerCase(); // Normalize for consistent matching

            // Try matching the name with online player usernames
            Player matchedPlayer = getPlayerByName(itemName, player);

            if (matchedPlayer != null) {
                target = matchedPlayer; // Assign the matched player to the target

                // Start from the base error rate
                double currentErrorRate = baseErrorRate;
                boolean scryable = true;

                // Check spatial resistance/nullification
                if (SkillUtils.hasSkill(target, (ManasSkill) ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get())) {
                    currentErrorRate *= 1.0;
                    // Nullification only counts when the target also has the resistance skill. It
                    // triples the rate, so 1000 becomes 3000.
                    if (SkillUtils.hasSkill(target, (ManasSkill) ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get())) {
                        currentErrorRate *= 3.0; // Triple the error margin for nullification
                    }
                }

                // Check EP requirement
                if (TensuraEPCapability.getCurrentEP(target) <= epUnlockCost) {
                    scryable = false;
                }

                // Proceed with scrying if conditions are met
                if (scryable) {
                    // Halve the error rate if the skill is mastered
                    if (instance.isMastered(player)) {
                        // Halving comes after the nullification factor: 3000 becomes 1500.
                        currentErrorRate /= 2.0;
                    }

                    // Calculate the revealed coordinates with error margins
                    ServerLevel serverLevel = (ServerLevel) target.f_19853_;
                    // A draw of 0 gives -rate/2 and a draw of 1 gives +rate/2. With rate 1000 that
                    // is up to 500 blocks off per axis.
                    double offsetX = (serverLevel.f_46441_.m_188500_() * currentErrorRate) - (currentErrorRate / 2);
                    double offsetY = (serverLevel.f_46441_.m_188500_() * currentErrorRate) - (currentErrorRate / 2);
                    double offsetZ = (serverLevel.f_46441_.m_188500_() * currentErrorRate) - (currentErrorRate / 2);

                    double revealedX = target.m_20185_() + offsetX;
                    double revealedY = target.m_20186_() + offsetY;
                    double revealedZ = target.m_20189_() + offsetZ;

                    // Send coordinates to the player based on mastery
                    if (instance.isMastered(player)) {
                        player.m_213846_(Component.m_237113_(String.format(
                                "Target found at: X=%.2f, Y=%.2f, Z=%.2f in %s",
                                revealedX, revealedY, revealedZ, target.f_19853_.m_46472_().m_135782_().toString())));
                    } else {
                        player.m_213846_(Component.m_237113_(String.format(
                                "Target is approximately at: X=%.2f, Y=%.2f, Z=%.2f",
                                revealedX, revealedY, revealedZ)));
                    }

                    // Add mastery point and set cooldown
                    addMasteryPoint(instance, player);
                    instance.setCoolDown(600);
                } else {
                    player.m_213846_(Component.m_237113_("The target is immune to scrying!"));
                }

            } else {
                player.m_213846_(Component.m_237113_("No player found with that name!"));
            }
        } else {
            player.m_213846_(Component.m_237113_("You must hold an item with the player's name in your main hand!"));
        }
    }

    /**
     * Searches every online player on the server, not only those in the caster's level. Returns
     * the first case-insensitive match, or null.
     */
    private Player getPlayerByName(String itemName, Player player) {
        // Get the server world
        ServerLevel world = (ServerLevel) player.f_19853_;
        // Iterate over all online players on the server
        for (ServerPlayer onlinePlayer : world.m_7654_().m_6846_().m_11314_()) {
            // Compare the player's name with the item's name
            if (onlinePlayer.m_7755_().getString().equalsIgnoreCase(itemName)) {
                return onlinePlayer; // Return the matched player
            }
        }
        return null; // Return null if no match is found
    }





}
