package com.github.ixrotro.trnightmare.gear;

/**
 * The Ark Sword; behaves exactly like {@link GenesisSwordItem}.
 */
public class ArkSwordItem extends GenesisSwordItem {
}
