package com.vmware.voss.service;

import java.util.List;
import java.util.Map;

/**
 * The three maps use different keys. Condition types map to resource types, condition keys are
 * grouped by resource type, and actions are keyed by action name.
 */
public interface PolicyConstantsService {

   /**
    * List all supported condition types. Keys are condition type names; values are resource types.
    *
    * @return all keys
    */
   Map<String, List<String>> getPolicyConditionTypes();

   /**
    * List all supported condition keys. Keys are resource types; values are key names.
    *
    * @return all keys
    */
   Map<String, List<String>> getPolicyConditionKeys();

   /**
    * List all supported actions. Keys are actions names.
    *
    * @return all actions
    */
   Map<String, List<String>> getPolicyActions();

}
