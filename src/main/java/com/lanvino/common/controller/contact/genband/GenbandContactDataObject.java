package com.lanvino.common.controller.contact.genband;

/**
 * A contact of the Genband address book. Its fields come with the Genband contacts controller;
 * the call log only hands lists of them on.
 */
public class GenbandContactDataObject {
}
