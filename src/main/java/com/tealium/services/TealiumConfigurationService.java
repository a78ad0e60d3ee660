/*
 * OSGi component that loads tag settings from a JCR configuration page and serves them as a script
 * URL and JSON strings. activate reads the page path from the component properties and calls init.
 * init opens a resource resolver and reads the page's jcr:content node. From it, init builds one
 * GlobalConfigurationModel from the globalConfiguration child and one PageTypeModel per child of
 * pageTypes, then closes the resolver. Every later getter reads only these in-memory models, which
 * change only when init or initGlobalConfiguration runs again. getUtagDataJS merges the global
 * entries and the matching page-type entries into one JSON object, filling dynamic placeholders
 * from values the caller passes in.
 */
package com.tealium.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tealium.exceptions.TealiumServiceInitException;
import com.tealium.models.TealiumConfigurationEntity;
import com.tealium.services.model.CustomUDOEntity;
import com.tealium.services.model.CustomUDOImpl;
import com.tealium.services.model.GlobalConfigurationModel;
import com.tealium.services.model.PageTypeModel;
import com.tealium.utils.ResourceResolverUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * immediate=true activates the component as soon as its reference is satisfied. The property gives
 * the page path a default that component configuration can replace.
 */
@Component(service = TealiumConfigurationService.class, immediate = true,
        property = TealiumConfigurationService.CONFIGURATION_PAGE_PATH_PN + "=" + TealiumConfigurationService.CONFIGURATION_PAGE_PATH_DEFAULT)
public class TealiumConfigurationService {

    private static final Logger LOG = LoggerFactory.getLogger(TealiumConfigurationService.class);

    static final String CONFIGURATION_PAGE_PATH_DEFAULT = "/content/tealium-plugin/configuration-page";
    static final String CONFIGURATION_PAGE_PATH_PN = "configuration-page.path";

    /**
     * Set in activate. init resolves the page relative to this path, so activate must run before
     * init.
     */
    private String configurationPagePath;

    /**
     * Set by bindResourceResolverFactory and cleared by unbindResourceResolverFactory. If init
     * runs while this is null, its failure is caught and logged like any other.
     */
    private ResourceResolverFactory resourceResolverFactory;

    private static final Gson GSON = new Gson();

    /**
     * Null until initGlobalConfiguration succeeds. isEnabled treats null as disabled, and every
     * getter that checks isEnabled first stays safe from it.
     */
    private GlobalConfigurationModel globalConfiguration;
    /**
     * getPageTypes returns this same list, not a copy, so callers see what a later initPageTypes
     * puts in it.
     */
    private List<PageTypeModel> pageTypes = new ArrayList<>();

    @Activate
    public void activate(ComponentContext componentContext) throws LoginException, RepositoryException, TealiumServiceInitException {
        LOG.info("Activating TealiumConfigurationService");

        Dictionary properties = componentContext.getProperties();

        // The value comes from the component property declared on the class, or from configuration
        // that replaces it.
        configurationPagePath = properties.get(CONFIGURATION_PAGE_PATH_PN).toString();
        LOG.info("Configuration page path = {}", configurationPagePath);
        init();

    }

