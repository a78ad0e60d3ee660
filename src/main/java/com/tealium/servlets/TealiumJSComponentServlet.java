package com.tealium.servlets;

import com.tealium.services.TealiumConfigurationService;
import com.tealium.utils.CustomUDOUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process requests for getting json data for Tealium JS Component.
 */
@Component(service = Servlet.class, property = "sling.servlet.paths=/bin/tealium/utag-data")
public class TealiumJSComponentServlet extends SlingAllMethodsServlet {

	/** Default log. */
	private static final Logger LOG = LoggerFactory.getLogger(TealiumJSComponentServlet.class);

	/** Empty js object value. */
	private static final String EMPTY_JS_OBJECT = "{}";

	/** Container for Tealium configuration service injection. */
	private TealiumConfigurationService configurationService;

	/**
	 * Reads tealiumPagePath and writes the utag data JS for that page's template. It writes "{}"
	 * when the plugin or custom UDO is disabled or the path resolves to no resource with a
	 * sling:resourceType.
	 */
	@Override
	protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
			throws ServletException, IOException {
		String pagePath = request.getParameter("tealiumPagePath");
		Resource resource = request.getResourceResolver().getResource(pagePath);
		if (configurationService.isEnabled() && configurationService.isEnabledCustomUDO()
				&& resource != null && resource.getValueMap().get("sling:resourceType") != null) {
			Map<String, Object> pageProperties = resource.getValueMap();
			// The page's sling:resourceType is the template key for both the dynamic data names
			// and the generated JS.
			String templatePath = pageProperties.get("sling:resourceType").toString();
			Collection<String> dynamicDataNames = configurationService.getDynamicDataNames(templatePath);
			LOG.trace("Processing page template: {}. Dynamic names which will be parsed from request and "
					+ "page properties: {}", templatePath, dynamicDataNames);
			Map<String, List<String>> dynamicDataValues = new HashMap<>();
			for (String dynamicDataName : dynamicDataNames) {
				List<String> dynamicDataValue = CustomUDOUtils.getDynamicDataValue(request, pageProperties,
						dynamicDataName);
				// Names with no value in request attributes, request parameters or page properties
				// are left out of the map rather than mapped to null.
				if (dynamicDataValue != null) {
					dynamicDataValues.put(dynamicDataName, dynamicDataValue);
				}
			}
			response.getWriter().write(configurationService.getUtagDataJS(templatePath, dynamicDataValues, true));
		} else {
			// This branch is also taken when the page path resolves to nothing or to a resource with
			// no sling:resourceType, even though the warning only mentions a disabled setting.
			response.getWriter().write(EMPTY_JS_OBJECT);
			LOG.warn("Custom UDO or plugin is disabled.");
		}
	}

	/**
	 * Binds {@link com.tealium.services.TealiumConfigurationService}.
	 * @param configurationService container for injection
	 */
	@Reference(unbind = "unbindConfigurationService")
	protected void bindConfigurationService(final TealiumConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	/**
	 * Unbinds {@link com.tealium.services.TealiumConfigurationService}.
	 * @param service container for deletion
	 */
	protected void unbindConfigurationService(final TealiumConfigurationService service) {
		// Only clears the reference if the unbound instance is the one held, so a newer service
		// bound first stays in place.
		if (configurationService == service) {
			configurationService = null;
		}
	}
}
