/*
 * Checks how XMLHandler.extractTrueTextValue replaces variable references, and how
 * SiteMapExtractor reads sitemap locations. Values go into the shared global and execution holders
 * first, since each prefix reads its own holder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import Core.SiteMapExtractor;
import Utils.Holders;
import Utils.XMLHandler;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class XMLHandlerTest {

    @Test
    void variablesComeFromTheirOwnHoldersAndExpressionsMixThem() {
        Holders.getGlobalVariablesHolderInstance().addVariable("site", "example");
        Holders.getExecutionVariablesHolderInstance().addVariable("user", "bob");
        HashMap<String, String> local = new HashMap<>();
        local.put("page", "home");

        assertEquals("example", XMLHandler.extractTrueTextValue("var[site]", local));
        assertEquals("bob", XMLHandler.extractTrueTextValue("EXEVAR[user]", local));
        assertEquals(System.getenv("PATH"), XMLHandler.extractTrueTextValue("env[PATH]", local));
        assertEquals("var[unknown]", XMLHandler.extractTrueTextValue("var[unknown]", local));
        // In exp[...] each marker reads one source: *site* the global holder, %page% the local map
        // and ^user^ the execution holder. The inner brackets of [%page%] stay, giving [home].
        assertEquals("https://example/home?user=bob&list=[home]",
                XMLHandler.extractTrueTextValue("exp[https://*site*/%page%?user=^user^&list=[%page%]]", local));
        // Without local variables an expression is left as written.
        assertEquals("exp[%page%]", XMLHandler.extractTrueTextValue("exp[%page%]", null));
    }

    @Test
    void aSitemapGivesItsLocationsInOrderTrimmed() throws Exception {
        String sitemap = Jobs.write("sitemap.xml", "<?xml version=\"1.0\"?>"
                + "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"
                + "<url><loc>\n  https://example.org/b\n</loc><lastmod>2026-01-01</lastmod></url>"
                + "<url><loc>https://example.org/a</loc></url></urlset>");

        // Locations come back in file order, with surrounding newlines and spaces trimmed and
        // lastmod left out.
        assertEquals(List.of("https://example.org/b", "https://example.org/a"), new SiteMapExtractor(sitemap).getURLs());
    }
}
