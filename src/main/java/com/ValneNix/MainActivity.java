package com.ValneNix;

import io.flutter.embedding.android.e;

/**
 * Declares no members; all behavior comes from its superclass.
 */
public class MainActivity extends e{
}
