/*
 * Registers one factory for ad types 7006 and 7008 with slot type 0; the factory builds a reward
 * ad, with the full-screen flag set for type 7008. Any other combination gets null.
 */
package com.rentetro.ads;

import android.content.Context;

public class RewardPlugin extends BasePlugin {

    @Override
    public void init(Context context, FactoryRegistry registry, PluginConfig config) {
        // Both types share one factory class; newAdImpl tells them apart.
        registry.registerFactory(7006, 0, new RewardAdFactory());
        registry.registerFactory(7008, 0, new RewardAdFactory());

    }

    @Override
    public String getName() {
        return "qReward";
    }

    @Override
    public int getUniqueId() {
        return 108;
    }

    public static class RewardAdFactory extends BaseAdFactory {

        @Override
        public IAdImpl newAdImpl(int adType, int slotType, int template) {
            if (adType == 7006 && slotType == 0) {
                return new RewardAdImpl();
            }
            if (adType == 7008 && slotType == 0) {
                RewardAdImpl ad = new RewardAdImpl();
                ad.fullScreenAd = true;
                return ad;
            }
            // Returning null means this factory does not handle that type and slot combination.
            return null;
        }
    }

}
