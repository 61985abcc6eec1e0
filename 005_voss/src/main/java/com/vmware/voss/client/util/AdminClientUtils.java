/*
 * Evaluates a small filter language against arbitrary objects by reading their fields through
 * reflection, and holds two string helpers for the admin services. A call to filter parses the
 * text with parseExpression, which strips one outer pair of parentheses, splits on top-level ','
 * (OR) and then ';' (AND), and recurses into each part until only comparisons are left. The result
 * is a tree of ExpressionSet nodes whose leaves are SingleExpression objects, and evaluate walks
 * it against one resource. The class keeps no state, so each call builds its own tree.
 */
package com.vmware.voss.client.util;

import com.google.common.base.Strings;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Common utilities that could be used for the admin services.
 */
public final class AdminClientUtils {
   /** Represents all users. */
   public static final String ALL_USERS = "*";

   private AdminClientUtils() {
   }

   /**
    * Check for All Users identity.
    * @param canonicalId the unique identity of a storage user.
    * @return true if the identity means all users.
    */
   public static boolean equalsToAllUsers(String canonicalId) {
      // The constant is on the left, so a null canonicalId gives false.
      return ALL_USERS.equals(canonicalId);
   }

   /**
    * filter resource
    * @param expression filter expression
    * @param resource object to be filterd
    * @return true or false
    */
   public static boolean filter(String expression, Object resource) {
      // The expression is parsed again on every call; callers that filter many resources pay the
      // parsing cost for each one.
      Expression exp = parseExpression(expression);
      return exp.evaluate(resource);
   }

   /**
    * generate logo uri
    * @param imagesPath images path
    * @param logoName logo name
    * @param logoExtension logo extension
    * @return logo uri
    */
   public static String generateLogoUri(final String imagesPath, String logoName, String logoExtension) {
      return new StringBuilder().append(imagesPath).append(logoName).append(logoExtension).toString();
   }

   /**
    * OR is split before AND, so ';' binds tighter than ','. For example, "a==1;b==2,c==3" becomes
    * OR(AND(a==1, b==2), c==3).
    */
   private static Expression parseExpression(String expressionStr) {
      expressionStr = unwrapParentheses(expressionStr);
      List<String> orParts = splitTopLevel(expressionStr, LogicalOperator.OR.value.charAt(0));
      List<String> andParts = splitTopLevel(expressionStr, LogicalOperator.AND.value.charAt(0));
      // A part differs from the whole text when a separator was dropped, as in "a==1,", so even a
      // one-part split builds a set. An empty string yields no parts and therefore an empty OR
      // set, which evaluate treats as true.
      if (orParts.size() != 1 || !orParts.get(0).equals(expressionStr)) {
         return new ExpressionSet(LogicalOperator.OR, orParts.stream()
                 .map(AdminClientUtils::parseExpression).collect(Collectors.toList()));
      } else if (andParts.size() != 1 || !andParts.get(0).equals(expressionStr)) {
         return new ExpressionSet(LogicalOperator.AND, andParts.stream()
                 .map(AdminClientUtils::parseExpression).collect(Collectors.toList()));
      } else {
         return new SingleExpression(expressionStr);
      }
   }

   /**
    * Splits the expression at separators that are outside any parentheses. Trailing empty
    * parts are dropped, as String.split does.
    */
   private static List<String> splitTopLevel(String expressionStr, char separator) {
      List<String> parts = new ArrayList<>();
      int depth = 0;
      int start = 0;
      // Depth counts the currently open parentheses, so the ',' in "(a==1,b==2);c==3" is skipped
      // and only the ';' splits the text.
      for (int index = 0; index < expressionStr.length(); index++) {
         char c = expressionStr.charAt(index);
         if (c == '(') {
            depth++;
         } else if (c == ')') {
            depth--;
         } else if (c == separator && depth == 0) {
            parts.add(expressionStr.substring(start, index));
            start = index + 1;
         }
      }
      parts.add(expressionStr.substring(start));
      while (!parts.isEmpty() && parts.get(parts.size() - 1).isEmpty()) {
         parts.remove(parts.size() - 1);
      }
      return parts;
   }

   /**
    * Checks that the parentheses in the expression are balanced and, if the whole
    * expression is wrapped in one pair of parentheses, removes them.
    *
    * @param expressionStr filter string
    * @return filter string
    */
   private static String unwrapParentheses(String expressionStr) {
      // An empty string has no parentheses to check, so it is returned as it is.
      if (StringUtils.isEmpty(expressionStr)) {
         return expressionStr;
      }
      List<Integer> parenthesis = new ArrayList<>();
      for (int index = 0; index < expressionStr.length(); index++) {
         char c = expressionStr.charAt(index);
         if ("(".charAt(0) == c) {
            parenthesis.add(1);
         } else if (")".charAt(0) == c) {
            parenthesis.add(-1);
         }
      }
      // After this loop each entry holds the running depth after that parenthesis; for example,
      // "(a),(b)" gives [1, 0, 1, 0].
      for (int i = 1; i < parenthesis.size(); i++) {
         parenthesis.set(i, parenthesis.get(i) + parenthesis.get(i - 1));
      }
      // This throws when the final depth is not zero, which means the counts of opening and
      // closing parentheses differ.
      if (CollectionUtils.isNotEmpty(parenthesis)
            && parenthesis.lastIndexOf(0) != parenthesis.size() - 1) {
         throw new VossException(ErrorCategory.INVALID_PARENTHESIS_IN_FILTER, expressionStr);
      }

      // The text is stripped only when the depth first returns to zero at the last parenthesis.
      // For example, "(a==1;b==2)" with depths [1, 0] loses its outer pair, while "(a),(b)" keeps
      // its parentheses. Only one layer is removed per call.
      if (CollectionUtils.isNotEmpty(parenthesis)
            && parenthesis.indexOf(0) == parenthesis.size() - 1
            && "(".charAt(0) == expressionStr.charAt(0)
            && ")".charAt(0) == expressionStr.charAt(expressionStr.length() - 1)) {
         expressionStr = expressionStr.substring(1, expressionStr.length() - 1);
      }
      return expressionStr;
   }

