/*
 * Checks the parsing of NioConfManager's comma lists, SSLManager's external domain list, and the
 * case-sensitive request method checks, then checks that WmsRequestIdGenerator returns 1000
 * distinct ids in a row.
 */
package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.util.WmsRequestIdGenerator;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfTest {

    @Test
    void commaListsAndRequestTypes() {
        // Items are trimmed, and the empty item between the commas and the trailing one are
        // dropped.
        NioConfManager.addAccessHeadersList(" a , ,b,");
        assertEquals(Arrays.asList("a", "b"), NioConfManager.getAccessHeadersList());
        // The restrict list starts with one item; a null list then empties it.
        assertEquals(Arrays.asList("iscsignature"), NioConfManager.getRestrictParamsList());
        NioConfManager.addRestrictParamsList(null);
        assertTrue(NioConfManager.getRestrictParamsList().isEmpty());

        SSLManager.updateExternalDomains("a.com");
        assertEquals(Arrays.asList("a.com"), SSLManager.getExternalDomains());
        SSLManager.updateExternalDomains("b.com");
        // The newest domain comes first.
        assertEquals(Arrays.asList("b.com", "a.com"), SSLManager.getExternalDomains());

        assertTrue(NioConfManager.isSupportedGetRequest("DELETE"));
        // Method names match case-sensitively.
        assertFalse(NioConfManager.isSupportedGetRequest("delete"));
        assertTrue(NioConfManager.isSupportedPostRequest("PUT"));
        // With null there are no supported POST methods left.
        NioConfManager.setSupportedPostMethods(null);
        assertFalse(NioConfManager.isSupportedPostRequest("PUT"));
    }

    @Test
    void uniqueIds() throws Exception {
        HashSet<String> ids = new HashSet<String>();
        for (int i = 0; i < 1000; i++) {
            assertTrue(ids.add(WmsRequestIdGenerator.getUniqueId()));
        }
    }
}
