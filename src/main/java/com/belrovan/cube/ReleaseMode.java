package com.belrovan.cube;

/**
 * Build flavour: Debug shows the demo section in Settings.
 */
public enum ReleaseMode {
    Standard,
    Debug
}