   interface Expression {

      boolean evaluate(Object resource);
   }

   enum LogicalOperator {
      AND(";"),
      OR(",");
      private String value;

      LogicalOperator(String value) {
         this.value = value;
      }
   }

   enum ComparisonOperator {
      EQUAL("=="),
      NOT_EQUAL("!="),
      LESS("<"),
      LESS_OR_EQUAL("<="),
      GREATER(">"),
      GREATER_OR_EQUAL(">="),
      IN("=in="),
      NOT_IN("=out=");
      private String value;

      ComparisonOperator(String value) {
         this.value = value;
      }
   }

   static class SingleExpression implements Expression {
      String attrName;
      ComparisonOperator comparisonOperator;
      String value;

      public SingleExpression() {
      }

      /**
       * Operators are tried in declaration order, and the first one that splits the text into
       * exactly two pieces wins. For example, "size<=5" matches LESS before LESS_OR_EQUAL, giving
       * the value "=5". Text with no matching operator, such as "name==" (split drops the trailing
       * empty piece), leaves all fields null.
       */
      public SingleExpression(String expressionStr) {
         if (Strings.isNullOrEmpty(expressionStr)) {
            return;
         }
         List<ComparisonOperator> matchOperators = Arrays.stream(ComparisonOperator.values())
               .filter(comOperator -> expressionStr.split(comOperator.value).length == 2)
               .collect(Collectors.toList());
         if (matchOperators.isEmpty()) {
            return;
         }
         this.comparisonOperator = matchOperators.get(0);
         String[] attrValue = expressionStr.split(this.comparisonOperator.value);
         this.attrName = attrValue[0];
         this.value = attrValue[1];
      }

      /**
       * filter resource based on the SingleExpression, return true, if this SingleExpression is wrong defined, or the resource match this SingleExpression
       *
       * @param resource object to be filterd
       * @return whether the resource passes the filter
       */
      @Override
      public boolean evaluate(Object resource) {
         if (Strings.isNullOrEmpty(this.attrName) || Strings.isNullOrEmpty(this.value) || this.comparisonOperator == null) {
            return true;
         }
         // findField also searches superclasses; an unknown attribute lets the resource pass.
         Field field = ReflectionUtils.findField(resource.getClass(), this.attrName);
         if (field == null) {
            return true;
         }
         ReflectionUtils.makeAccessible(field);
         // A null field value becomes the string "null", so the filter "owner==null" matches it.
         String targetValue = String.valueOf(ReflectionUtils.getField(field, resource));
         if (this.comparisonOperator.equals(ComparisonOperator.EQUAL)) {
            return judgeEqual(targetValue);
         } else if (this.comparisonOperator.equals(ComparisonOperator.NOT_EQUAL)) {
            return !judgeEqual(targetValue);
         }
         // Operators other than EQUAL and NOT_EQUAL are parsed but not applied, so any resource
         // passes them.
         return true;
      }

      /**
       * The comparison ignores case because both sides are lowercased. For example, the value
       * "Ab*" splits into ["ab", ""] and becomes the anchored pattern ^\Qab\E.*\Q\E$, which
       * matches "abc" and "AB" but not "xab".
       */
      private boolean judgeEqual(String targetValue) {
         // "*" is a wildcard; everything else is matched literally
         String pattern = Arrays.stream(this.value.toLowerCase().split("\\*", -1))
               .map(Pattern::quote).collect(Collectors.joining(".*"));
         Pattern p = Pattern.compile("^" + pattern + "$");
         Matcher m = p.matcher(targetValue.toLowerCase());
         return m.find();
      }

      @Override
      public String toString() {
         return "SingleExpression{"
               + "attrName='" + attrName + '\''
               + ", comOperator=" + comparisonOperator
               + ", value='" + value + '\''
               + '}';
      }
   }

   static class ExpressionSet implements Expression {
      LogicalOperator logicalOperator;
      List<Expression> expressions;

      public ExpressionSet(LogicalOperator logicalOperator, List<Expression> expressions) {
         this.logicalOperator = logicalOperator;
         this.expressions = expressions;
      }

      public LogicalOperator getLogicalOperator() {
         return logicalOperator;
      }

      public void setLogicalOperator(LogicalOperator logicalOperator) {
         this.logicalOperator = logicalOperator;
      }

      public List<Expression> getExpressions() {
         return expressions;
      }

      public void setExpressions(List<Expression> expressions) {
         this.expressions = expressions;
      }

      @Override
      public boolean evaluate(Object resource) {
         // Every child is evaluated, because reduce does not short-circuit. An empty list gives
         // true.
         return expressions.stream()
               .map(e -> e.evaluate(resource))
               .reduce((exp, anotherExp) -> logicalOperator.equals(LogicalOperator.OR) ? exp || anotherExp : exp && anotherExp).orElse(true);
      }

      @Override
      public String toString() {
         return "ExpressionSet{"
               + "logicalOperator='" + logicalOperator + '\''
               + ", expressions=" + expressions
               + '}';
      }
   }
}
