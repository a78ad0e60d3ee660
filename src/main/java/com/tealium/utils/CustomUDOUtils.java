package com.tealium.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.SlingHttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful methods for processing data for Tealium Custom UDO.
 */
public class CustomUDOUtils {

	/** Default log. */
	private static final Logger LOG = LoggerFactory.getLogger(CustomUDOUtils.class);

	/**
	 * Parse dynamic data value from different data types.
	 * @param value a value of any type parsed from field
	 * @return list of string
	 */
	public static List<String> parseDynamicDataValue(final Object value) {
		// Never returns null, and unrecognised types give an empty list. Non-string elements of an
		// Object[] are dropped, so {"a", 1, "b"} gives [a, b].
		List<String> dynamicDataValue = new ArrayList<>();
		if (value instanceof String) {
			LOG.trace("Value is parsed as single string.");
			dynamicDataValue.add((String) value);
		} else if (value instanceof String[]) {
			LOG.trace("Value is parsed as string array.");
			dynamicDataValue.addAll(Arrays.asList((String[]) value));
		} else if (value instanceof Object[]) {
			LOG.trace("Value is going to be parsed as array of objects.");
			for (Object object : (Object[]) value) {
				if (object instanceof String) {
					LOG.trace("Parsing string value.");
					dynamicDataValue.add((String) object);
				} else {
					LOG.trace("Value is not a string.");
				}
			}

		} else {
			LOG.error("Unrecognized value from request or property received. It's not a String nor String array");
		}
		return dynamicDataValue;
	}

	/**
	 * Gets dynamic value from request or page properties.
	 * @param request http request
	 * @param pageProperties page properties
	 * @param dynamicDataName dynamic name of data
	 * @return list of dynamic values
	 */
	public static List<String> getDynamicDataValue(final SlingHttpServletRequest request,
			final Map<String, ?> pageProperties, final String dynamicDataName) {
		// Lookup order is request attribute, then request parameter, then page property. The first
		// hit wins even if it parses to an empty list, and null is returned only when the name is
		// found nowhere.
		List<String> result = null;
		LOG.trace("Looking for {} dynamic value.", dynamicDataName);
		Object requestAttribute = request.getAttribute(dynamicDataName);
		if (requestAttribute != null) {
			LOG.trace("Found in request attributes.");
			result = parseDynamicDataValue(requestAttribute);
		} else if (request.getParameter(dynamicDataName) != null) {
			LOG.trace("Found in request parameters.");
			// getParameter yields only the first value of a multi-valued parameter.
			result = parseDynamicDataValue(request.getParameter(dynamicDataName));
		} else if (pageProperties.containsKey(dynamicDataName)) {
			LOG.trace("Found in page properties.");
			result = parseDynamicDataValue(pageProperties.get(dynamicDataName));
		} else {
			LOG.debug("Dynamic value {} not found in request and page properties.", dynamicDataName);
		}
		return result;
	}
}
