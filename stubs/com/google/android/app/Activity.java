// Stand-in: the com.google.android.app library that the bridge was built on is served by no
// registry. This plain Activity adds nothing to android.app.Activity; DorbeZo, Splash and UI build on it.
package com.google.android.app;

public class Activity extends android.app.Activity {
}
