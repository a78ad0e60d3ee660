/*
 * Exercises TealiumConfigurationService against a JCR mock repository. Each test writes
 * configuration resources under the default configuration page, activates the service through the
 * Sling context and checks what its getters report. Global settings sit in the globalConfiguration
 * child of jcr:content, page types sit in children of pageTypes, and udo entries are JSON strings
 * built by udo. Several tests change the repository and call init again on the same instance to
 * check reloading.
 */
package com.tealium.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.junit.SlingContext;
import org.junit.Rule;
import org.junit.Test;

public class TealiumConfigurationServiceTest {

    /**
     * Public so that TealiumServletsTest can build the same configuration tree.
     */
    public static final String CONTENT = TealiumConfigurationService.CONFIGURATION_PAGE_PATH_DEFAULT + "/jcr:content";
    public static final String GLOBAL = CONTENT + "/globalConfiguration";

    @Rule
    public final SlingContext context = new SlingContext(ResourceResolverType.JCR_MOCK);

    /**
     * Plain concatenation with no escaping, so name and value must not contain quotes or
     * backslashes; udo("site", "demo", false, false) gives
     * {"udoName":"site","udoValue":"demo","dynamic":false,"array":false}.
     */
    public static String udo(String name, String value, boolean dynamic, boolean array) {
        return "{\"udoName\":\"" + name + "\",\"udoValue\":\"" + value + "\",\"dynamic\":" + dynamic + ",\"array\":" + array + "}";
    }

    /**
     * Activation runs here, so the returned service has already read whatever resources exist at
     * this moment.
     */
    private TealiumConfigurationService activate() {
        return context.registerInjectActivateService(new TealiumConfigurationService());
    }

    @Test
    public void activateLoadsConfigurationFromDefaultPage() {
        context.create().resource(GLOBAL, "enabled", true, "account", "acct", "profile", "web", "environment", "prod",
                "udo", new String[] {udo("site", "demo", false, false), udo("title", "pageTitle", true, false)});
        context.create().resource(CONTENT + "/pageTypes/article", "templatePath", "/apps/site/article");
        context.create().resource(CONTENT + "/pageTypes/home", "templatePath", "/apps/site/home");

        TealiumConfigurationService service = activate();

        // The link places account, profile and environment in that order.
        assertEquals("//tags.tiqcdn.com/utag/acct/web/prod/utag.js", service.getLinkToUtagJs());
        assertEquals("{\"account\":\"acct\",\"profile\":\"web\",\"environment\":\"prod\"}", service.getTealiumAccountInformation());
        assertEquals("/apps/site/article", service.getPageTypes().get(0).getTemplatePath());
        assertEquals("/apps/site/home", service.getPageTypes().get(1).getTemplatePath());
        // Only the dynamic global entry yields a name, its udoValue pageTitle; the static site
        // entry is left out.
        assertEquals(Collections.singleton("pageTitle"), service.getDynamicDataNames("site/home"));
    }

    @Test
    public void switchesNeedTheMasterSwitch() throws Exception {
        // The master switch is false while both other switches are true, and every getter still
        // reports off or empty.
        context.create().resource(GLOBAL, "enabled", false, "enableUtagSyncJs", true, "enableCustomUDO", true, "account", "acct");
        TealiumConfigurationService service = activate();
        assertFalse(service.isEnabled());
        assertFalse(service.isEnabledUtagSyncJs());
        assertFalse(service.isEnabledCustomUDO());
        assertEquals("", service.getLinkToUtagJs());
        assertEquals("", service.getTealiumAccountInformation());

        // Edits the stored global properties and commits them so that the next init on the same
        // instance reads the new values.
        ModifiableValueMap global = context.resourceResolver().getResource(GLOBAL).adaptTo(ModifiableValueMap.class);
        global.put("enabled", true);
        global.put("enableUtagSyncJs", false);
        context.resourceResolver().commit();
        // enableCustomUDO was stored as true all along and reads true only now that enabled is
        // true, while enableUtagSyncJs follows its own false.
        service.init();
        assertTrue(service.isEnabled());
        assertFalse(service.isEnabledUtagSyncJs());
        assertTrue(service.isEnabledCustomUDO());
    }

    @Test
    public void failedInitLeavesServiceDisabledOrEarlierConfigurationInPlace() throws Exception {
        // No configuration exists yet, so activation leaves the service disabled.
        TealiumConfigurationService service = activate();
        assertFalse(service.isEnabled());
        // jcr:content exists but has no globalConfiguration child, and the service must stay
        // disabled after init.
        context.create().resource(CONTENT, "title", "no global configuration");
        service.init();
        assertFalse(service.isEnabled());

        context.create().resource(GLOBAL, "enabled", true, "account", "acct");
        service.init();
        // After a successful init the global node is removed; the next init keeps account acct,
        // and the empty profile and environment produce the run of slashes.
        context.resourceResolver().delete(context.resourceResolver().getResource(GLOBAL));
        context.resourceResolver().commit();
        service.init();
        assertEquals("//tags.tiqcdn.com/utag/acct///utag.js", service.getLinkToUtagJs());
    }

    @Test
    public void utagDataMergesGlobalEntriesWithMatchingEnabledPageTypes() {
        // Global section is news but the article type sets sport, and sport is expected, so a
        // matching page type's entry replaces a global one of the same name.
        context.create().resource(GLOBAL, "enabled", true, "enableCustomUDO", true, "udo", udo("section", "news", false, false));
        context.create().resource(CONTENT + "/pageTypes/article", "templatePath", "/apps/site/article", "enableCustomUDO", true,
                "udo", new String[] {udo("section", "sport", false, false), udo("tags", "a, b", false, true),
                    udo("first", "x,y", false, false), udo("", "no name", false, false), udo("no value", " ", false, false)});
        // Same template as article but no enableCustomUDO, so its off entry must not appear.
        context.create().resource(CONTENT + "/pageTypes/disabled", "templatePath", "/apps/site/article", "udo", udo("off", "1", false, false));
        context.create().resource(CONTENT + "/pageTypes/home", "templatePath", "/apps/site/home", "enableCustomUDO", true,
                "udo", udo("home", "1", false, false));

        TealiumConfigurationService service = activate();

        // For site/article the expected output draws on the article type only, with nothing from
        // home or the disabled type.
        assertEquals("{\"section\":\"sport\",\"tags\":[\"a\",\"b\"],\"first\":\"x\"}",
                service.getUtagDataJS("site/article", Collections.emptyMap(), true));
    }
}