    /**
     * Any failure is caught and only logged, including the missing-content exception thrown below,
     * so the declared exceptions never reach the caller. The service then keeps whatever models it
     * held before, which are null and empty on the first run.
     */
    public void init() throws LoginException, TealiumServiceInitException, RepositoryException {
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = ResourceResolverUtils.getResourceResolver(resourceResolverFactory);
            // A Sling resolve call returns a placeholder resource rather than null for a missing
            // path, so the missing case shows up as adaptTo returning null.
            Resource configurationPageResource = resourceResolver.resolve(configurationPagePath + "/jcr:content");
            Node componentContent = configurationPageResource.adaptTo(Node.class);
            if (componentContent == null) {
                throw new TealiumServiceInitException("Wrong path to configuration page, or configuration was not saved yet.");
            }

            // getNode throws when the child is missing. The catch below then logs it, and the page
            // types are not read.
            Node globalConfiguration = componentContent.getNode("globalConfiguration");
            initGlobalConfiguration(globalConfiguration);

            // pageTypes is optional. When it is absent, the previous list is kept, because only
            // initPageTypes clears it.
            if (componentContent.hasNode("pageTypes")) {
                Node pageTypes = componentContent.getNode("pageTypes");
                initPageTypes(pageTypes);
            }
        } catch (Exception e) {
            LOG.error("Can't initialize service.", e);
        } finally {
            // Runs on success and on failure, so the resolver opened above is handed back either
            // way.
            ResourceResolverUtils.closeResourceResolver(resourceResolver);
        }
    }

    public boolean isEnabled() {
        return globalConfiguration != null && globalConfiguration.isEnabled();
    }

    /**
     * Needs the global switch and the custom UDO flag together.
     */
    public boolean isEnabledCustomUDO() {
        return isEnabled() && globalConfiguration.isEnableCustomUDO();
    }

    /**
     * Needs the global switch and the utag sync flag together.
     */
    public boolean isEnabledUtagSyncJs() {
        return isEnabled() && globalConfiguration.isEnableUtagSyncJs();

    }

    /**
     * Clears the list first, so a repeat init replaces it rather than appending. Each child node
     * becomes one PageTypeModel, in the order the repository lists the children. A missing
     * templatePath becomes "", which lookups then skip because they need a non-blank path.
     */
    private void initPageTypes(Node pageTypes) throws RepositoryException, TealiumServiceInitException {
        this.pageTypes.clear();
        for (Node pageType : JcrUtils.getChildNodes(pageTypes)) {
            String templatePath = JcrUtils.getStringProperty(pageType, "templatePath", "");
            boolean enableCustomUDO = JcrUtils.getBooleanProperty(pageType, "enableCustomUDO", false);
            CustomUDOImpl customUDO = null;
            if (pageType.hasProperty("udo")) {
                List<TealiumConfigurationEntity> entities = new ArrayList<>();
                Property udoProperty = pageType.getProperty("udo");
                // udo may be single- or multi-valued. Each value is a JSON string parsed into one
                // TealiumConfigurationEntity. Malformed JSON makes Gson throw, which aborts init
                // and leaves the list partly filled.
                if (udoProperty.isMultiple()) {
                    for (Value value : udoProperty.getValues()) {
                        entities.add(GSON.fromJson(value.getString(), TealiumConfigurationEntity.class));
                    }
                } else {
                    entities.add(GSON.fromJson(udoProperty.getValue().getString(), TealiumConfigurationEntity.class));
                }
                customUDO = new CustomUDOImpl(entities);
            }

            // Page types without udo get an empty CustomUDOImpl, so getCustomUDO on a model built
            // here is never null.
            if (customUDO == null) {
                customUDO = new CustomUDOImpl();
            }

            this.pageTypes.add(new PageTypeModel(templatePath, enableCustomUDO, customUDO));
        }
    }

    /**
     * Missing flags default to false and missing strings to "". The method replaces
     * globalConfiguration outright.
     */
    public void initGlobalConfiguration(Node globalConfigurationNode) throws RepositoryException, TealiumServiceInitException {
        boolean enable = JcrUtils.getBooleanProperty(globalConfigurationNode, "enabled", false);
        boolean enableUtagSyncJs = JcrUtils.getBooleanProperty(globalConfigurationNode, "enableUtagSyncJs", false);
        boolean enableCustomUDO = JcrUtils.getBooleanProperty(globalConfigurationNode, "enableCustomUDO", false);

        String account = JcrUtils.getStringProperty(globalConfigurationNode, "account", "");
        String profile = JcrUtils.getStringProperty(globalConfigurationNode, "profile", "");
        String environment = JcrUtils.getStringProperty(globalConfigurationNode, "environment", "");

        CustomUDOImpl customUDO = null;
        // Same single-or-multi-valued parsing as in initPageTypes, with the same effect of
        // malformed JSON.
        if (globalConfigurationNode.hasProperty("udo")) {
            List<TealiumConfigurationEntity> entities = new ArrayList<>();
            Property udoProperty = globalConfigurationNode.getProperty("udo");
            if (udoProperty.isMultiple()) {
                for (Value value : udoProperty.getValues()) {
                    entities.add(GSON.fromJson(value.getString(), TealiumConfigurationEntity.class));
                }
            } else {
                entities.add(GSON.fromJson(udoProperty.getValue().getString(), TealiumConfigurationEntity.class));
            }
            customUDO = new CustomUDOImpl(entities);

        }
        if (customUDO == null) {
            customUDO = new CustomUDOImpl();
        }

        // The constructor takes account, profile and environment before the two feature flags,
        // unlike the order in which they are read above.
        this.globalConfiguration = new GlobalConfigurationModel(enable, account, profile, environment, enableUtagSyncJs, enableCustomUDO, customUDO);

    }

    public GlobalConfigurationModel getGlobalConfiguration() {
        return globalConfiguration;
    }

    public List<PageTypeModel> getPageTypes() {
        return pageTypes;
    }

    /**
     * Protocol-relative URL. For example, account "acc", profile "prof" and environment "dev" give
     * //tags.tiqcdn.com/utag/acc/prof/dev/utag.js. The method returns "" when disabled.
     */
    public String getLinkToUtagJs() {
        if (isEnabled()) {
            return String.format("//tags.tiqcdn.com/utag/%s/%s/%s/utag.js", globalConfiguration.getAccount(), globalConfiguration.getProfile(), globalConfiguration.getEnvironment());
        }
        return "";
    }

    /**
     * For example, it returns {"account":"acc","profile":"prof","environment":"dev"}, or "" when
     * disabled.
     */
    public String getTealiumAccountInformation() {
        if (isEnabled()) {
            JsonObject result = new JsonObject();
            result.addProperty("account", globalConfiguration.getAccount());
            result.addProperty("profile", globalConfiguration.getProfile());
            result.addProperty("environment", globalConfiguration.getEnvironment());
            return GSON.toJson(result);
        }
        return "";

    }

    /**
     * Writes the global entries first and then those of every page type that matches and has
     * custom UDO enabled, in list order. JsonObject.add replaces an existing key, so a page-type
     * key overrides a global one of the same name. The method returns "" when the service is
     * disabled or custom UDO is off globally.
     */
    public String getUtagDataJS(String templatePath, Map<String, List<String>> dynamicDataValues, boolean includeEmptyElement) {
        if (isEnabled() && globalConfiguration.isEnableCustomUDO()) {
            JsonObject jsonElement = new JsonObject();
            // updateDynamicValues builds a new list per call, so the stored entries are not
            // changed by the values passed in.
            List<CustomUDOEntity> globalCustomUDO = globalConfiguration.getGlobalCustomUDO().updateDynamicValues(dynamicDataValues);
            globalConfiguration.getGlobalCustomUDO().writeUDOToJson(jsonElement, globalCustomUDO, includeEmptyElement);

            for (PageTypeModel pageType : pageTypes) {
                String pageTemplatePath = pageType.getTemplatePath();
                LOG.trace("Processing configuration for {} path.", pageTemplatePath);
                // Suffix match: a configured "/apps/site/templates/article" matches the argument
                // "templates/article". Configured paths that are blank are skipped.
                if (StringUtils.isNotBlank(pageTemplatePath) && pageTemplatePath.endsWith(templatePath)) {
                    if (pageType.isEnableCustomUDO()) {
                        CustomUDOImpl dynamicUDO = pageType.getCustomUDO();
                        List<CustomUDOEntity> mergedCustomUDO = dynamicUDO.updateDynamicValues(dynamicDataValues);
                        dynamicUDO.writeUDOToJson(jsonElement, mergedCustomUDO, includeEmptyElement);
                    } else {
                        LOG.debug("Custom UDO is not enabled for current template");
                    }

                }
            }
            return GSON.toJson(jsonElement);

        }
        return "";
    }

    /**
     * Collects the placeholder names the caller must supply to getUtagDataJS; the HashSet removes
     * names that appear twice. Global names are always included. Page-type names are added only
     * for a non-blank argument, using the same suffix match, whatever the page type's
     * enableCustomUDO flag is.
     */
    public Collection<String> getDynamicDataNames(String templatePath) {
        Set<String> result = new HashSet<>();
        result.addAll(globalConfiguration.getGlobalCustomUDO().getDynamicValues());
        if (StringUtils.isNotBlank(templatePath)) {
            for (PageTypeModel pageType : pageTypes) {
                String pageTemplatePath = pageType.getTemplatePath();
                if (StringUtils.isNotBlank(pageTemplatePath) && pageTemplatePath.endsWith(templatePath)) {
                    result.addAll(pageType.getCustomUDO().getDynamicValues());
                }
            }

        }
        return result;
    }

    /**
     * Declarative Services calls this method to inject the factory, and calls the named unbind
     * method to withdraw it.
     */
    @Reference(unbind = "unbindResourceResolverFactory")
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        // Clears the field only when the factory being withdrawn is the one held, so a late unbind
        // of an old factory cannot wipe a newer one.
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }

    }

}
