/*
 * Implements a three-mode unique skill. Every server tick it re-teaches earth magic skills,
 * applies Fragility and Paralysis while a tool or weapon is in the main hand, and adds or removes
 * Cowardice's attribute modifiers according to a stored end time. Key presses go through onPressed
 * by mode: mode 0 drains magicules and spawns tamed clones until two are tracked, mode 1 stores an
 * end tick and applies effects, and mode 2 ray-casts up to 16 blocks to mine an ore or suspicious
 * block and put a base block in its place. Bare-hand hits and touches get a flat EP-tiered damage
 * bonus. The only persisted state is two keys on the skill instance's tag: the Cowardice end tick
 * and a list of clone UUID strings.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.magic.EarthMagics;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * Arelkos – unique earth skill.
 * <p>
 * Passively teaches earth magic, penalises wielding tools or weapons and adds an
 * EP-scaled bare-hand damage bonus.
 * <p>
 * <b>Mode 0 – Giant's Requiem:</b> summons up to two sentient clones.
 * <p>
 * <b>Mode 1 – Cowardice:</b> dodge chance, speed and step height for a limited time.
 * <p>
 * <b>Mode 2 – Mineral Shifting:</b> harvests the targeted ore or suspicious block and
 * replaces it with its base block; drops are doubled when mastered.
 */
public class ArelkosSkill extends Skill {

    /**
     * Texture location handed back by getSkillIcon.
     */
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/arelkos.png");

