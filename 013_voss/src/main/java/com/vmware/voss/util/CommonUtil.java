/*
 * Static helpers for Quartz job data lookup and version comparison. The private constructor
 * prevents instantiation.
 */
package com.vmware.voss.util;

import org.quartz.JobExecutionContext;

public class CommonUtil {
	
	private CommonUtil() {		
	}
	
	public static String getJobFlowFromContext(JobExecutionContext context, String key) {
		Object flow = context.getMergedJobDataMap().get(key);
		// Returns the value's toString form, or null when the key is absent or mapped to null.
		return flow == null ? null : flow.toString();
	}
	
	// Compares the dotted version preceding "Compiled" in currentVersion with baseVersion.
	public static boolean isSupportedVersion(String currentVersion, String baseVersion) {
	    // currentVersion must contain "Compiled": otherwise indexOf gives -1 and substring throws.
	    // For example, "2.1.3 Compiled" against "2.1" compares 2 to 2 and 1 to 1, then passes
	    // because 3 parts is at least 2.
	    String[] num = currentVersion.substring(0, currentVersion.indexOf("Compiled")).trim().split("\\.");
        String[] minVersion = baseVersion.trim().split("\\.");
        int len = Math.min(minVersion.length, num.length);
        for(int i = 0; i < len; i++) {
            int v = Integer.parseInt(num[i]);
            int min = Integer.parseInt(minVersion[i]);
            if(v != min) {
                return v > min;
            }
        }
        return num.length >= minVersion.length;
    } 

}
