/*
 * Holds an empty class with no mixin annotation or members.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

public class PrayingBlockEntityMixin {
}
