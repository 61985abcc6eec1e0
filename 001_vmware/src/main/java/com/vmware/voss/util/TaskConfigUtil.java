/*
 * Copies the task submission limit from command-line arguments into a JVM system property and
 * reads it back as an int, defaulting to 16. setAsyncTaskProperties must run before
 * getSubmissionLimitTimes for an argument to take effect.
 */
package com.vmware.voss.util;

import java.util.Arrays;

public class TaskConfigUtil {
   private static final String OSS_TASK_SUBMISSION_LIMIT_TIMES = "oss.task.submission.limit_times";
   private static final String OSS_TASK_SUBMISSION_LIMIT_TIMES_DEFAULT = "16";
   private static final String DOUBLE_DASH = "--";
   private static final String EQUAL = "=";

   private TaskConfigUtil() {
   }

   public static void setAsyncTaskProperties(String[] args) {
      Arrays.stream(args).forEach(arg -> {
         // "--oss.task.submission.limit_times=32" sets the property to "32", the text after the
         // first "="; a later matching argument overwrites an earlier one.
         if (arg.startsWith(DOUBLE_DASH + OSS_TASK_SUBMISSION_LIMIT_TIMES) && arg.contains(EQUAL)) {
            int index = arg.indexOf(EQUAL);
            System.setProperty(OSS_TASK_SUBMISSION_LIMIT_TIMES, arg.substring(index + EQUAL.length()));
         }
      });
   }

   public static int getSubmissionLimitTimes() {
      // A value that is not a decimal integer makes parseInt throw NumberFormatException.
      return Integer.parseInt(System.getProperty(OSS_TASK_SUBMISSION_LIMIT_TIMES,
                                                 OSS_TASK_SUBMISSION_LIMIT_TIMES_DEFAULT));
   }
}
