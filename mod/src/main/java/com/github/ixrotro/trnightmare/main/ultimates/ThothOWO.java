/*
 * A Tensura ultimate skill whose key press first checks magicules, then runs one of two actions
 * chosen by the instance's active mode. Mode 1 either duplicates a drop of the looked-at block or
 * copies skills from nearby living entities, and mode 2 enchants the player's held item. Mode
 * cycling, mode names and magicule costs all use the same mode numbers, though onPressed and
 * nextMode read the active mode from SkillInstanceCompat rather than from their mode argument.
 * Skill copying runs from copyRandomSkill through canCopy, which filters eligible skills, to
 * learnSkillHalfMastery, which grants the chosen one at mastery 50.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ThothOWO extends Skill {
    public ThothOWO() {
        super(SkillType.ULTIMATE);
    }
    /**
     * Mode count reported by getModes; nextMode likewise only moves between modes 1 and 2.
     */
    private final int numModes = 2;

    public int getModes(ManasSkillInstance instance) {
        return numModes;
    }

    public double learningCost(){
        return 10;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode){
        MutableComponent name;
        switch(curMode) {
            case 0:
            case 1:
                name = Component.translatable("trnightmare.skill.mode.thoth.lore_extraction");
                break;
            case 2:
                name = Component.translatable("trnightmare.skill.mode.thoth.lore_infusion");
                break;
            case 3:
                name = Component.translatable("trnightmare.skill.mode.thoth.knowledge_overload");
                break;
            default:
                name = Component.empty();
        }
        return name;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost;
        switch(mode) {
            case 0:
                cost = 111;
                break;
            case 1:
                cost = 10000;
                break;
            case 2:
                cost = 20000;
                break;
            case 3:
                cost = 100000;
                break;
            default:
                cost = 0;
        }
        return cost;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse){
        return reverse ?
                ((SkillInstanceCompat.getActiveMode(null, instance)) == 1 ? 2 : SkillInstanceCompat.getActiveMode(null, instance)-1): //reversed mode (cycles downwards)
                (SkillInstanceCompat.getActiveMode(null, instance)) == 2 ? 1 : SkillInstanceCompat.getActiveMode(null, instance)+1; // non-reversed mode
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Returns before any mode runs when LegacySkillHelper reports that the entity lacks
        // magicules for this instance.
        if(LegacySkillHelper.outOfMagicule(entity, instance)) return;
        if (SkillInstanceCompat.getActiveMode(null, instance) == 1) {
            LoreExtraction(instance, entity);
        } else if (SkillInstanceCompat.getActiveMode(null, instance) == 2) {
           LoreInfusion(instance, entity);
        } else if (SkillInstanceCompat.getActiveMode(null, instance) == 3 || SkillInstanceCompat.getActiveMode(null, instance) == 4) {
        }
    }

    /**
     * Crouching duplicates one drop of the looked-at block; standing copies a skill from each
     * other living entity in range.
     */
    private void LoreExtraction(ManasSkillInstance instance, LivingEntity caster) {
        // The cast is unchecked, so this expects to run on the server side.
        ServerLevel level = (ServerLevel) caster.level();
        if (caster.isCrouching()) {
            // Ray cast up to 15 blocks along the caster's view, ignoring fluids and hitting block
            // outlines.
            BlockHitResult blockLookedAt = LegacySkillHelper.getPlayerPOVHitResult(caster.level(), caster, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, 15.0F);
            BlockState blockState = level.getBlockState(blockLookedAt.getBlockPos());
            blockState.getBlock();

            // Air yields no drops and sets no cooldown.
            if (!blockState.isAir()){
                BlockPos pos = blockLookedAt.getBlockPos();
                // Get the drops and duplicate one of them at random
                List<ItemStack> drops = Block.getDrops(blockState, level, pos, null, caster, ItemStack.EMPTY);
                if (!drops.isEmpty()){
                    // One drop is picked uniformly: with 3 drops, nextInt(3) picks index 0 to 2,
                    // and two copies of that stack spawn at the caster.
                    ItemStack drop = drops.get(caster.getRandom().nextInt(drops.size()));
                    for(int i = 0; i < 2; i++){
                        caster.spawnAtLocation(drop.copy());
                    }
                    // The 600-tick cooldown applies only when the block had something to drop.
                    SkillInstanceCompat.setCooldownForInstance(instance, 600);
                }
            }
        } else {
            // Mastery shrinks the search from 50 to 25 blocks.
            double radius = instance.isMastered(caster) ? 25 : 50;
            // inflate grows the caster's box by the radius on every axis, so the search area is a
            // box, not a sphere.
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius));
            for (LivingEntity target : targets) {
                if (target != caster) {
                    // Each other entity gets its own copy attempt and mastery point, and the
                    // cooldown is set to 10 again on each pass. With no other entity in range,
                    // nothing changes.
                    copyRandomSkill(instance, caster, target);
                    addMasteryPoint(instance, caster);
                    SkillInstanceCompat.setCooldownForInstance(instance, 10);
                }
            }
        }
    }

    private void LoreInfusion(ManasSkillInstance instance, LivingEntity caster) {
        // Only players are handled; any other caster gets no effect.
        if (caster instanceof Player player) {
            ItemStack heldItem = player.getMainHandItem();

            // Ensure the player is holding something
            if (heldItem.isEmpty()) {
                player.displayClientMessage(Component.literal("You must hold an item to enchant!"), true);
                return;
            }

            // Below level 150, the item and XP are left untouched.
            if (player.experienceLevel < 150) {
                player.displayClientMessage(Component.literal("You need at least 150 levels of XP to use Lore Infusion!"), true);
                return;
            }

            Registry<Enchantment> enchantmentRegistry = player.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            // Every registry enchantment whose canEnchant accepts the held item is kept.
            List<Enchantment> applicableEnchantments = enchantmentRegistry.stream()
                    .filter(enchantment -> enchantment.canEnchant(heldItem))
                    .toList();

            // Ensure there are enchantments to apply
            if (applicableEnchantments.isEmpty()) {
                player.displayClientMessage(Component.literal("No applicable enchantments found for this item."), true);
                return;
            }

            //Apply all applicable enchantments to the item to their max level +4
            Registry<Enchantment> registry = player.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            // Starting from the item's current enchantments keeps unrelated ones, while matching
            // ones are overwritten.
            ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(heldItem));
            for (Enchantment enchantment : applicableEnchantments) {
                ResourceKey<Enchantment> enchantmentKey = registry.getResourceKey(enchantment).orElse(null);
                if (enchantmentKey == null) continue; // Skip if no matching key found (shouldn't happen)
                Holder<Enchantment> enchantmentHolder = registry.getHolderOrThrow(enchantmentKey);
                // The level is the enchantment's max plus 4, whatever level it had: an enchantment
                // with max level 5 becomes 9.
                mutable.set(enchantmentHolder, enchantment.getMaxLevel()+4);
            }
            EnchantmentHelper.setEnchantments(heldItem, mutable.toImmutable());
            // Adding the negative of the current level leaves the player at level 0, so 160 levels
            // all go, not just 150.
            player.giveExperienceLevels(-player.experienceLevel);
            // Integer division: a max damage of 1561 gives damage 780, and an item with max damage
            // 0 gets 0.
            heldItem.setDamageValue(heldItem.getMaxDamage() / 2);
            //Message
            player.displayClientMessage(Component.literal("Your weapon has been fully infused with ancient knowledge!"), true);
            //Apply cooldown
            SkillInstanceCompat.setCooldownForInstance(instance, 200);
        }
    }

    /**
     * Picks a random eligible skill of the target that the caster lacks and teaches it at mastery
     * 50.
     */
    public void copyRandomSkill(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        Level level = entity.level();
        SkillStorage skillStorage = SkillAPI.getSkillsFrom(entity);
        instance.getOrCreateTag();
        // Candidates are the target's learned skills that pass canCopy.
        List<? extends ManasSkillInstance> skills = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().filter((learnedSkill) -> canCopy(instance, learnedSkill)).toList();

        // Each pass either removes the picked skill from the candidates or breaks, so the loop
        // ends. If every candidate is already known, nothing is learned and no sound plays.
        while(!skills.isEmpty()) {
            ManasSkillInstance skillInstance = skills.get(entity.getRandom().nextInt(skills.size()));
            ManasSkill skill = skillInstance.getSkill();
            if (skillStorage.getSkill(skill).isPresent()) {
                // Removes every candidate instance of the already-known skill, not just the picked
                // one.
                skills = skills.stream().filter((learnedSkill) -> !learnedSkill.getSkill().equals(skill)).toList();
            } else {

                // A fresh instance is passed, so none of the target's mastery carries over.
                if (learnSkillHalfMastery(instance, entity, new TensuraSkillInstance(skill))) {
                    if (entity instanceof Player) {
                        ((Player) entity).displayClientMessage(Component.translatable("tensura.skill.acquire", skill.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)),false);
                    }
                    // copying an ultimate resets this skill's mastery
                    if(skill instanceof Skill && ((Skill)skill).getType().equals(Skill.SkillType.ULTIMATE)) {
                        instance.setMastery(0);
                    }
                }

                // The sound plays once a new skill was attempted, even if learning it failed.
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                break;
            }
        }
    }

    /**
     * Decides whether one of the target's skills may be taken.
     */
    public boolean canCopy(ManasSkillInstance thothInstance, ManasSkillInstance skillInstance) {
        ManasSkill skill = skillInstance.getSkill();
        // Temporary skills and skills with negative mastery are never copied.
        if (skillInstance.isTemporarySkill()) return false;
        if(skillInstance.getMastery() < 0) return false;

        if(!(skill instanceof Skill)) {
            // Abilities that are not a Skill are copyable unless they are SpiritualMagic.
            return !((Object) skill instanceof SpiritualMagic);
        } else if(((Skill)skill).getType().equals(Skill.SkillType.ULTIMATE)) {
            // Ultimates are copyable only while this skill's own instance is mastered.
            return thothInstance.isMastered(null);
        } else {
            // Any Skill type outside these five is refused.
            return ((Skill)skill).getType().equals(Skill.SkillType.COMMON) || ((Skill)skill).getType().equals(Skill.SkillType.UNIQUE) || ((Skill)skill).getType().equals(Skill.SkillType.EXTRA) || ((Skill)skill).getType().equals(Skill.SkillType.INTRINSIC) || ((Skill)skill).getType().equals(Skill.SkillType.RESISTANCE);
        }
    }

    /**
     * Returns whether the entity was given the skill at mastery 50.
     */
    public static boolean learnSkillHalfMastery(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance skill) {
        SkillStorage skillStorage = SkillAPI.getSkillsFrom(entity);
        // If the skill is unlearned, the passed instance gets mastery 50 and the result of
        // learnSkill decides the return value.
        if (skillStorage.getSkill(skill.getSkill()).isEmpty()) {
            skill.setMastery(50.0D);
            return skillStorage.learnSkill(skill);
        } else {
            // The stored instance is cast to TensuraSkillInstance without a check.
            TensuraSkillInstance learnedSkill = (TensuraSkillInstance)skillStorage.getSkill(skill.getSkill()).get();
            // An already-held, non-temporary skill with mastery 0 or more is left alone.
            // Otherwise, such as a temporary copy, it is set to 50 in place and true is returned.
            if (learnedSkill.getMastery() >= 0.0D && !learnedSkill.isTemporarySkill()) {
                return false;
            } else {
                learnedSkill.setMastery(50.0D);
                return true;
            }
        }
    }
}
