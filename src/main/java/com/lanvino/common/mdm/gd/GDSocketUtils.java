package com.lanvino.common.mdm.gd;

import com.lanvino.common.mdm.MdmSocketUtils;

/*
 * Sockets for Good Dynamics builds. The container offers no sockets of its own.
 */
public class GDSocketUtils implements MdmSocketUtils {
}
