package com.lanvino.common.mdm.gd;

import com.lanvino.common.mdm.nomdm.NoMdmHttpUtils;

/*
 * HTTP clients for Good Dynamics builds. The container offers no HTTP client of its own, so the
 * plain clients are used.
 */
public class GDHttpUtils extends NoMdmHttpUtils {
}
