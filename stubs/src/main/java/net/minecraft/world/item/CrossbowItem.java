// Stand-in for Minecraft's CrossbowItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.core.component.DataComponents;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) { super(properties); }
    public static boolean isCharged(ItemStack stack) { return stack.has(DataComponents.CHARGED_PROJECTILES); }
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }
    public int getDefaultProjectileRange() { return 8; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }
}
