/*
 * Hosts the Flutter UI through a FlutterActivity with no overrides.
 */
package com.example.nncx_client

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
