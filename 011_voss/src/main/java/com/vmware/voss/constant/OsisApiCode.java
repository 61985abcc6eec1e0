/*
 * String codes naming OSIS API operations, held as constants in a holder class that cannot be
 * instantiated.
 */
package com.vmware.voss.constant;

public final class OsisApiCode {
  /**
   * Prefix for S3 API codes, kept apart from the plain operation names below.
   */
  public static final String OSE_S3_API_CODE_PREFIX = "s3_";
  public static final String GET_TENANT = "getTenant";
  public static final String UPDATE_CREDENTIAL_STATUS = "updateCredentialStatus";
  public static final String DELETE_CREDENTIAL = "deleteCredential";
  public static final String GET_USAGE = "getUsage";
  public static final String GET_CONSOLE = "getConsole";
  public static final String GET_BUCKET_LOGGING_ID = "getBucketLoggingId";

  private OsisApiCode() {
  }
}
