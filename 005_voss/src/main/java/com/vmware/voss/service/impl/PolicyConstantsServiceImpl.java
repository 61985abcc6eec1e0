/*
 * Lists policy vocabulary taken from AWS SDK policy classes: condition types from the
 * comparison-type enums, condition keys from the condition factories' public fields read by
 * reflection, and actions from the action enums. Each method builds a new HashMap keyed by an SDK
 * class's simple name, such as "S3Actions", mapped to that class's values as strings. Nothing is
 * kept between calls, so the methods can be called in any order.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.actions.IdentityManagementActions;
import com.amazonaws.auth.policy.actions.KMSActions;
import com.amazonaws.auth.policy.actions.OrganizationsActions;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazonaws.auth.policy.actions.SecurityTokenServiceActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;
import com.amazonaws.auth.policy.conditions.BooleanCondition;
import com.amazonaws.auth.policy.conditions.ConditionFactory;
import com.amazonaws.auth.policy.conditions.DateCondition;
import com.amazonaws.auth.policy.conditions.IpAddressCondition;
import com.amazonaws.auth.policy.conditions.NumericCondition;
import com.amazonaws.auth.policy.conditions.S3ConditionFactory;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.vmware.voss.service.PolicyConstantsService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Implementation of PolicyConstantsService
 */
@Service
@Lazy
public class PolicyConstantsServiceImpl implements PolicyConstantsService {
   /**
    * Each entry lists toString of every constant of one comparison-type enum in declaration order,
    * except BooleanCondition, which gets the single name "Bool".
    */
   @Override
   public Map<String, List<String>> getPolicyConditionTypes() {
      // A HashMap, so callers cannot rely on the order of the class-name keys.
      Map<String, List<String>> result = new HashMap<>();

      // ARN
      result.put(ArnCondition.class.getSimpleName(),
            Arrays.stream(ArnCondition.ArnComparisonType.values()).
                  map(Enum::toString).
                  collect(Collectors.toList()));

      // Boolean
      result.put(BooleanCondition.class.getSimpleName(),
            Collections.singletonList("Bool"));

      // DateTime
      result.put(DateCondition.class.getSimpleName(),
            Arrays.stream(DateCondition.DateComparisonType.values()).
                  map(Enum::toString).
                  collect(Collectors.toList()));

      // IpAddress
      result.put(IpAddressCondition.class.getSimpleName(),
            Arrays.stream(IpAddressCondition.IpAddressComparisonType.values()).
                  map(Enum::toString).
                  collect(Collectors.toList()));

      // Numeric
      result.put(NumericCondition.class.getSimpleName(),
            Arrays.stream(NumericCondition.NumericComparisonType.values()).
                  map(Enum::toString).
                  collect(Collectors.toList()));

      // String
      result.put(StringCondition.class.getSimpleName(),
            Arrays.stream(StringCondition.StringComparisonType.values()).
                  map(Enum::toString).
                  collect(Collectors.toList()));

      return result;
   }

   /**
    * getFields returns public fields, inherited ones included, in no set order; for static fields
    * Field.get ignores the object argument, so the condition instance passed only matters for
    * instance fields.
    */
   @Override
   public Map<String, List<String>> getPolicyConditionKeys() {
      Map<String, List<String>> result = new HashMap<>();

      // general
      result.put(ConditionFactory.class.getSimpleName(),
            Arrays.stream(ConditionFactory.class.getFields()).
                  map(field -> getFieldValue(field, ConditionFactory.newSecureTransportCondition())).
                  filter(Objects::nonNull).
                  collect(Collectors.toList()));

      // S3
      result.put(S3ConditionFactory.class.getSimpleName(),
            Arrays.stream(S3ConditionFactory.class.getFields()).
                  map(field ->
                        getFieldValue(field,
                              S3ConditionFactory.newCannedACLCondition(CannedAccessControlList.PublicReadWrite))).
                  filter(Objects::nonNull).
                  collect(Collectors.toList()));

      return result;
   }

   /**
    * Each entry lists getActionName of every constant in one action enum, in declaration order.
    */
   @Override
   public Map<String, List<String>> getPolicyActions() {
      Map<String, List<String>> result = new HashMap<>();

      // IAM actions
      result.put(IdentityManagementActions.class.getSimpleName(),
            Arrays.stream(IdentityManagementActions.values()).
                  map(Action::getActionName).
                  collect(Collectors.toList()));

      // KMS actions
      result.put(KMSActions.class.getSimpleName(),
            Arrays.stream(KMSActions.values()).
                  map(Action::getActionName).
                  collect(Collectors.toList()));

      // Organizations actions
      result.put(OrganizationsActions.class.getSimpleName(),
            Arrays.stream(OrganizationsActions.values()).
                  map(Action::getActionName).
                  collect(Collectors.toList()));

      // S3 actions
      result.put(S3Actions.class.getSimpleName(),
            Arrays.stream(S3Actions.values()).
                  map(Action::getActionName).
                  collect(Collectors.toList()));

      // STS actions
      result.put(SecurityTokenServiceActions.class.getSimpleName(),
            Arrays.stream(SecurityTokenServiceActions.values()).
                  map(Action::getActionName).
                  collect(Collectors.toList()));

      return result;
   }

   /**
    * Returns the field's value as text, or null when Java access checks refuse the read, which the
    * callers' nonNull filter then drops.
    */
   private String getFieldValue(Field field, Object object) {
      try {
         // Field.get boxes primitive values, so a numeric constant comes back as its decimal text.
         return field.get(object).toString();
      } catch (IllegalAccessException e) {
         return null;
      }
   }
}
