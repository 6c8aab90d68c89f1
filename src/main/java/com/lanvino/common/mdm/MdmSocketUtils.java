package com.lanvino.common.mdm;

/*
 * Socket operations that MDM builds route through the MDM's secure channel. The app opens no
 * sockets through it yet, so it declares no operations.
 */
public interface MdmSocketUtils {
}
