/*
 * Gathers static helpers for skill mastery checks, command-driven skill evolution, sphere and
 * view-ray entity searches, a server-side universal damage cap, an equipment-change hook that
 * forwards to each weapon's enchantment logic, and readers for item engravements and skill
 * ownership. The evolve methods share one sequence: skip if the new skill is already owned, learn
 * it with a NoMagiculeCost flag, and only when learning succeeds consult the
 * LOSE_UNIQUE_ON_UPGRADE gamerule to forget old skills, then report success to the command source.
 * The targeting overloads each fill in defaults and end in the generic ray search. The damage cap
 * runs in two stages, on incoming damage and again on final damage, and both read the configured
 * cap.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.main.weapon.Caliburn;
import com.github.ixrotro.trnightmare.main.weapon.DivineAxeRhitta;
import com.github.ixrotro.trnightmare.main.weapon.Excalibur;
import com.github.ixrotro.trnightmare.main.weapon.GalandHalberd;
import com.github.ixrotro.trnightmare.main.weapon.LostvayneSword;
import com.github.ixrotro.trnightmare.main.weapon.NodensScythe;
import com.github.ixrotro.trnightmare.main.weapon.NodensTheWorld;
import com.github.ixrotro.trnightmare.main.weapon.ReinhardtLongSwordLock;
import com.github.ixrotro.trnightmare.main.weapon.ReinhardtLongSwordUnlock;
import com.github.ixrotro.trnightmare.main.weapon.TheAsuraSword;
import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;
import com.github.ixrotro.trnightmare.main.weapon.ark;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class TRNHelper {
    //Skill Requirement Helpers

    public static boolean ultimateEvolution(LivingEntity entity, List<TensuraSkill> skills){
        // Returns true only when every listed skill is both learned and mastered. A skill the
        // entity lacks gives an empty Optional, which counts as unmastered through orElse(false).
        // An empty list returns true.
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (TensuraSkill skill : skills){
            boolean isMastered = storage.getSkill(skill).map((instance) -> instance.isMastered(entity)).orElse(false);
            // Stops at the first failure, so later skills in the list are not queried.
            if (!isMastered){
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same mastery test as ultimateEvolution to three lists in turn. The lists are
     * typed Object, so every element must be a ManasSkill or the cast throws ClassCastException.
     * The first unmastered entry in any list returns false, and three empty lists return true.
     */
    public static boolean magicEvolution(LivingEntity entity,List<Object> meleeArts, List<Object> utilitaryArts, List<Object> projectileArts){
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (Object MeleeArt : meleeArts){
            boolean isMastered = storage.getSkill((ManasSkill) MeleeArt).map((instance) -> instance.isMastered(entity)).orElse(false);
            if (!isMastered){
                return false;
            }
        }
        for (Object UtilitaryArt : utilitaryArts){
            boolean isMastered = storage.getSkill((ManasSkill) UtilitaryArt).map((instance) -> instance.isMastered(entity)).orElse(false);
            if (!isMastered){
                return false;
            }
        }
        for (Object ProjectileArt : projectileArts){
            boolean isMastered = storage.getSkill((ManasSkill) ProjectileArt).map((instance) -> instance.isMastered(entity)).orElse(false);
            if (!isMastered){
                return false;
            }
        }
        return true;
    }
    // Helpers before this line work with lists

    public static List<Entity> drawCircle(LivingEntity entity, int radius, boolean checkAllies){ // Non-spectator entities within a sphere of the given radius around the entity
        // The cube spans radius in each direction and only narrows the world query; the exact
        // spherical test follows below.
        AABB aabb = new AABB(entity.getX() - radius, entity.getY() - radius, entity.getZ() - radius, entity.getX() + radius, entity.getY() + radius, entity.getZ() + radius);
        List<Entity> entities = entity.level().getEntities((Entity) null, aabb, (e) -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();
        Vec3 center = entity.position();
        for (Entity target : entities) {
            double distanceSquared = target.distanceToSqr(center);
            // Comparing squares avoids a square root. With radius 5 the limit is 25, so a target
            // offset by (3, 0, 4) is kept (9+16=25), while one at the cube corner (5, 5, 5) gives
            // 75 and is dropped.
            if (distanceSquared <= radius * radius) {
                // With checkAllies set, the caller and anything allied to it are left out. Without
                // it the result includes the caller itself, whose distance is 0.
                if (checkAllies){
                    if (target != entity && !target.isAlliedTo(entity)){
                        result.add(target);
                    }
                } else {
                    result.add(target);
                }
            }
        }
        return result;
    }

    public static boolean meetsSkillRequirement(Player entity, List<TensuraSkill> requiredSkills) {
        // An empty requirement list counts as met.
        return TRNHelper.ultimateEvolution(entity, requiredSkills);
    }

    public static boolean meetsMSkillRequirement(Player entity, ResourceLocation skillResource) {
        // If the id resolves to null, requireNonNull throws NullPointerException here instead of
        // passing null into the mastery check.
        return SkillUtils.isSkillMastered(entity, Objects.requireNonNull(ManasSkillRegistryCompat.get(skillResource)));
    }


    public static void evolveSkill(CommandSourceStack source, Player player, Skill oldSkill, Skill newSkill, String successMessage) {
        // If the player already owns the new skill, the call ends silently: nothing is learned,
        // forgotten or reported.
        if (!SkillUtils.hasSkill(player, newSkill)) {
            TensuraSkillInstance skillInstance = new TensuraSkillInstance(newSkill);
            // The flag is set on the instance before it is handed to learnSkill.
            skillInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);

            // Forgetting and the success message both depend on learnSkill returning true. A
            // refused learn leaves the old skill in place and sends nothing.
            if (SkillAPI.getSkillsFrom(player).learnSkill(skillInstance)) {

                if (player.level().getGameRules().getBoolean(TRNightmareGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    // The old skill is forgotten only if present, and the two regeneration skills
                    // are exempt even when passed as oldSkill.
                    if (storage.getSkill(oldSkill).isPresent() && !oldSkill.equals(CommonSkills.SELF_REGENERATION.get()) && !oldSkill.equals(ExtraSkills.ULTRASPEED_REGENERATION.get())) {
                        storage.forgetSkill(oldSkill);
                    }
                }
                // sendSuccess takes a supplier. The section-sign codes colour the prefix and the
                // message, and the false argument turns off the feedback broadcast.
                source.sendSuccess(() -> Component.literal("§7Success! §9" + successMessage), false);
            }
        }
    }

    // Evolves two skills into one; both old skills are forgotten when the gamerule is on.

    public static void evolveTwoSkills(CommandSourceStack source, Player player, Skill firstSkill, Skill secondSkill, Skill newSkill, String successMessage) {
        // Uses the same guard and learning step as evolveSkill.
        if (!SkillUtils.hasSkill(player, newSkill)) {
            TensuraSkillInstance skillInstance = new TensuraSkillInstance(newSkill);
            skillInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);

            if (SkillAPI.getSkillsFrom(player).learnSkill(skillInstance)) {

                if (player.level().getGameRules().getBoolean(TRNightmareGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    // Each input is forgotten on its own when present. Unlike evolveSkill, no
                    // regeneration skill is exempt here.
                    storage.getSkill(firstSkill).ifPresent(storage::forgetSkill);
                    storage.getSkill(secondSkill).ifPresent(storage::forgetSkill);
                }
                source.sendSuccess(() -> Component.literal("§7Success! §9" + successMessage), false);
            }
        }
    }

    /**
     * Adds a precondition to evolveSkill's flow: every art in the three lists must be mastered
     * (see magicEvolution) before anything is learned.
     */
    public static void evolveComplexSkill(CommandSourceStack source, Player player, Skill oldSkill, Skill newSkill, List<Object> meleeArts, List<Object> utilitaryArts, List<Object> projectileArts, String successMessage) {
        // The && short-circuits, so the mastery scan runs only when the new skill is missing.
        if (!SkillUtils.hasSkill(player, newSkill) && magicEvolution(player, meleeArts, utilitaryArts, projectileArts)) {
            TensuraSkillInstance skillInstance = new TensuraSkillInstance(newSkill);
            skillInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);

            if (SkillAPI.getSkillsFrom(player).learnSkill(skillInstance)) {

                if (player.level().getGameRules().getBoolean(TRNightmareGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    // There is no exemption list here: any present oldSkill is forgotten.
                    storage.getSkill(oldSkill).ifPresent(storage::forgetSkill);
                }
                source.sendSuccess(() -> Component.literal("§7Success! §9" + successMessage), false);
            }
        }
    }


    public static int getSoulPoints(Player player) {
        return TensuraPlayerCapability.getSoulPoints(player);
    }

    public static boolean isHeroEgg(Player player) {
        return TensuraPlayerCapability.isHeroEgg(player);
    }

    /**
     * Caps damage to the configured universal damage cap (disabled when the cap is 0 or less).
     */
    @EventBusSubscriber(modid = "trnightmare")
    public final class UniversalDamageCap {
        /**
         * The private constructor means the class is used only through its static event handlers.
         */
        private UniversalDamageCap() {}

        /** Runs last, clamping the final damage amount */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onDamage(LivingDamageEvent.Pre pre) {
            // LOWEST priority, so this sees the amount after every other listener.
            LivingEntity target = pre.getEntity();
            // Client-side copies of the event are ignored, so the cap is applied on the server.
            if (target.level().isClientSide()) return;

            // The cap is read on each event rather than cached. Zero or a negative value turns the
            // feature off.
            double cap = NightmareMechanicConfig.INSTANCE.UNIVERSAL_DAMAGE_CAP.get();
            if (cap <= 0) return;

            float amount = pre.getNewDamage();
            // Zero, negative, NaN and infinite amounts pass through unchanged, so an infinite hit
            // is never clamped by this handler.
            if (amount <= 0.0f || Float.isNaN(amount) || Float.isInfinite(amount)) return;

            // Example: with a cap of 100, a 250 hit becomes 100 while a 40 hit stays 40. Math.min
            // works in double and the result is cast back to float.
            float clamped = (float) Math.min(amount, cap);
            pre.setNewDamage(clamped);
        }

        /** Pre-damage clamp, before LivingDamageEvent fires */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onHurt(LivingIncomingDamageEvent event) {
            LivingEntity target = event.getEntity();
            // Uses the same server-only, enabled-cap and finite-amount guards as onDamage.
            if (target.level().isClientSide()) return;

            double cap = NightmareMechanicConfig.INSTANCE.UNIVERSAL_DAMAGE_CAP.get();
            if (cap <= 0) return;

            float amount = event.getAmount();
            if (amount <= 0.0f || Float.isNaN(amount) || Float.isInfinite(amount)) return;

            // The amount is only lowered, never raised. Running at LOW lets normal and higher
            // priority listeners adjust the amount first, and onDamage clamps again after any
            // later increase.
            if (amount > cap) {
                event.setAmount((float) cap);
            }
        }
    }
    // Lets each weapon update its enchantments when equipment changes

    @SubscribeEvent
    public static void updateEnchantments(LivingEquipmentChangeEvent event) {
        ItemStack toStack = event.getTo();
        ItemStack fromStack = event.getFrom();

        // An identical stack on both sides, with the same item and the same components, is not a
        // real change, so no weapon handler runs.
        if (ItemStack.isSameItemSameComponents(toStack, fromStack)) return;

        LivingEntity entity = event.getEntity();

        // Every weapon's applyEnchants receives every change, whichever item is involved, with
        // both stacks and the slot. The calls run in this fixed order.
        ark.applyEnchants(toStack, fromStack, entity, event.getSlot());
        Caliburn.applyEnchants(toStack, fromStack, entity, event.getSlot());
        DivineAxeRhitta.applyEnchants(toStack, fromStack, entity, event.getSlot());
        Excalibur.applyEnchants(toStack, fromStack, entity, event.getSlot());
        GalandHalberd.applyEnchants(toStack, fromStack, entity, event.getSlot());
        LostvayneSword.applyEnchants(toStack, fromStack, entity, event.getSlot());
        NodensScythe.applyEnchants(toStack, fromStack, entity, event.getSlot());
        NodensTheWorld.applyEnchants(toStack, fromStack, entity, event.getSlot());
        ReinhardtLongSwordLock.applyEnchants(toStack, fromStack, entity, event.getSlot());
        ReinhardtLongSwordUnlock.applyEnchants(toStack, fromStack, entity, event.getSlot());
        TheAsuraSword.applyEnchants(toStack, fromStack, entity, event.getSlot());
        TheWorldSword.applyEnchants(toStack, fromStack, entity, event.getSlot());
    }

    @Nullable
    public static LivingEntity getLookedAtEntity(LivingEntity user){ // Return a living entity in the line of sight of the user
        // Defaults: 8-block reach, allies excluded, line of sight required.
        return TRNHelper.getTargetingEntity(user, 8D, true);
    }

    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity user, double distance, boolean nonSubordinate) { // Same
        // Fills in lineOfSight = true.
        return TRNHelper.getTargetingEntity(user, distance, nonSubordinate, true);
    }

    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity user, double distance, boolean nonSubordinate, boolean lineOfSight) { // Same
        // Restricts the search to LivingEntity and pads the search box by 0.3.
        return getTargetingEntity(LivingEntity.class, user, distance, 0.3, nonSubordinate, lineOfSight);
    }

    @Nullable
    public static <T extends Entity> T getTargetingEntity(Class<T> clazz, LivingEntity user, double distance, double radius, boolean nonSubordinate, boolean lineOfSight) { // Same
        Vec3 eyePos = user.getEyePosition(1.0F); //Eye position of user
        Vec3 lookVec = user.getViewVector(1.0F); //The "Line of sight" vector based on view
        Vec3 reachVec = eyePos.add(lookVec.scale(distance)); //The "Reach" vector of the user

        AABB aabb = user.getBoundingBox() // The bounding box of the user
                .expandTowards(lookVec.scale(distance)) // Expand bounding box along the view
                .inflate(radius); // Inflate it for a margin

        // Starting at distance squared means a hit beyond the reach never wins, and each closer
        // hit lowers the bar.
        double closestDistance = distance * distance; // The Squared distance
        T found = null;

        // Picks the closest candidate whose bounding box is hit by the view ray

        for (T target : user.level().getEntitiesOfClass(clazz, aabb, e -> e != user && e.isPickable() && (!nonSubordinate || !e.isAlliedTo(user)))) {
            // Candidates come from the box query, filtered to pickable entities other than the
            // user and, when nonSubordinate is set, to those not allied with it. Each box is grown
            // by the target's pick radius before the ray test.
            AABB targetBox = target.getBoundingBox().inflate(target.getPickRadius());

            // clip gives the point where the segment from the eye to the reach end enters the box,
            // or empty when it misses.
            Optional<Vec3> optional = targetBox.clip(eyePos, reachVec);

            if (optional.isPresent()) {
                double dist = eyePos.distanceToSqr(optional.get());
                // Strict < keeps the earlier candidate on a tie. With lineOfSight set, a closer
                // target that the user cannot see is skipped, and a farther visible one can still
                // win.
                if (dist < closestDistance && (!lineOfSight || user.hasLineOfSight(target))) {
                    found = target;
                    closestDistance = dist;
                }
            }
        }
        // Returns null when no candidate was hit.
        return found;
    }
    public static boolean hasImmunity(LivingEntity entity, ManasSkill immunitySkill){
        // Immunity and resistance both reduce to owning the skill; mastery is not checked.
        return SkillUtils.hasSkill(entity, immunitySkill);
    }
    public static boolean hasResistance(LivingEntity entity, ManasSkill resistanceSkill){
        return SkillUtils.hasSkill(entity, resistanceSkill);
    }
    public static boolean hasEngravement(ItemStack item, String engravementName){
        // Null and empty stacks have no engravements.
        if (item == null || item.isEmpty()) return false;
        CustomData custom = item.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return false;
        // copyTag works on a copy, so reading it leaves the stack's data untouched.
        CompoundTag tag = custom.copyTag();
        // Engravements must be a list tag, which is then read as string entries.
        if (!tag.contains("Engravements", Tag.TAG_LIST)) return false;
        ListTag engravements = tag.getList("Engravements", Tag.TAG_STRING);
        for (int i = 0; i < engravements.size(); i++) {
            String engraved = engravements.getString(i);
            // Matching ignores case, so an entry Sharp matches a query for sharp. The first match
            // returns.
            if (engraved.equalsIgnoreCase(engravementName)) return true;
        }
        return false;
    }

    /** Max magicule / aura from the attribute's base value, without modifiers. */
    public static double getBaseMaxMagicule(LivingEntity entity) {
        return io.github.manasmods.tensura.util.EnergyHelper.getBaseMaxMagicule(entity);
    }
    public static double getBaseMaxAura(LivingEntity entity) {
        return io.github.manasmods.tensura.util.EnergyHelper.getBaseMaxAura(entity);
    }

    public static boolean hasLawManipulation(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ExtraSkills.LAW_MANIPULATION.get());
    }
    public static boolean hasFaustOrNyarlathotep(LivingEntity entity) {
        // Returns true if either of the two ultimate skills from this mod's registry is owned.
        return SkillUtils.hasSkill(entity, com.github.ixrotro.trnightmare.registry.UltimateSkills.FAUST.get())
                || SkillUtils.hasSkill(entity, com.github.ixrotro.trnightmare.registry.UltimateSkills.NYARLATHOTEP.get());
    }
    /** Azazel's holder is not touched by Temptation World effects. */
    public static boolean hasAzazelTemptationWorldImmunity(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, com.github.ixrotro.trnightmare.registry.UltimateSkills.AZAZEL.get());
    }

    public static boolean hasAnyUltimate(LivingEntity entity){
        // Scans the learned skills and stops at the first one of type ULTIMATE. Skills that are
        // not Tensura Skill instances are skipped.
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            var s = si.getSkill();
            if (s instanceof Skill ts && ts.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }
}
