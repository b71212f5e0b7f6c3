/*
 * Wraps one ActionConfig in a ConfigBase subtype, readable by field or getter.
 */
package abbi.io.abbisdk;

public class ConfigHolder extends ConfigBase {

	public ActionConfig config;

	public ConfigHolder(ActionConfig config) {
		this.config = config;
	}

	public ActionConfig getConfig() {
		return this.config;
	}
}
