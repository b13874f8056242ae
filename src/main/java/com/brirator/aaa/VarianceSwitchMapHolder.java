/*
 * Lookup array from KVariance ordinal to a 1-based case number for switch statements. INVARIANT
 * becomes 1, IN becomes 2 and OUT becomes 3.
 */
package com.brirator.aaa;

import kotlin.Metadata;
import kotlin.reflect.KVariance;

@Metadata(bv = {1, 0, 3}, d1 = {}, d2 = {}, k = 3, mv = {1, 5, 1})
public final class VarianceSwitchMapHolder {
    // Sized from KVariance.values(); any entry not assigned in the static block keeps the default
    // 0.
    public static final int[] $SwitchMap$com$brirator$aaa$TypeVariance = new int[KVariance.values().length];

    static {
        $SwitchMap$com$brirator$aaa$TypeVariance[KVariance.INVARIANT.ordinal()] = 1;
        $SwitchMap$com$brirator$aaa$TypeVariance[KVariance.IN.ordinal()] = 2;
        $SwitchMap$com$brirator$aaa$TypeVariance[KVariance.OUT.ordinal()] = 3;
    }
}
