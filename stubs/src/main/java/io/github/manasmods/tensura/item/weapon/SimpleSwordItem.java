// Stand-in for Tensura's SimpleSwordItem: a sword with attack damage and speed bonuses.
package io.github.manasmods.tensura.item.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/**
 * Puts attributes from tier, damage and speed on properties and keeps both numbers.
 */
public class SimpleSwordItem extends SwordItem {
    protected final float attackDamage, attackSpeed;

    public SimpleSwordItem(Tier tier, float attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }

    public SimpleSwordItem(Tier tier) { this(tier, 3, -2.4F, new Item.Properties()); }

    public float getAttackDamage() { return attackDamage; }
    public float getAttackSpeed() { return attackSpeed; }
}
