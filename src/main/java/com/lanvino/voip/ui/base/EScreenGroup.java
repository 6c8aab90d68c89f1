package com.lanvino.voip.ui.base;

/** Screen groups: one per navigation tab, each with its own back stack. */
public enum EScreenGroup {
    Phone,
    Contact,
    CallLog,
    Im,
    Settings
}
