// Stand-in for Mojang's K1: marks a type constructor (used by codec builders).
package com.mojang.datafixers.kinds;

public interface K1 {}
