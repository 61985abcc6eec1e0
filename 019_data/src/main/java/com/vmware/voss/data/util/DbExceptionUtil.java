package com.vmware.voss.data.util;

import java.sql.SQLException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Reads database error causes out of the exceptions that reach the callers of repositories.
 */
public final class DbExceptionUtil {

    /**
     * The PostgreSQL SQLSTATE of unique_violation.
     */
    public static final String UNIQUE_VIOLATION = "23505";

    private DbExceptionUtil() {
    }

    /**
     * True when any cause of the exception, or any chained next exception of a JDBC exception
     * (batch updates report the row error there), is a SQLException with the unique_violation
     * state. Spring wraps it as DataIntegrityViolationException around Hibernate's
     * ConstraintViolationException, which this finds through the cause chain.
     */
    public static boolean isUniqueViolation(Throwable e) {
        for (Throwable cause : ExceptionUtils.getThrowableList(e)) {
            if (cause instanceof SQLException && isUniqueViolation((SQLException) cause)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUniqueViolation(SQLException e) {
        // getNextException ends with null; the count guards against a chain that loops.
        SQLException next = e;
        for (int i = 0; next != null && i < 100; i++) {
            if (UNIQUE_VIOLATION.equals(next.getSQLState())) {
                return true;
            }
            next = next.getNextException();
        }
        return false;
    }
}
