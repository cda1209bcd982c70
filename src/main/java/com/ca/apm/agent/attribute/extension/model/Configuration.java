/*
 * Holds the extension's settings as seven lists: names of environment and system properties, plus
 * five kinds of attribute configuration objects. Each list is read and set through plain
 * accessors. Getters return the stored list and setters keep the list they are given, so edits
 * made to that list elsewhere show through this object. equals and hashCode cover all seven lists,
 * and equality is split across three private methods that run one after another.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.List;

public class Configuration {
	
	/**
	 * Any of these lists stays null until its setter is called, and equals, hashCode and toString
	 * all accept null.
	 */
	private List<String> environmentProperties;
	private List<String> systemProperties;
	private List<StaticAttributeConfiguration> staticAttributeConfiguration;
	private List<ExternalFileConfiguration> externalFileConfiguration;
	private List<SentinelFileConfiguration> sentinelFileConfiguration;
	private List<ApplicationAttributeConfiguration> applicationConfiguration;
	private List<ManifestFileConfiguration> manifestFileConfiguration;
	
	public List<String> getEnvironmentProperties() {
		return environmentProperties;
	}
	
	public void setEnvironmentProperties(List<String> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}
	
	public List<String> getSystemProperties() {
		return systemProperties;
	}
	
	public void setSystemProperties(List<String> systemProperties) {
		this.systemProperties = systemProperties;
	}
	
	public List<StaticAttributeConfiguration> getStaticAttributeConfiguration() {
		return staticAttributeConfiguration;
	}
	
	public void setStaticAttributeConfiguration(List<StaticAttributeConfiguration> staticAttributeConfiguration) {
		this.staticAttributeConfiguration = staticAttributeConfiguration;
	}
	
	public List<ExternalFileConfiguration> getExternalFileConfiguration() {
		return externalFileConfiguration;
	}
	
	public void setExternalFileConfiguration(List<ExternalFileConfiguration> externalFileConfiguration) {
		this.externalFileConfiguration = externalFileConfiguration;
	}
	
	public List<SentinelFileConfiguration> getSentinelFileConfiguration() {
		return sentinelFileConfiguration;
	}
	
	public void setSentinelFileConfiguration(List<SentinelFileConfiguration> sentinelFileConfiguration) {
		this.sentinelFileConfiguration = sentinelFileConfiguration;
	}
	
	public List<ApplicationAttributeConfiguration> getApplicationConfiguration() {
		return applicationConfiguration;
	}
	
	public void setApplicationConfiguration(List<ApplicationAttributeConfiguration> applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}
	
	public List<ManifestFileConfiguration> getManifestFileConfiguration() {
		return manifestFileConfiguration;
	}
	
	public void setManifestFileConfiguration(List<ManifestFileConfiguration> manifestFileConfiguration) {
		this.manifestFileConfiguration = manifestFileConfiguration;
	}
	
	@Override
	public int hashCode() {
		// Each field is folded in as result = 31 * result + its hash, with null counting as 0, and
		// int overflow simply wraps. A field added to the class must go both here and in the
		// equals chain, or two equal objects could hash differently.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((applicationConfiguration == null) ? 0 : applicationConfiguration.hashCode());
		result = prime * result
				+ ((environmentProperties == null) ? 0 : environmentProperties.hashCode());
		result = prime * result
				+ ((externalFileConfiguration == null) ? 0 : externalFileConfiguration.hashCode());
		result = prime
				* result
				+ ((manifestFileConfiguration == null) ? 0 : manifestFileConfiguration
						.hashCode());
		result = prime
				* result
				+ ((sentinelFileConfiguration == null) ? 0 : sentinelFileConfiguration
						.hashCode());
		result = prime
				* result
				+ ((staticAttributeConfiguration == null) ? 0 : staticAttributeConfiguration
						.hashCode());
		result = prime * result
				+ ((systemProperties == null) ? 0 : systemProperties.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// plain Configuration.
		if (getClass() != obj.getClass())
			return false;
		Configuration other = (Configuration) obj;
		// A field pair matches when both are null, or when List.equals holds. For lists that means
		// the same size and equal elements in the same order.
		if (applicationConfiguration == null) {
			if (other.applicationConfiguration != null)
				return false;
		} else if (!applicationConfiguration.equals(other.applicationConfiguration))
			return false;
		if (environmentProperties == null) {
			if (other.environmentProperties != null)
				return false;
		} else if (!environmentProperties.equals(other.environmentProperties))
			return false;
		// The other five fields are checked in equalsFromExternalFileConfiguration and then
		// equalsFromSentinelFileConfiguration, and the first mismatch anywhere returns false.
		return equalsFromExternalFileConfiguration(other);
	}
	
	/**
	 * This is the second stage of equals: it compares the external-file and manifest lists, then
	 * hands on to the sentinel stage. It is reached only after the null and class checks, so other
	 * is non-null.
	 */
	private boolean equalsFromExternalFileConfiguration(Configuration other) {
		if (externalFileConfiguration == null) {
			if (other.externalFileConfiguration != null)
				return false;
		} else if (!externalFileConfiguration.equals(other.externalFileConfiguration))
			return false;
		if (manifestFileConfiguration == null) {
			if (other.manifestFileConfiguration != null)
				return false;
		} else if (!manifestFileConfiguration.equals(other.manifestFileConfiguration))
			return false;
		return equalsFromSentinelFileConfiguration(other);
	}
	
	/**
	 * This is the last stage: it compares the sentinel, static and system-property lists.
	 * Returning true here means all seven fields matched.
	 */
	private boolean equalsFromSentinelFileConfiguration(Configuration other) {
		if (sentinelFileConfiguration == null) {
			if (other.sentinelFileConfiguration != null)
				return false;
		} else if (!sentinelFileConfiguration.equals(other.sentinelFileConfiguration))
			return false;
		if (staticAttributeConfiguration == null) {
			if (other.staticAttributeConfiguration != null)
				return false;
		} else if (!staticAttributeConfiguration.equals(other.staticAttributeConfiguration))
			return false;
		if (systemProperties == null) {
			if (other.systemProperties != null)
				return false;
		} else if (!systemProperties.equals(other.systemProperties))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// The text relies on each list's own toString, and a null list prints as "null".
		return "Configuration [environmentProperties=" + environmentProperties
				+ ", systemProperties=" + systemProperties
				+ ", staticAttributeConfiguration=" + staticAttributeConfiguration
				+ ", externalFileConfiguration=" + externalFileConfiguration
				+ ", sentinelFileConfiguration=" + sentinelFileConfiguration
				+ ", applicationConfiguration=" + applicationConfiguration
				+ ", manifestFileConfiguration=" + manifestFileConfiguration + "]";
	}
}
