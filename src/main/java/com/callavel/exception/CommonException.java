/*
 * Exceptions whose keys are looked up in the CommonMessages bundle. The private constructor makes
 * callers use create, and the cause variant attaches its cause afterwards with initCause.
 */
package com.callavel.exception;

import com.callavel.message.CommonMessages;

import java.util.Arrays;

/**
 * CommonMessages中的运行时异常。
 */
public class CommonException extends BaseRuntimeException {
	private CommonException(String key, Object... args) {
		super(CommonMessages.class, key, Arrays.asList(args));
	}

	public static CommonException create(String key, Object... args) {
		return new CommonException(key, args);
	}

	public static CommonException create(Throwable cause, String key, Object... args) {
		CommonException e = new CommonException(key, args);
		e.initCause(cause);
		return e;
	}
}
