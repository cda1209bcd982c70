/*
 * Mutable pair of a file name and an application name, with equality based on the values of both
 * fields.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

public class ManifestFileConfiguration {
	
	private String fileName;
	private String applicationName;
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getApplicationName() {
		return applicationName;
	}
	
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal pairs land in the same bucket;
		// set the fields before inserting the object into a hashed collection.
		return Objects.hash(applicationName, fileName);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so a subclass instance is never equal to this type.
		if (getClass() != obj.getClass())
			return false;
		ManifestFileConfiguration other = (ManifestFileConfiguration) obj;
		return Objects.equals(applicationName, other.applicationName) && Objects.equals(fileName, other.fileName);
	}
	
	@Override
	public String toString() {
		return "ManifestFileConfiguration [fileName=" + fileName + ", applicationName=" + applicationName + "]";
	}
}
