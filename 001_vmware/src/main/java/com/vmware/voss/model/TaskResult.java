package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Tiny POJO to parse the API result of bp to check whether the task is finished
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskResult {
  // bp returns is_finished so we need the naming strategy here
  @JsonProperty("is_finished")
  private boolean isFinished;
  /**
   * A flag missing from the response parses as false. Unknown fields are ignored, so only these
   * two are read.
   */
  @JsonProperty("has_failed")
  private boolean hasFailed;

  public boolean getIsFinished() {
    return isFinished;
  }

  public void setIsFinished(boolean finished) {
    isFinished = finished;
  }

  public boolean isHasFailed() {
    return hasFailed;
  }

  public void setHasFailed(boolean hasFailed) {
    this.hasFailed = hasFailed;
  }
}
