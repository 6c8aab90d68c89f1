package com.lanvino.common.mdm.nomdm;

import com.lanvino.common.mdm.MdmSocketUtils;

/*
 * Plain sockets, for builds without MDM.
 */
public class NoMdmSocketUtils implements MdmSocketUtils {
}
