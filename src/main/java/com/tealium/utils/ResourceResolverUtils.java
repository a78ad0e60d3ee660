package com.tealium.utils;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Provides getting and closing resource resolvers.
 */
public class ResourceResolverUtils {

    /**
     * Get resource resolver by factory.
     *
     * @param resourceResolverFactory resource resolver factory
     * @return resource resolver
     * @throws LoginException in case if login failed
     */
    public static ResourceResolver getResourceResolver(final ResourceResolverFactory resourceResolverFactory)
                    throws LoginException {
        // Returns an administrative resolver without auth info. The caller owns it and must
        // release it through closeResourceResolver.
        return resourceResolverFactory.getAdministrativeResourceResolver(null);
    }

    /**
     * Close resource resolver if its open.
     *
     * @param resourceResolver resource resolver to close
     */
    public static void closeResourceResolver(final ResourceResolver resourceResolver) {
        // The null check lets this run from a finally block even when obtaining the resolver
        // threw.
        if (resourceResolver != null) {
            resourceResolver.close();
        }
    }
}
