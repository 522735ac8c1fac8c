/*
 * Holds UTF-8 as the agent's standard charset.
 */
package com.zoho.waf.util.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CommonConstant
{
    public static final Charset STD_CHARSET = StandardCharsets.UTF_8;
}
