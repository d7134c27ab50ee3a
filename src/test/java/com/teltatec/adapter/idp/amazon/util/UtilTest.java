package com.teltatec.adapter.idp.amazon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void stateParameterSurvivesTheTripToAmazonAndBack() throws Exception {
        Map<String, String> state = Util.generateStateParamMap("/idp/T1/resumeSAML20/idp/startSSO.ping", "https://err.example/e?x=1", null);
        state.put("csrfToken", "abc123");
        String url = Util.generateUrlToGetAuthCode("https://amazon.example/ap/oa?lang=en", "client", "http://h/ext/cb", state, "profile postal_code");
        assertTrue(url.startsWith("https://amazon.example/ap/oa?lang=en&client_id=client&scope=profile+postal_code"
                + "&response_type=code&redirect_uri=http%3A%2F%2Fh%2Fext%2Fcb&state="), url);

        // The browser brings the state back decoded once, as a servlet container reads it.
        String returned = URLDecoder.decode(url.substring(url.indexOf("&state=") + 7), StandardCharsets.UTF_8);
        String params = Util.convertStateParamToQueryParams(returned);
        String adapterUrl = Util.generateAdapterUrl("c0de", params);
        assertTrue(adapterUrl.startsWith("/idp/T1/resumeSAML20/idp/startSSO.ping?code=c0de&"), adapterUrl);
        assertTrue(adapterUrl.contains("&csrfToken=abc123"), adapterUrl);
        assertEquals("https://err.example/e?x=1", Util.getParamValueFromStateParams(params, "errorUrl"));
    }

    @Test
    void resumePathThatIsNotServerRelativeFallsBackToStartSso() throws Exception {
        assertEquals("/idp/ok?errorMessage=m+1", Util.generateAdapterUrlWithErrorMsg("m 1", "&resumePath=%2Fidp%2Fok"));
        for (String forged : new String[] {"https://evil.example/x", "//evil.example/x", "/\\evil.example", "/idp%0D%0ALocation:x", "idp/x"}) {
            assertEquals("/idp/startSSO.ping?unauthMessage=m", Util.generateAdapterUrlWithUnauthMsg("m", "&resumePath=" + forged), forged);
        }
        assertEquals("/idp/startSSO.ping?code=c", Util.generateAdapterUrl("c", ""));
    }
}
