/*
 * Stand-in for the i18n client's message cache type (not the maker's library); the bundles are
 * cached by java.util.ResourceBundle itself.
 */
package com.vmware.vipclient.i18n.base.cache;

public class MessageCache {
}
