// Stand-in for NeoForge's ArmorHurtEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ArmorHurtEvent extends LivingEvent implements ICancellableEvent {
    private final Map<EquipmentSlot, ArmorEntry> armorMap;
    private final DamageSource damageSource;
    public ArmorHurtEvent(Map<EquipmentSlot, ArmorEntry> armorMap, LivingEntity player, DamageSource source) { super(player); this.armorMap = armorMap; this.damageSource = source; }
    public Map<EquipmentSlot, ArmorEntry> getArmorMap() { return armorMap; }
    public DamageSource getDamageSource() { return damageSource; }
    public float getOriginalDamage(EquipmentSlot slot) { ArmorEntry e = armorMap.get(slot); return e == null ? 0 : e.originalDamage; }
    public float getNewDamage(EquipmentSlot slot) { ArmorEntry e = armorMap.get(slot); return e == null ? 0 : e.newDamage; }
    public void setNewDamage(EquipmentSlot slot, float damage) { ArmorEntry e = armorMap.get(slot); if (e != null) e.newDamage = damage; }
    public static class ArmorEntry {
    public ItemStack armorItemStack; public final float originalDamage; public float newDamage;
    public ArmorEntry(ItemStack stack, float damage) { armorItemStack = stack; originalDamage = newDamage = damage; }
    }
}
