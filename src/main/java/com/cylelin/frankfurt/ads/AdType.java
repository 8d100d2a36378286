package com.cylelin.frankfurt.ads;

/** The kinds of ad that a screen asks for. */
public enum AdType {
    CONTENT
}
