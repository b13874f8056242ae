// Stand-in for the ad SDK wrapper's plug-in settings (the stand-in plug-in needs none).
package com.brirator.aaa;

public class PluginConfig {
}
