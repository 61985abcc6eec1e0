/*
 * Callback for a retried unit of work: retry() returns a result or throws.
 */
package com.vmware.voss.service;

public interface Retriable<T> {
   T retry() throws Exception;
}
