package com.vmware.voss.data.query;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

/**
 * The RSQL comparison operators that GenericRSQLSpecification turns into predicates.
 */
public enum RSQLQueryOperation {
   EQUAL(RSQLOperators.EQUAL),
   NOT_EQUAL(RSQLOperators.NOT_EQUAL),
   GREATER_THAN(RSQLOperators.GREATER_THAN),
   GREATER_THAN_OR_EQUAL(RSQLOperators.GREATER_THAN_OR_EQUAL),
   LESS_THAN(RSQLOperators.LESS_THAN),
   LESS_THAN_OR_EQUAL(RSQLOperators.LESS_THAN_OR_EQUAL),
   IN(RSQLOperators.IN),
   NOT_IN(RSQLOperators.NOT_IN);

   private final ComparisonOperator operator;

   RSQLQueryOperation(ComparisonOperator operator) {
      this.operator = operator;
   }

   public ComparisonOperator getOperator() {
      return operator;
   }

   /**
    * Operators compare by their primary symbol, so "<" and "=lt=" both give LESS_THAN, and an
    * operator built anew from "==" gives EQUAL. An operator outside the default RSQL set gives
    * null.
    */
   public static RSQLQueryOperation getSimpleOperator(ComparisonOperator operator) {
      for (RSQLQueryOperation operation : values()) {
         if (operation.getOperator().equals(operator)) {
            return operation;
         }
      }
      return null;
   }
}
