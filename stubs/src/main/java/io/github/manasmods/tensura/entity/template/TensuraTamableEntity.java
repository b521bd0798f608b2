// Stand-in for Tensura's TensuraTamableEntity: a tamable mob with an inventory, sleep state and commanding.
package io.github.manasmods.tensura.entity.template;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class TensuraTamableEntity extends TamableAnimal {
    public SimpleContainer inventory = new SimpleContainer(getChestSlots());
    private boolean sleeping;

    public TensuraTamableEntity(EntityType<? extends TensuraTamableEntity> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder setAttributes() {
        return TamableAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 2.0).add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /** Walks to the brain's walk target (flying mobs fly there). */
    public static <E extends net.minecraft.world.entity.PathfinderMob> net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour<E> getMoveOrFlyToWalkTarget() {
        return new net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour<E>() {
            @Override protected boolean checkExtraStartConditions(E entity) { return !entity.getNavigation().isDone(); }
        };
    }

    protected int getChestSlots() { return 0; }
    /** Whether a spawn for this reason rolls fresh variant data: not when bred, converted or restored from an item. */
    protected boolean canRandomizeSpawnData(net.minecraft.world.entity.MobSpawnType reason) { return reason != net.minecraft.world.entity.MobSpawnType.BREEDING && reason != net.minecraft.world.entity.MobSpawnType.CONVERSION && reason != net.minecraft.world.entity.MobSpawnType.BUCKET; }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }
    public void resetOwner(@Nullable UUID owner) { setOwnerUUID(owner); setTame(owner != null, true); }
    public boolean canUse() { return true; }
    public InteractionResult handleCommanding(Player player, InteractionHand hand, ItemStack stack) { return InteractionResult.PASS; }
    /** The use key on the mob goes to its commanding first; what that leaves passes on. */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult result = handleCommanding(player, hand, player.getItemInHand(hand));
        return result.consumesAction() ? result : super.mobInteract(player, hand);
    }
    /** Tamed, with a living owner that is not a player (e.g. another mob). */
    public boolean isTamedByNonPlayer() { return isTame() && getOwner() != null && !(getOwner() instanceof Player); }
    /** Equips the mob from its inventory: slot i holds the item for {@code getAvailableSlots().get(i)}. */
    public void updateContainerEquipment() {
        java.util.List<net.minecraft.world.entity.EquipmentSlot> slots = getAvailableSlots();
        for (int i = 0; i < slots.size() && i < inventory.getContainerSize(); i++) setItemSlot(slots.get(i), inventory.getItem(i));
    }
    /** Whether {@code entity} should drop {@code target}: a dead target or an ally. */
    public boolean shouldStopTarget(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.LivingEntity target) { return !target.isAlive() || entity.isAlliedTo(target); }
    /** Owner interactions that open the mob's inventory or golem menu: no menus here, so nothing is consumed. */
    public InteractionResult getInventoryInteraction(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult getGolemInteraction(Player player, InteractionHand hand, net.minecraft.world.entity.LivingEntity entity) { return InteractionResult.PASS; }

    @Override public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    @Override public boolean isFood(ItemStack stack) { return false; }

    /** Equipment slots shown in this mob's menu. */
    public java.util.List<net.minecraft.world.entity.EquipmentSlot> getAvailableSlots() { return java.util.List.of(); }
    public int getMenuRenderSize() { return 30; }
    /** Heals by the food's nutrition and uses one item. */
    public void applyFoodHeal(ItemStack stack, Player player, InteractionHand hand) {
        var food = stack.getFoodProperties(this);
        heal(food == null ? 1.0F : food.nutrition());
        if (!player.isCreative()) stack.shrink(1);
    }
}
