/*
 * Loads version.properties from the classpath once, when the class initialises, into one shared
 * Properties table and exposes its project and build keys, mostly as Optionals. If the resource is
 * absent, load receives null and throws NullPointerException, which is caught and logged like an
 * I/O error, leaving the table empty.
 */
package com.jalrivio.stm32flash;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ApplicationProperties {
	private static final Logger log = Logger.getLogger(ApplicationProperties.class);
	private static final Properties APP_PROPERTIES = new Properties();

	static {
		try (InputStream versionStream = ApplicationProperties.class.getClassLoader().getResourceAsStream(
				"version.properties")) {
			APP_PROPERTIES.load(versionStream);
		} catch (NullPointerException | IOException e) {
			log.error("Failure loading application version! Error was:", e);
		}
	}

	public static String getBuildTime() {
		return APP_PROPERTIES.getProperty("build.timestamp");
	}

	public static String getCopyrightYears() {
		if (getBuildTime() == null) {
			// Without a build timestamp only the inception year, if any, is known.
			return getInceptionYear().map(String::valueOf).orElse("unknown");
		}
		// The year is the text before the first '-'; a non-numeric prefix throws
		// NumberFormatException.
		int buildYear = Integer.parseInt(getBuildTime().split("-")[0]);
		// Without an inception year the build year stands alone.
		int inceptionYear = getInceptionYear().orElse(buildYear);
		if (buildYear == inceptionYear) {
			return String.valueOf(buildYear);
		} else {
			return String.format("%d\u2013%d", inceptionYear, buildYear);
		}
	}

	public static Optional<Integer> getInceptionYear() {
		// A present but non-numeric value throws NumberFormatException rather than giving empty.
		return getProperty("project.inceptionYear").map(Integer::parseInt);
	}

	public static Optional<String> getName() {
		return getProperty("project.name");
	}

	public static Optional<String> getOrganizationName() {
		return getProperty("project.organization.name");
	}

	public static Optional<String> getOrganizationUrl() {
		return getProperty("project.organization.url");
	}

	private static Optional<String> getProperty(String name) {
		return Optional.ofNullable(APP_PROPERTIES.getProperty(name));
	}

	public static Optional<String> getVersion() {
		return getProperty("project.version");
	}
}
