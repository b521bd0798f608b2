/*
 * Declares an empty class with no annotations or members.
 */
package com.github.ixrotro.trnightmare.mixin.alteredSkills;

public class GuardianAltMixin {
}
