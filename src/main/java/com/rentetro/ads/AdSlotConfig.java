package com.rentetro.ads;

/**
 * Per-slot settings of an ad request (none are set by the code here).
 */
public class AdSlotConfig {
}
