/*
 * The message text is fixed at construction by getMessage2, so a later language change on the
 * thread leaves it unchanged.
 */
package com.callavel.exception;

import com.callavel.common.MessageUtils;

import java.util.List;

/**
 * 运行时异常，消息为cls资源包中msgKey的文本，按调用线程的语言以parameters格式化。
 */
public class BaseRuntimeException extends RuntimeException {
	public BaseRuntimeException(Class<?> cls, String msgKey, List<Object> parameters) {
		super(MessageUtils.getMessage2(cls, msgKey, parameters));
	}
}
