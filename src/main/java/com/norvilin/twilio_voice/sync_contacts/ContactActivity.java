package com.norvilin.twilio_voice.sync_contacts;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Declares no members; all behavior comes from its superclass.
 */
public final class ContactActivity extends FlutterActivity {
}
