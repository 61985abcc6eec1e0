package com.vmware.voss.service;

/**
 * The endpoint service for users who sign in with a vSphere token.
 */
public interface VSphereService extends EndpointService {
}
