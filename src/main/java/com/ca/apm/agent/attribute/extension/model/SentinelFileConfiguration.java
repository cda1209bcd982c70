/*
 * Mutable holder of five strings: a file name, an attribute name, a value for when found, a value
 * for when not found, and setValueIfNotFound, which is kept as a String rather than a boolean. No
 * setter validates its input, so any field may be null. Equality and hashing span all five fields.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

public class SentinelFileConfiguration {
	
	private String fileName;
	private String attributeName;
	private String valueIfFound;
	private String setValueIfNotFound;
	private String valueIfNotFound;
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	
	public String getValueIfFound() {
		return valueIfFound;
	}
	
	public void setValueIfFound(String valueIfFound) {
		this.valueIfFound = valueIfFound;
	}
	
	public String getSetValueIfNotFound() {
		return setValueIfNotFound;
	}
	
	/**
	 * The setter name follows the JavaBeans pattern of set plus the property name
	 * setValueIfNotFound, which is why the prefix is doubled.
	 */
	public void setSetValueIfNotFound(String setValueIfNotFound) {
		this.setValueIfNotFound = setValueIfNotFound;
	}
	
	public String getValueIfNotFound() {
		return valueIfNotFound;
	}
	
	public void setValueIfNotFound(String valueIfNotFound) {
		this.valueIfNotFound = valueIfNotFound;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(attributeName, fileName, setValueIfNotFound, valueIfFound, valueIfNotFound);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SentinelFileConfiguration other = (SentinelFileConfiguration) obj;
		// All five fields must match, and each is compared null-safely.
		return Objects.equals(attributeName, other.attributeName) && Objects.equals(fileName, other.fileName)
				&& Objects.equals(setValueIfNotFound, other.setValueIfNotFound)
				&& Objects.equals(valueIfFound, other.valueIfFound)
				&& Objects.equals(valueIfNotFound, other.valueIfNotFound);
	}
	
	@Override
	public String toString() {
		return "SentinelFileConfiguration [fileName=" + fileName + ", attributeName=" + attributeName
				+ ", valueIfFound=" + valueIfFound + ", setValueIfNotFound=" + setValueIfNotFound
				+ ", valueIfNotFound=" + valueIfNotFound + "]";
	}
}
