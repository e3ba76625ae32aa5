/*
 * Client entry point that loads the Cloudscape settings file from the Fabric config directory into
 * a shared static field when the client initializes.
 */
package dev.cloudscape;

import dev.cloudscape.client.CloudConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CloudscapeClient implements ClientModInitializer {
	public static final String MOD_ID = "cloudscape";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Null until onInitializeClient runs, so readers such as CloudLayers check for null first.
	 */
	public static CloudConfig CONFIG;

	@Override
	public void onInitializeClient() {
		CONFIG = CloudConfig.load(FabricLoader.getInstance().getConfigDir());
		LOGGER.info("Loaded Cloudscape settings");
	}
}
