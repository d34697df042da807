/*
 * Builds a fixed rules JSON from one flag: enabled gives a rule matching tcp and udp networks,
 * disabled gives a rule matching only one domain name.
 */
package com.norletor.app.shared.model;

import org.jetbrains.annotations.NotNull;

public final class RuleJsonKt {
	@NotNull
	public static final String buildRulesJson(boolean enabled) {
		String json;
		if (enabled) {
			json = "{\"version\":3,\"rules\":[{\"network\":[\"tcp\",\"udp\"]}]}";
		} else {
			json = "{\"version\":3,\"rules\":[{\"domain\":[\"obflip-off.invalid\"]}]}";
		}
		return json;
	}
}
