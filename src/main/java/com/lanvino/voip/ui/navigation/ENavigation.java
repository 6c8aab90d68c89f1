package com.lanvino.voip.ui.navigation;

/** Tabs of the navigation screen, in display order. */
public enum ENavigation {
    Phone,
    Contacts,
    CallLog,
    Im,
    More
}
