package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmeticRegistry;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmetics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Shared behavior of the dolls: equipment dressing, the copied cosmetic
 * wardrobe, and AI-invoked skills.
 *
 * <p>Armor used on the doll from hand is worn in its equipment slot and the
 * previous piece goes back to the player; items the doll uses rather than
 * wears (see {@link #takesHeldItem}) are not dressed. Shears strip the doll:
 * worn items go back to the player and the wardrobe resets.
 * Shift‑right‑clicking with an empty main hand copies the player's active race
 * cosmetics, leaving out <em>form</em> cosmetics, into the {@link #WARDROBE};
 * when nothing new is copied the wardrobe is cleared instead.
 *
 * <p>Doll skills are AI-invoked: {@link #beginSkill} presses the skill on the
 * server, and it is held each tick until it stops, exceeds
 * {@link #SKILL_HOLD_LIMIT} ticks, or the doll goes dormant.
 */
public abstract class AbstractDollEntity extends AbstractConstructEntity {

    /** Entity event: possession. */
    public static final byte EVENT_POSSESS = 73;
    /** Entity event: dash. */
    public static final byte EVENT_DASH = 74;
    /** Entity event: skill cast. */
    public static final byte EVENT_CAST = 75;

    /**
     * Hold cap in ticks. Counting starts at 0 and is raised before the check, so a skill gets at
     * most 101 onHeld calls (ticks 0..100) and is released with 101.
     */
    private static final int SKILL_HOLD_LIMIT = 100;

    /**
     * Synced to clients so the paint layers can render it. It is either empty or holds a "list" of
     * copied cosmetic entries.
     */
    private static final EntityDataAccessor<CompoundTag> WARDROBE =
            SynchedEntityData.defineId(AbstractDollEntity.class, EntityDataSerializers.COMPOUND_TAG);

    @Nullable
    private ManasSkillInstance usingSkill;
    @Nullable
    private LivingEntity skillTarget;
    private int usingTicks;
    /**
     * The event ticks start far in the past, so each sinceX value reads over 1000 ticks until its
     * first event arrives, not 0.
     */
    private int clientPossess = -1000;
    private int clientDash = -1000;
    private int clientCast = -1000;

    protected AbstractDollEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // A drop chance above 1.0 makes the mob drop worn items on every death, not only
            // player kills, and without the random durability loss.
            setDropChance(slot, 2.0f);
        }
    }

    /** The doll type this class represents. */
    public abstract DollType dollType();

    @Override
    public int bodyRgb() {
        return dollType().rgb();
    }

    @Override
    public double repairValue(ItemStack stack) {
        return dollType().repairValue(stack);
    }

    @Override
    public boolean canSplit() {
        return false;
    }

    /** Accent colour of the doll type; subclasses may override. */
    public int accentRgb() {
        return dollType().accent();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty compound means no wardrobe. Strip and clear reset to this same value.
        builder.define(WARDROBE, new CompoundTag());
    }

    /** The copied race cosmetics the doll's paint layers render. */
    public CompoundTag wardrobe() {
        // This is the synced tag itself. Editing it in place does not mark it dirty, so changes
        // must go through entityData.set.
        return entityData.get(WARDROBE);
    }

    /** Class-specific interaction; PASS = fall through. */
    protected InteractionResult interactDoll(Player player, InteractionHand hand, ItemStack stack) {
        return InteractionResult.PASS;
    }

    /** A held item the doll uses rather than wears; default: nothing. */
    protected boolean takesHeldItem(ItemStack stack) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // ── The item protocol ────────────────────────────────────────────────────

    @Override
    protected final InteractionResult interactWithItem(Player player, InteractionHand hand, ItemStack stack) {
        // Subclass handling comes first, so a class item such as the arch doll's lead overrides
        // shears and armor. Any result other than PASS ends the protocol.
        InteractionResult special = interactDoll(player, hand, stack);
        if (special != InteractionResult.PASS) return special;
        // Shears: worn items home, wardrobe reset — and the shears stay.
        if (stack.is(Items.SHEARS)) {
            // Only the server changes state. sidedSuccess gives the client its swing and the
            // server a consume.
            if (!level().isClientSide()) strip(player);
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        EquipmentSlot slot = getEquipmentSlotForItem(stack);
        // Only humanoid armor slots are dressed. takesHeldItem lets a subclass keep an armor item
        // for its own use.
        if (!stack.isEmpty() && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !takesHeldItem(stack)) {
            if (!level().isClientSide()) {
                ItemStack old = getItemBySlot(slot);
                // One piece is worn from the stack. Creative players keep their stack.
                setItemSlot(slot, stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                // The previous piece goes back after the new one is on. An empty slot hands back
                // nothing.
                give(player, old);
                playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0f, 1.1f);
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.dressed",
                        getItemBySlot(slot).getHoverName()).withStyle(net.minecraft.ChatFormatting.AQUA), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // The look copy is limited to the main hand so the off-hand pass of the same click cannot
        // run it again.
        if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown()) {
            if (!level().isClientSide()) copyLook(player);
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return InteractionResult.PASS;
    }

    /** Hand {@code stack} to the player, or at their feet when pockets are full. */
    protected static void give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private void strip(Player player) {
        boolean any = false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = getItemBySlot(slot);
            if (worn.isEmpty()) continue;
            setItemSlot(slot, ItemStack.EMPTY);
            give(player, worn.copy());
            any = true;
        }
        // Clearing a wardrobe counts as stripping, so "stripped" rather than "bare" is shown even
        // when nothing was worn.
        if (!wardrobe().isEmpty()) {
            entityData.set(WARDROBE, new CompoundTag());
            any = true;
        }
        // Runs on every shearing, even when there was nothing to take off.
        onStripped();
        playSound(SoundEvents.SHEEP_SHEAR, 1.0f, 1.2f);
        player.displayClientMessage(Component.translatable(any ? "trnightmare.golemancy.doll.msg.stripped" : "trnightmare.golemancy.doll.msg.bare")
                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    /** Class hook called after shears strip the doll. */
    protected void onStripped() {
    }

    private void copyLook(Player player) {
        CompoundTag look = RaceCosmetics.active(player);
        // A missing "list" reads as an empty list, which leaves any false and takes the clear
        // branch.
        ListTag in = look.getList("list", Tag.TAG_COMPOUND);
        ListTag out = new ListTag();
        boolean any = false;
        for (int i = 0; i < in.size(); i++) {
            CompoundTag entry = in.getCompound(i);
            // Malformed ids parse to null and unregistered ids have no def. Both are skipped like
            // form cosmetics.
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            CosmeticDef def = id == null ? null : RaceCosmeticRegistry.INSTANCE.get(id);
            // Form cosmetics stay out: a puppet is not the player's skin.
            if (def == null || def.form()) continue;
            // Entries are copied so the wardrobe shares no tags with the player's cosmetic data.
            out.add(entry.copy());
            any = true;
        }
        CompoundTag next = new CompoundTag();
        next.put("list", out);
        // Copying the same look twice toggles it off. Having nothing copyable also clears. The
        // message says whether something was removed.
        if (!any || next.equals(wardrobe())) {
            boolean had = !wardrobe().isEmpty();
            entityData.set(WARDROBE, new CompoundTag());
            player.displayClientMessage(Component.translatable(had ? "trnightmare.golemancy.doll.msg.wardrobe_cleared"
                    : "trnightmare.golemancy.doll.msg.no_look").withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        entityData.set(WARDROBE, next);
        playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 1.0f);
        // The count is the number of copied entries, e.g. 3 cosmetics minus 1 form cosmetic gives
        // 2.
        player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.wardrobe", out.size())
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
    }

    // ── AI-invoked skills ────────────────────────────────────────────────────

    public boolean usingSkill() {
        return usingSkill != null;
    }

    /**
     * Press a skill aimed at {@code target} on the server; it is then held
     * each tick by {@link #tickSkill}. No-op (false) when busy, on the client,
     * or when pressing the skill fails.
     */
    protected boolean beginSkill(ManasSkillInstance instance, LivingEntity target, int mode) {
        // Only one skill is held at a time, and only on the server.
        if (usingSkill != null || level().isClientSide()) return false;
        skillTarget = target;
        face(target);
        try {
            // usingSkill is assigned only after the press returns, so a skill that throws is never
            // held or released.
            instance.onPressed(this, 0, mode);
        } catch (RuntimeException e) {
            return false;
        }
        usingSkill = instance;
        usingTicks = 0;
        swing(InteractionHand.MAIN_HAND, true);
        // Clients record the tick of this event for sinceCast.
        level().broadcastEntityEvent(this, EVENT_CAST);
        return true;
    }

    private void face(LivingEntity target) {
        lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        // The yaw from lookAt is copied to head and body so all three match this tick.
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        getLookControl().setLookAt(target, 30.0f, 30.0f);
    }

    private void tickSkill() {
        ManasSkillInstance instance = usingSkill;
        if (instance == null) return;
        LivingEntity target = skillTarget;
        // A dead target is no longer faced, but the skill stays held until it ends by itself.
        if (target != null && target.isAlive()) face(target);
        boolean more;
        try {
            // A throwing skill counts as finished, so it is released instead of being held again.
            more = instance.onHeld(this, usingTicks, 0);
        } catch (RuntimeException e) {
            more = false;
        }
        usingTicks++;
        // The skill keeps going only while it asks for more, is within the cap and the doll is
        // awake. Otherwise it is released this tick.
        if (more && usingTicks <= SKILL_HOLD_LIMIT && !isDormant()) return;
        try {
            // Release errors are swallowed so the skill state below is always cleared.
            instance.onRelease(this, usingTicks, 0, 0);
        } catch (RuntimeException ignored) {
        }
        usingSkill = null;
        skillTarget = null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) tickSkill();
    }

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            // This stores the client tick of the event. With the event at tick 200, tick 205 and
            // partial 0.5, sinceX gives 5.5.
            case EVENT_POSSESS -> clientPossess = tickCount;
            case EVENT_DASH -> clientDash = tickCount;
            case EVENT_CAST -> clientCast = tickCount;
            default -> super.handleEntityEvent(id);
        }
    }

    public float sincePossess(float partialTick) {
        return (tickCount - clientPossess) + partialTick;
    }

    public float sinceDash(float partialTick) {
        return (tickCount - clientDash) + partialTick;
    }

    public float sinceCast(float partialTick) {
        return (tickCount - clientCast) + partialTick;
    }

    // ── Sounds ───────────────────────────────────────────────────────────────

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ARMOR_STAND_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ARMOR_STAND_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.WOOD_STEP, 0.5f, 1.4f);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A copy is saved so the save data does not alias the synced tag.
        tag.put("Wardrobe", wardrobe().copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An absent key reads as an empty compound, meaning no wardrobe.
        entityData.set(WARDROBE, tag.getCompound("Wardrobe"));
    }
}