    // ── Attribute modifier ids ──
    private static final ResourceLocation COWARDICE_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "arelkos_cowardice_speed");
    /**
     * Fixed modifier ids let tickCowardice replace, and onForgetSkill remove, exactly the
     * modifiers this skill added, leaving other modifiers on the same attributes alone.
     */
    private static final ResourceLocation COWARDICE_STEP_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "arelkos_cowardice_step");

    // ── Persistent data keys (stored on the learned ManasSkillInstance) ──
    private static final String TAG_COWARDICE_UNTIL = "arelkos_cowardice_until";
    /**
     * Stored as a ListTag of UUID strings; getCloneList, saveCloneList and pruneCloneList are the
     * only code that reads or writes it.
     */
    private static final String TAG_CLONES          = "arelkos_clone_ids";

    // ── Tensura Earth Aspectual skill IDs (learned if registered) ──
    private static final String[] TENSURA_EARTH_ASPECTUAL = {
            "earth_lock", "earth_wall", "liquidize", "mud_hand", "mud_spears", "stone_shot"
    };

    // ── Modes ──
    private static final int MODE_GIANTS_REQUIEM   = 0;
    /**
     * Mode indices also serve as the cooldown slot passed to onCoolDown and setCoolDown, so each
     * mode keeps a separate cooldown.
     */
    private static final int MODE_COWARDICE        = 1;
    private static final int MODE_MINERAL_SHIFTING = 2;

    // ── Constants ──
    private static final double GIANTS_REQUIEM_COST           = 2000;
    /**
     * Chosen over the 2000 base cost whenever isMastered is true at cast time; the cooldown below
     * switches the same way.
     */
    private static final double GIANTS_REQUIEM_COST_MASTERY   = 1500;
    private static final int    GIANTS_REQUIEM_COOLDOWN       = 200;
    private static final int    GIANTS_REQUIEM_COOLDOWN_MASTERY = 120;
    private static final int    GIANTS_REQUIEM_CLONE_LIFETIME = 600;

    private static final double COWARDICE_COST              = 1000;
    /**
     * Used both as the offset added to game time for the stored end tick and as the length of both
     * status effects, so the effects and the dodge window end on the same tick.
     */
    private static final int    COWARDICE_DURATION_TICKS    = 600;
    private static final int    COWARDICE_COOLDOWN          = 120;
    /**
     * Compared against nextFloat(), which lies in [0, 1), so 0.50 makes roughly one hit in two
     * roll as a dodge.
     */
    private static final float  COWARDICE_DODGE_CHANCE      = 0.50f;
    /**
     * Passed as the effect amplifier, which counts from zero, so 4 gives level V Fragility and
     * Paralysis.
     */
    private static final int    TOOL_PENALTY_LEVEL          = 4;

    public ArelkosSkill() { super(Skill.SkillType.UNIQUE); }

    @Override
    public ResourceLocation getSkillIcon() { return ICON; }

    @Override
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.arelkos");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.arelkos.description");
    }

    // ──────────────────────────────────────────
    //  Modes
    // ──────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) { return 3; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions over the three modes: forward 0→1→2→0, reverse 0→2→1→0.
        if (reverse) return mode == 0 ? 2 : mode - 1;
        return mode == 2 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_GIANTS_REQUIEM   -> Component.translatable("trnightmare.skill.mode.arelkos.giants_requiem");
            case MODE_COWARDICE        -> Component.translatable("trnightmare.skill.mode.arelkos.cowardice");
            case MODE_MINERAL_SHIFTING -> Component.translatable("trnightmare.skill.mode.arelkos.mineral_shifting");
            // Any index outside the three modes gets an empty name instead of a translation key.
            default -> Component.empty();
        };
    }

    // ──────────────────────────────────────────
    //  Ticking
    // ──────────────────────────────────────────

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // canTick always returns true, so this runs every tick; the client copy returns here and
        // all state changes happen on the server.
        if (entity.level().isClientSide()) return;
        // Re-teaching every tick restores any earth skill the entity has lost; once all are known,
        // learnIfMissing makes each call do nothing.
        ensureEarthBound(instance, entity);
        applyToolPenalty(entity);
        // tickCowardice both applies and removes modifiers, so it has to run every tick for them
        // to fall away once the stored end tick passes.
        tickCowardice(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // onTick stops running once the skill is forgotten, so without this removal the Cowardice
        // modifiers would stay on the entity indefinitely.
        removeModifier(entity, Attributes.STEP_HEIGHT, COWARDICE_STEP_ID);
        removeModifier(entity, Attributes.MOVEMENT_SPEED, COWARDICE_SPEED_ID);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The key number is ignored and only the mode chooses the action; any other mode value
        // does nothing.
        switch (mode) {
            case MODE_GIANTS_REQUIEM   -> castGiantsRequiem(instance, entity);
            case MODE_COWARDICE        -> castCowardice(instance, entity);
            case MODE_MINERAL_SHIFTING -> castMineralShifting(instance, entity);
        }
    }

    // ──────────────────────────────────────────
    //  Earth Aspectual (taught whenever missing)
    // ──────────────────────────────────────────

    private void ensureEarthBound(ManasSkillInstance instance, LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Teach TrNightmare Earth Magics always
        learnIfMissing(storage, EarthMagics.DIG.get());
        learnIfMissing(storage, EarthMagics.TUNNEL.get());
        learnIfMissing(storage, EarthMagics.TREMOUR.get());
        // Teach Tensura Earth Aspectual if registered
        for (String id : TENSURA_EARTH_ASPECTUAL) {
            // Each id is looked up under the tensura namespace; an unregistered id returns null
            // and is skipped without affecting the others.
            ManasSkill skill = SkillAPI.getSkillRegistry()
                    .get(ResourceLocation.fromNamespaceAndPath("tensura", id));
            if (skill != null) learnIfMissing(storage, skill);
        }
    }

    private static void learnIfMissing(SkillStorage storage, ManasSkill skill) {
        // Learns only when no instance of the skill exists, so an instance the entity already
        // holds is never replaced by a default one.
        if (storage.getSkill(skill).isEmpty()) {
            storage.learnSkill(skill.createDefaultInstance());
        }
    }

    // ──────────────────────────────────────────
    //  Tool penalty (continuous while wielding tool/weapon)
    // ──────────────────────────────────────────

    private void applyToolPenalty(LivingEntity entity) {
        // Only the main hand is checked; an empty hand or any item that fails isToolOrWeapon adds
        // no new effects this tick.
        ItemStack main = entity.getMainHandItem();
        if (main.isEmpty()) return;
        if (!isToolOrWeapon(main)) return;
        Holder<MobEffect> fragility = TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY);
        Holder<MobEffect> paralysis = TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS);
        // 40-tick duration so it naturally expires if tool is removed between ticks
        entity.addEffect(new MobEffectInstance(fragility, 40, TOOL_PENALTY_LEVEL, false, false, true));
        // Particles are hidden but the icon stays shown; because the effect is reapplied every
        // tick while held, its remaining time stays near 40 ticks.
        entity.addEffect(new MobEffectInstance(paralysis, 40, TOOL_PENALTY_LEVEL, false, false, true));
    }


    private static boolean isToolOrWeapon(ItemStack stack) {
        // These are class checks, so any item extending one of these item classes also counts.
        return stack.getItem() instanceof DiggerItem
                || stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem
                || stack.getItem() instanceof ProjectileWeaponItem;
    }

    // ──────────────────────────────────────────
    //  Bare-hand / touch damage bonus (used by onDamageEntity and onTouchEntity)
    // ──────────────────────────────────────────

    private void applyBareHandDamageBonus(LivingEntity owner, Changeable<Float> amount) {
        // Any item in the main hand, tool or not, cancels the bonus; the offhand is not checked.
        if (!owner.getMainHandItem().isEmpty()) return;
        double ep = getEP(owner);
        // The flat bonus is added to whatever amount the event already carries; for example, 6
        // damage from an owner with 100,000 EP becomes 6 + 8 = 14.
        amount.set(amount.get() + (float) getPunchBonus(ep));
    }

    // ──────────────────────────────────────────
    //  Mode 0 – Giant's Requiem
    // ──────────────────────────────────────────

    private void castGiantsRequiem(ManasSkillInstance instance, LivingEntity entity) {
        // Requires a player caster on a server level; other entities and client-side calls do
        // nothing.
        if (!(entity instanceof Player player) || !(entity.level() instanceof ServerLevel world)) return;
        // The cooldown is checked before pruning and draining, so pressing the key while on
        // cooldown costs nothing.
        if (instance.onCoolDown(MODE_GIANTS_REQUIEM)) return;

        // Pruning first frees the slots of clones that are dead or cannot be found in this level
        // before the cap is checked.
        pruneCloneList(instance, world);
        List<UUID> active = getCloneList(instance);
        // Two tracked clones is the cap; at the cap the player sees a red action-bar message, and
        // no cost, cooldown or mastery is applied.
        if (active.size() >= 2) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.arelkos.giants_requiem.limit")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        double cost = instance.isMastered(entity) ? GIANTS_REQUIEM_COST_MASTERY : GIANTS_REQUIEM_COST;
        // If the drain fails the method returns before any spawn, cooldown or mastery point.
        if (!EnergyHelper.drainEnergy(entity, null, cost,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;

        // Spawn clones until two are active, each with half of the owner's EP.
        double parentEp = getEP(entity);
        // Fills up to two clones: with none active two are spawned, and with one active only one
        // is, because active grows on each pass.
        for (int i = 0; i < 2 && active.size() < 2; i++) {
            CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), world);
            // Each clone is placed at a random offset of up to 2 blocks either way on x and z, at
            // the owner's height.
            Vec3 offset = entity.position().add(
                    (world.random.nextDouble() - 0.5) * 4,
                    0,
                    (world.random.nextDouble() - 0.5) * 4);
            clone.setPos(offset.x, offset.y, offset.z);
            clone.setSkill(instance);
            clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.NONE, true);
            // Health is set after stats are copied, so the clone starts at the copied maximum
            // health.
            clone.setHealth(clone.getMaxHealth());
            if (player != null) clone.tame(player);
            CloneEntity.copyRotation(entity, clone);

            // Mirror the owner's equipped gear; the copies never drop.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = entity.getItemBySlot(slot);
                if (stack.isEmpty()) continue;
                // Each slot gets a copy of the owner's stack, so the owner's and the clone's items
                // are separate objects.
                clone.setItemSlot(slot, stack.copy());
                clone.setDropChance(slot, 0.0f);
            }

            // Tag this as a sentient Arelkos clone.
            clone.getPersistentData().putBoolean("trnightmare_arelkos_sentient_clone", true);

            // Half of the owner's EP, read once after the drain and floored at 1: an owner with
            // 10,000 EP gives each clone 5,000, and an owner at 0 gives 1.
            double cloneEp = Math.max(1.0D, parentEp * 0.5D);
            SummonExistenceHelper.applySummonExistence(clone, cloneEp);
            AlternativeParallelHelper.grantCombatCloneSentient(clone);

            // Allow clone to use Earth magics.
            SkillStorage cloneSkills = SkillAPI.getSkillsFrom(clone);
            learnIfMissing(cloneSkills, EarthMagics.DIG.get());
            learnIfMissing(cloneSkills, EarthMagics.TUNNEL.get());
            learnIfMissing(cloneSkills, EarthMagics.TREMOUR.get());
            // Flags the clone's storage as changed after the three learn calls.
            cloneSkills.markDirty();

            // Remove regeneration skills and effects from the clone.
            stripProblematicCloneRegeneration(clone);

            // The clone enters the world only after all setup is done, and its UUID is recorded
            // right after.
            world.addFreshEntity(clone);
            active.add(clone.getUUID());
        }

        // The list is saved once after the loop and already has stale entries pruned.
        saveCloneList(instance, active);
        int cd = instance.isMastered(entity) ? GIANTS_REQUIEM_COOLDOWN_MASTERY : GIANTS_REQUIEM_COOLDOWN;
        // The cooldown and mastery point are applied only after a successful drain.
        instance.setCoolDown(cd, MODE_GIANTS_REQUIEM);
        instance.addMasteryPoint(entity);
        world.playSound(null, entity.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // ──────────────────────────────────────────
    //  onTakenDamage – Cowardice dodge
    // ──────────────────────────────────────────

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource source, Changeable<Float> amount) {
        // The roll is made only while Cowardice is active; the method returns false on a
        // successful roll and true in every other case.
        if (isCowardiceActive(instance, entity) && entity.getRandom().nextFloat() < COWARDICE_DODGE_CHANCE) {
            return false;
        }
        return true;
    }

    // ──────────────────────────────────────────
    //  Bare-hand / touch passives
    // ──────────────────────────────────────────

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                   LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The same bare-hand bonus is applied whatever the target or damage source.
        applyBareHandDamageBonus(owner, amount);
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        applyBareHandDamageBonus(owner, amount);
        return true;
    }

    // ──────────────────────────────────────────
    //  Mode 1 – Cowardice
    // ──────────────────────────────────────────

    private void castCowardice(ManasSkillInstance instance, LivingEntity entity) {
        // Only players can cast; the cooldown is checked before the drain, so a cast on cooldown
        // costs nothing.
        if (!(entity instanceof Player player)) return;
        if (instance.onCoolDown(MODE_COWARDICE)) return;

        if (!EnergyHelper.drainEnergy(entity, null, COWARDICE_COST,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;

        // Stored as an absolute game time: a cast at game time 1000 stores 1600, and
        // isCowardiceActive is true for every tick before 1600.
        long endTime = entity.level().getGameTime() + COWARDICE_DURATION_TICKS;
        instance.getOrCreateTag().putLong(TAG_COWARDICE_UNTIL, endTime);
        // The instance is marked dirty after its tag is changed, so the new end tick is flagged
        // for saving.
        instance.markDirty();

        // Intangibility and Speed II for the duration
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.INTANGIBLE, COWARDICE_DURATION_TICKS, 0, false, false, true));
        // Amplifier 1 is Speed II, and it stacks with the 15% speed modifier that tickCowardice
        // adds.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, COWARDICE_DURATION_TICKS, 1, false, false, true));

        instance.setCoolDown(COWARDICE_COOLDOWN, MODE_COWARDICE);
        player.displayClientMessage(Component.translatable("trnightmare.skill.arelkos.cowardice.active"), true);
    }

    private void tickCowardice(ManasSkillInstance instance, LivingEntity entity) {
        if (isCowardiceActive(instance, entity)) {
            // Adds 0.6 to step height; applyOrReplaceModifier removes the previous copy first, so
            // this can run every tick.
            applyOrReplaceModifier(entity, Attributes.STEP_HEIGHT, COWARDICE_STEP_ID,
                    0.60D, AttributeModifier.Operation.ADD_VALUE);
            // ADD_MULTIPLIED_TOTAL scales the final speed by 1.15; for example, a base of 0.1 with
            // no other modifiers becomes 0.115.
            applyOrReplaceModifier(entity, Attributes.MOVEMENT_SPEED, COWARDICE_SPEED_ID,
                    0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            removeModifier(entity, Attributes.STEP_HEIGHT, COWARDICE_STEP_ID);
            removeModifier(entity, Attributes.MOVEMENT_SPEED, COWARDICE_SPEED_ID);
        }
    }

    private boolean isCowardiceActive(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so a fresh instance is inactive; the strict comparison ends
        // the window on the stored tick itself.
        return tag.getLong(TAG_COWARDICE_UNTIL) > entity.level().getGameTime();
    }

    // ──────────────────────────────────────────
    //  Mode 2 – Mineral Shifting
    // ──────────────────────────────────────────

    private void castMineralShifting(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel world)) return;

        // Casts a ray 16 blocks from the eyes along the look vector; it stops at block collision
        // shapes and ignores fluids.
        BlockHitResult hit = entity.level().clip(new ClipContext(
                entity.getEyePosition(),
                entity.getEyePosition().add(entity.getLookAngle().scale(16)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // A miss ends the cast with no cooldown or cost.
        if (hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos pos = hit.getBlockPos();
        BlockState state = world.getBlockState(pos);
        boolean mastered = instance.isMastered(entity);
        boolean isSuspiciousBlock = state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL);
        boolean isTargetBlock = isOre(state) || isSuspiciousBlock;

        // The cooldown and the griefing game rule are checked after the block is classified;
        // either one stops the cast with nothing changed.
        if (instance.onCoolDown(MODE_MINERAL_SHIFTING)) return;
        if (!TensuraGameRules.canSkillGrief(world)) return;

        // Respect other mods' block-break vetoes.
        if (entity instanceof ServerPlayer sp && CommonHooks.fireBlockBreak(
                world, sp.gameMode.getGameModeForPlayer(), sp, pos, state).isCanceled()) {
            // Only a ServerPlayer caster fires the break event; a canceled event ends the cast
            // before any cooldown is set.
            return;
        }

        if (isTargetBlock) {
            // Only target blocks start the 2-tick cooldown; any other block falls through both
            // branches below and nothing changes.
            instance.setCoolDown(2, MODE_MINERAL_SHIFTING);
        }

        // Ore → stone / deepslate / netherrack
        if (isOre(state)) {
            // The replacement comes from replacementForOre, so a nether ore turns into netherrack
            // and a deepslate ore into deepslate.
            mineAndReplace(world, pos, state, entity, mastered, replacementForOre(state));
            // mastery point always awarded for ore
            instance.addMasteryPoint(entity);
            // Returning here keeps an ore from also reaching the suspicious-block branch.
            return;
        }

        // Suspicious sand/gravel → plain sand/gravel
        if (state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL)) {
            // Suspicious gravel becomes gravel; the only other case reaching this line is
            // suspicious sand, which becomes sand.
            Block replacement = state.is(Blocks.SUSPICIOUS_GRAVEL) ? Blocks.GRAVEL : Blocks.SAND;
            // The hidden item lives in the block entity, not in the block's loot table.
            if (world.getBlockEntity(pos) instanceof BrushableBlockEntity brushable) {
                // Unpacking with the caster as the player rolls any pending loot table into the
                // stored item before it is read; a non-player caster reads the item as it is.
                if (entity instanceof Player p) brushable.unpackLootTable(p);
                ItemStack hidden = brushable.getItem();
                // The hidden item drops in addition to the block's own drops from mineAndReplace
                // and is not doubled when mastered.
                if (!hidden.isEmpty()) Block.popResource(world, pos, hidden.copy());
            }
            mineAndReplace(world, pos, state, entity, mastered, replacement);
            instance.addMasteryPoint(entity);
        }
    }

    private static void mineAndReplace(ServerLevel level, BlockPos pos, BlockState state,
                                       LivingEntity breaker, boolean doubleDrops, Block replacement) {
        // The block entity is read before the block is replaced, so the loot roll can still see
        // it.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Drops are rolled with an empty tool stack, as if broken by hand, with the caster as the
        // breaking entity.
        List<ItemStack> drops = Block.getDrops(state, level, pos, blockEntity, breaker, ItemStack.EMPTY);
        for (ItemStack drop : drops) {
            Block.popResource(level, pos, drop.copy());
            // When mastered, each stack drops twice; for example, one raw iron becomes two.
            if (doubleDrops) {
                Block.popResource(level, pos, drop.copy());
            }
        }
        // setBlockAndUpdate replaces the block with its default state and sends updates to
        // neighbours and clients.
        level.setBlockAndUpdate(pos, replacement.defaultBlockState());
    }

    // ──────────────────────────────────────────
    //  Helpers – blocks
    // ──────────────────────────────────────────

    private static boolean isOre(BlockState state) {
        // Ore status comes from Tensura's ORES block tag, so membership is decided by tag data
        // rather than by block class.
        return state.is(TensuraBlockTags.ORES);
    }

    private static Block replacementForOre(BlockState state) {
        // The nether tag is checked first, so any ore in it becomes netherrack whatever its name.
        if (state.is(TensuraBlockTags.ORES_NETHER)) return Blocks.NETHERRACK;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Falls back on the registry path: "deepslate_iron_ore" becomes deepslate, while
        // "iron_ore" becomes stone.
        return path.contains("deepslate") ? Blocks.DEEPSLATE : Blocks.STONE;
    }

    // ──────────────────────────────────────────
    //  Helpers – EP / scaling
    // ──────────────────────────────────────────

    private static double getEP(LivingEntity entity) {
        // The EP read here drives both the punch-bonus tier and the EP given to each clone.
        return TensuraEPCapability.getEP(entity);
    }

    private static double getPunchBonus(double ep) {
        // Step tiers: 20,000 EP gives 5, 20,001 gives 8, 500,001 gives 14, and 2,000,000 or more
        // gives 20.
        if (ep >= 2_000_000) return 20;
        if (ep >= 500_001) return 14;
        if (ep >= 20_001) return 8;
        return 5;
    }

    // ──────────────────────────────────────────
    //  Helpers – attribute modifiers
    // ──────────────────────────────────────────

    private static void applyOrReplaceModifier(LivingEntity entity, Holder<Attribute> attribute,
                                                ResourceLocation id, double amount,
                                                AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attribute);
        // An entity without this attribute is skipped without error.
        if (inst == null) return;
        // Adding a permanent modifier whose id is already present throws, so the old one is
        // removed first to let the same id be reapplied every tick.
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute,
                                        ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst != null) inst.removeModifier(id);
    }

    // ──────────────────────────────────────────
    //  Helpers – clone list persistence
    // ──────────────────────────────────────────

    private static List<UUID> getCloneList(ManasSkillInstance instance) {
        List<UUID> result = new ArrayList<>();
        // getList returns an empty list when the key is missing or holds another type, so the
        // first cast starts with no clones.
        ListTag list = instance.getOrCreateTag().getList(TAG_CLONES, 8); // TAG_STRING = 8
        for (int i = 0; i < list.size(); i++) {
            // Malformed entries are skipped here, and they disappear from the tag at the next
            // saveCloneList.
            try { result.add(UUID.fromString(list.getString(i))); } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    private static void saveCloneList(ManasSkillInstance instance, List<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID uid : uuids) list.add(StringTag.valueOf(uid.toString()));
        // Replaces the stored list as a whole, keeping the given order.
        instance.getOrCreateTag().put(TAG_CLONES, list);
        instance.markDirty();
    }

    private static void pruneCloneList(ManasSkillInstance instance, ServerLevel level) {
        List<UUID> current = getCloneList(instance);
        current.removeIf(uid -> {
            Entity e = level.getEntity(uid);
            // An entry is dropped when this level has no entity with that UUID, the entity is not
            // a CloneEntity, or the clone is dead.
            return !(e instanceof CloneEntity clone) || !clone.isAlive();
        });
        // The list is written back even when nothing was removed.
        saveCloneList(instance, current);
    }

    private static void stripProblematicCloneRegeneration(CloneEntity clone) {
        SkillStorage cloneSkills = SkillAPI.getSkillsFrom(clone);
        // Each forget call runs only if the clone actually holds that regeneration skill.
        cloneSkills.getSkill(CommonSkills.SELF_REGENERATION.get()).ifPresent(
                inst -> cloneSkills.forgetSkill(CommonSkills.SELF_REGENERATION.get()));
        cloneSkills.getSkill(ExtraSkills.ULTRASPEED_REGENERATION.get()).ifPresent(
                inst -> cloneSkills.forgetSkill(ExtraSkills.ULTRASPEED_REGENERATION.get()));
        cloneSkills.getSkill(ExtraSkills.INFINITE_REGENERATION.get()).ifPresent(
                inst -> cloneSkills.forgetSkill(ExtraSkills.INFINITE_REGENERATION.get()));

        // Regeneration effects are cleared as well as the skills.
        clone.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
        clone.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        clone.removeEffect(MobEffects.REGENERATION);
    }
}
