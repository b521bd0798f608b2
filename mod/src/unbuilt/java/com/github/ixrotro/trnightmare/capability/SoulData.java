/*
 * Keeps a soul count that setSoulCount and removeSouls floor at zero, so removing 5 from 3 leaves
 * 0, while addSouls adds n as given.
 */
package com.github.ixrotro.trnightmare.capability;

/** Default soul-tracking implementation. */
public class SoulData implements ISoulData {
    private int soulCount = 0;

    @Override
    public void setSoulCount(int count) {
        this.soulCount = Math.max(0, count);
    }

    @Override
    public void addSouls(int n) {
        this.soulCount += n;
    }

    @Override
    public void removeSouls(int n) {
        this.soulCount = Math.max(0, this.soulCount - n);
    }
}
