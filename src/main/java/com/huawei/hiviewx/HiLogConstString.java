package com.huawei.hiviewx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 *
 * HiLogConstString
 *
 */
@SuppressWarnings("checkstyle:JavadocType")
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
public @interface HiLogConstString {

}
