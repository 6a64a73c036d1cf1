/*
 * Carries the new Android Configuration inside an Event2 whose type string is configurationChange.
 */
package app.main;

import android.content.res.Configuration;

import rs.lib.mp.event.Event2;

/**
 * Event published when the configuration changes.
 */
public class ConfigurationChangeEvent extends Event2 {
	public Configuration configuration;

	public ConfigurationChangeEvent(Configuration configuration) {
		super("configurationChange");
		this.configuration = configuration;
	}
}
