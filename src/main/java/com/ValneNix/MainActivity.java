package com.ValneNix;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Declares no members; all behavior comes from its superclass.
 */
public class MainActivity extends FlutterActivity{
}
