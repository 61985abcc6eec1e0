package com.vmware.voss.i18n;

public enum FormatterHelper {
	INSTANCE;

	/**
	 * For messages that need to print just appending some other words wrapped in round parentheses in other language
	 * such as English.
	 * <p>
	 * For instance, the Chinese translated message is "不存在", then using with "name" as "wrapped" is
	 * "不存在 (name)".
	 */
	public String getTransferredWordsSpaceParenthesesWrap(String key, String wrapped, Object... args) {
		return String.format("%s (%s)", MessageBundle.INSTANCE.get(key, args), wrapped);
	}
}
