package com.velsator.gamesdk.vendors;

/** The type its $1 names; nothing else uses it. */
final class YMVivoVendorAdapter {
}
