/*
 * Exposes a Sling GET endpoint at /bin/tealium/configuration that reinitializes the Tealium
 * configuration service and reports the outcome as plain text. OSGi injects the service through
 * the bind method and clears it through the unbind method. doGet calls init on the bound service
 * and writes "Ok." on success, or logs the error and writes "Exception occurs." on failure.
 */
package com.tealium.servlets;

import com.tealium.services.TealiumConfigurationService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process requests for Tealium Configuration service initialization.
 */
@Component(service = Servlet.class, property = "sling.servlet.paths=/bin/tealium/configuration")
public class TealiumConfigurationServlet extends SlingSafeMethodsServlet {

	/** Default log. */
	private static final Logger LOG = LoggerFactory.getLogger(TealiumConfigurationServlet.class);

	/** Container for Tealium configuration service injection. */
	private TealiumConfigurationService configurationService;

	@Override
	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
			throws ServletException, IOException {
		LOG.info("Start initialization of Tealium configuration service");
		try {
			// init runs before anything is written, so "Ok." appears only after it returns
			// normally.
			configurationService.init();
			response.getWriter().write("Ok.");
		} catch (Exception e) {
			// Catching Exception includes runtime errors, so callers get the failure text instead
			// of a propagated exception.
			LOG.error("Exception occur while initializing of Tealium configuration service", e);
			response.getWriter().write("Exception occurs.");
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
		// The field is cleared only when the unbound instance is the one held, so unbinding an
		// older instance after a rebind keeps the current one.
		if (configurationService == service) {
			configurationService = null;
		}
	}
}
