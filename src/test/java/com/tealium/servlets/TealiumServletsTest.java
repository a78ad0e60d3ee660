/*
 * Drives the two servlets with mock Sling requests over the configuration tree defined in
 * TealiumConfigurationServiceTest. The tests expect TealiumConfigurationServlet to reload the
 * service on GET and TealiumJSComponentServlet to answer POST with the utag data of the page named
 * by tealiumPagePath. Dynamic entries are filled from the request or the page. call sets the
 * method and parameters, runs the servlet and returns its written output.
 */
package com.tealium.servlets;

import static com.tealium.services.TealiumConfigurationServiceTest.CONTENT;
import static com.tealium.services.TealiumConfigurationServiceTest.GLOBAL;
import static com.tealium.services.TealiumConfigurationServiceTest.udo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tealium.services.TealiumConfigurationService;

import javax.servlet.Servlet;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.testing.mock.osgi.MapUtil;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.junit.SlingContext;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Rule;
import org.junit.Test;

public class TealiumServletsTest {

    @Rule
    public final SlingContext context = new SlingContext(ResourceResolverType.JCR_MOCK);

    /**
     * Parameters come as alternating names and values, which MapUtil.toMap pairs up, such as
     * "tealiumPagePath", "/content/site/page".
     */
    private String call(Servlet servlet, String method, MockSlingHttpServletRequest request, Object... parameters) throws Exception {
        request.setMethod(method);
        request.setParameterMap(MapUtil.toMap(parameters));
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response.getOutputAsString();
    }

    private MockSlingHttpServletRequest request() {
        return new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
    }

    /**
     * The configuration service is registered first so that it is available for injection into the
     * component servlet.
     */
    private Servlet utagDataServlet() {
        context.registerInjectActivateService(new TealiumConfigurationService());
        return context.registerInjectActivateService(new TealiumJSComponentServlet());
    }

    @Test
    public void getReloadsConfiguration() throws Exception {
        // The service activates while disabled, and the stored flag is switched to true
        // afterwards, so only the GET can make the service see it.
        context.create().resource(GLOBAL, "enabled", false);
        TealiumConfigurationService service = context.registerInjectActivateService(new TealiumConfigurationService());
        Servlet servlet = context.registerInjectActivateService(new TealiumConfigurationServlet());
        context.resourceResolver().getResource(GLOBAL).adaptTo(ModifiableValueMap.class).put("enabled", true);
        context.resourceResolver().commit();

        // The servlet replies with the text Ok.
        assertEquals("Ok.", call(servlet, "GET", request()));
        assertTrue(service.isEnabled());
    }

    @Test
    public void postWritesUtagDataOfPageTemplate() throws Exception {
        context.create().resource(GLOBAL, "enabled", true, "enableCustomUDO", true,
                "udo", new String[] {udo("site", "demo", false, false), udo("title", "pageTitle", true, false)});
        // The article type sets site to blog, overriding the global demo.
        context.create().resource(CONTENT + "/pageTypes/article", "templatePath", "/apps/site/article", "enableCustomUDO", true,
                "udo", udo("site", "blog", false, false));
        // The page's sling:resourceType site/article ties it to the article page type.
        context.create().resource("/content/site/page", "sling:resourceType", "site/article");
        Servlet servlet = utagDataServlet();

        assertEquals("{\"site\":\"blog\",\"title\":\"Hello\"}",
                call(servlet, "POST", request(), "tealiumPagePath", "/content/site/page", "pageTitle", "Hello"));
        // A missing page and a node without sling:resourceType are each expected to give an empty
        // object.
        assertEquals("{}", call(servlet, "POST", request(), "tealiumPagePath", "/content/site/missing"));
        assertEquals("{}", call(servlet, "POST", request(), "tealiumPagePath", "/content/site"));
    }

    @Test
    public void dynamicValuesComeFromAttributeThenParameterThenPageProperty() throws Exception {
        context.create().resource(GLOBAL, "enabled", true, "enableCustomUDO", true, "udo", new String[] {udo("a", "a", true, false),
            udo("b", "b", true, false), udo("c", "c", true, false), udo("d", "d", true, false), udo("t", "t", true, false)});
        // The page supplies b and c as properties, which feed dynamic entries only when nothing in
        // the request names them.
        context.create().resource("/content/site/page", "sling:resourceType", "site/article", "b", "page", "c", "page");
        Servlet servlet = utagDataServlet();
        MockSlingHttpServletRequest request = request();
        request.setAttribute("a", "attribute");
        // An array attribute comes out as a JSON array even though entry t is not marked as an
        // array.
        request.setAttribute("t", new String[] {"x", "y"});

        // a takes the attribute over the parameter, b takes the parameter over the page, c falls
        // back to the page, and d, found nowhere, becomes an empty string.
        assertEquals("{\"a\":\"attribute\",\"b\":\"parameter\",\"c\":\"page\",\"d\":\"\",\"t\":[\"x\",\"y\"]}",
                call(servlet, "POST", request, "tealiumPagePath", "/content/site/page", "a", "parameter", "b", "parameter"));
    }
}
