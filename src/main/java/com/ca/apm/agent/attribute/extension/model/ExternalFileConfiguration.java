/*
 * Mutable holder for seven string settings: a file name, a delimiter, a prefix, and include and
 * exclude values for prefix and suffix. Each setting has a plain getter and setter with no checks,
 * so any field may be null. Equality and hashing cover all seven fields, so two configurations
 * with the same settings are interchangeable in sets or as map keys.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

public class ExternalFileConfiguration {
	
	private String fileName;
	private String delimiter;
	private String prefix;
	private String includePrefix;
	private String excludePrefix;
	private String includeSuffix;
	private String excludeSuffix;
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getDelimiter() {
		return delimiter;
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public String getIncludePrefix() {
		return includePrefix;
	}
	
	public void setIncludePrefix(String includePrefix) {
		this.includePrefix = includePrefix;
	}
	
	public String getExcludePrefix() {
		return excludePrefix;
	}
	
	public void setExcludePrefix(String excludePrefix) {
		this.excludePrefix = excludePrefix;
	}
	
	public String getIncludeSuffix() {
		return includeSuffix;
	}
	
	public void setIncludeSuffix(String includeSuffix) {
		this.includeSuffix = includeSuffix;
	}
	
	public String getExcludeSuffix() {
		return excludeSuffix;
	}
	
	public void setExcludeSuffix(String excludeSuffix) {
		this.excludeSuffix = excludeSuffix;
	}
	
	/**
	 * The fields are listed in a different order than in toString, but the same seven feed both
	 * this and equals, so equal instances still hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(delimiter, excludePrefix, excludeSuffix, fileName, includePrefix, includeSuffix, prefix);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so a subclass instance never compares equal to a
		// plain instance.
		if (getClass() != obj.getClass())
			return false;
		ExternalFileConfiguration other = (ExternalFileConfiguration) obj;
		// Each field is compared null-safely, so two instances that both leave a field null still
		// match on it.
		return Objects.equals(delimiter, other.delimiter) && Objects.equals(excludePrefix, other.excludePrefix)
				&& Objects.equals(excludeSuffix, other.excludeSuffix) && Objects.equals(fileName, other.fileName)
				&& Objects.equals(includePrefix, other.includePrefix)
				&& Objects.equals(includeSuffix, other.includeSuffix) && Objects.equals(prefix, other.prefix);
	}
	
	@Override
	public String toString() {
		// Lists all seven fields; a null field prints as the text null.
		return "ExternalFileConfiguration [fileName=" + fileName + ", delimiter=" + delimiter + ", prefix=" + prefix
				+ ", includePrefix=" + includePrefix + ", excludePrefix=" + excludePrefix + ", includeSuffix="
				+ includeSuffix + ", excludeSuffix=" + excludeSuffix + "]";
	}
}
