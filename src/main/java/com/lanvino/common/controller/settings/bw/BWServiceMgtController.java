package com.lanvino.common.controller.settings.bw;

/**
 * BroadWorks service management controller.
 */
public class BWServiceMgtController {
}
