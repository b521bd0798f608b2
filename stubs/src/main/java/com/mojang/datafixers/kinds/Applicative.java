// Stand-in for Mojang's Applicative: combines values inside a type constructor (here: record codec fields).
package com.mojang.datafixers.kinds;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu {}
}
