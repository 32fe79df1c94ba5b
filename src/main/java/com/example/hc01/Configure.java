package com.example.hc01;

/**
 * A compile-time constant, so any branch testing it is fixed at build time.
 */
public class Configure {
    /* Set 'true' to enable UI Test Only */
    public static final boolean UI_TEST_MODE = false;
}
