/*
 * Mutable holder that pairs an application name and an attribute name with a value. Two instances
 * are equal exactly when all three strings match, so it can serve as a key in hash-based
 * collections.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

public class ApplicationAttributeConfiguration {
	
	private String applicationName;
	private String attributeName;
	private String value;
	
	public String getApplicationName() {
		return applicationName;
	}
	
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Hashes the same three fields that equals compares, so equal instances hash alike; changing a
	 * field after the object is added to a HashSet or HashMap leaves it stored under its old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(applicationName, attributeName, value);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance is never equal to this class, even with
		// the same fields.
		if (getClass() != obj.getClass())
			return false;
		ApplicationAttributeConfiguration other = (ApplicationAttributeConfiguration) obj;
		// Objects.equals treats two null fields as equal, so two unset instances compare equal.
		return Objects.equals(applicationName, other.applicationName)
				&& Objects.equals(attributeName, other.attributeName) && Objects.equals(value, other.value);
	}
	
	@Override
	public String toString() {
		return "ApplicationAttributeConfiguration [applicationName=" + applicationName + ", attributeName="
				+ attributeName + ", value=" + value + "]";
	}
}
