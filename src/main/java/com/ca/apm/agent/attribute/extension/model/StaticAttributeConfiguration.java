/*
 * Mutable pair of an attribute name and a value; two instances are equal when both strings match,
 * with nulls counted as matching.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

public class StaticAttributeConfiguration {
	
	private String attributeName;
	private String value;
	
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
	
	@Override
	public int hashCode() {
		// Built from the same two fields as equals, which keeps the equals and hashCode contract;
		// changing a field after insertion into a hashed collection leaves the entry unreachable
		// by lookup.
		return Objects.hash(attributeName, value);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StaticAttributeConfiguration other = (StaticAttributeConfiguration) obj;
		return Objects.equals(attributeName, other.attributeName) && Objects.equals(value, other.value);
	}
	
	@Override
	public String toString() {
		return "StaticAttributeConfiguration [attributeName=" + attributeName + ", value=" + value + "]";
	}
}
