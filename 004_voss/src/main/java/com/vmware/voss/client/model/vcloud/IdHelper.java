package com.vmware.voss.client.model.vcloud;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple helper for ids parsing
 */
public class IdHelper
{
    private IdHelper()
    {
    }

    /**
     * Parses the provided 'urn' and extracts the humanId from it.
     *
     * @param urn the urn to parse.
     * @return the part after the last ':' (the whole urn if there is none), or null if the provided urn is null or blank.
     * @see StringUtils#isBlank
     */
    public static String getIdFromUrn(String urn)
    {
        if (StringUtils.isBlank(urn))
            return null;
        // lastIndexOf returns -1 when there is no colon, so the substring starts at 0 and the
        // whole urn comes back. "urn:vcloud:org:abc" gives "abc", and a trailing colon gives "".
        int index = urn.lastIndexOf(":");
        return urn.substring(index + 1);
    }

    /**
     * Parses the provided 'url' and extracts the humanId from it.
     *
     * @param url the url to parse.
     * @return the part after the last '/' (the whole url if there is none), or null if the provided url is null or blank.
     * @see StringUtils#isBlank
     */
    public static String getIdFromUrl(String url)
    {
        if (StringUtils.isBlank(url))
            return null;
        // Works the same way with '/': "/api/org/42" gives "42", "42" gives "42", and a trailing
        // slash gives "".
        int index = url.lastIndexOf('/');
        return url.substring(index + 1);
    }

}
