/*
 * Plain holder for a placement id, an app id and a slot config.
 */
package com.rentetro.ads;

public class AdSlot2 {
    public String placementId;
    public String appId;
    public AdSlotConfig config = new AdSlotConfig();
}
