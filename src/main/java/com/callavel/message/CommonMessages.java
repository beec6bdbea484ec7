package com.callavel.message;

/**
 * Names the resource bundle com/callavel/message/CommonMessages*.properties, which MessageUtils
 * reads by this class's name.
 */
public class CommonMessages {
}
