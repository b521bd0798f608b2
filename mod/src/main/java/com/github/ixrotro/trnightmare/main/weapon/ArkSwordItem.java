/*
 * Reuses the genesis sword's tier, stats and durability with no changes.
 */
package com.github.ixrotro.trnightmare.main.weapon;

public class ArkSwordItem extends GenesisSwordItem {

}
